/*
 * Adds df21_1 when getE3 for index 0 on the collected data returns 46, df21_2 when it returns 10,
 * and nothing for any other value.
 */
package com.talnoria.expertsystem.mobile.activities.parameter.ibl6.erroranalysis.conditions.driver;

import com.talnoria.expertsystem.mobile.R;
import com.talnoria.expertsystem.mobile.activities.parameter.ibl6.erroranalysis.ErrorAnalysisDataStore;
import com.talnoria.expertsystem.mobile.activities.parameter.ibl6.erroranalysis.ICondition;

import java.util.List;

public class DF21 extends ErrorAnalysisDataStore implements ICondition {
    public DF21() {
        super();
    }

    @Override
    public void query(ErrorAnalysisDataStore root, List<String> values) {
        int byte3;

        byte3 = root.getE3(0);

        // The two values exclude each other, so at most one text is added per query; for example
        // 10 adds only df21_2.
        if (byte3 == 46) {
            values.add(root.mActivity.getString(R.string.error_analysis_df21_1));
        }
        else if (byte3 == 10) {
            values.add(root.mActivity.getString(R.string.error_analysis_df21_2));
        }
    }
}
