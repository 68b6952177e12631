/*
 * Adds df11_1 when getE3 for index 0 on the collected data returns 3 or 14, and adds nothing
 * otherwise.
 */
package com.talnoria.expertsystem.mobile.activities.parameter.ibl6.erroranalysis.conditions.driver;

import com.talnoria.expertsystem.mobile.R;
import com.talnoria.expertsystem.mobile.activities.parameter.ibl6.erroranalysis.ErrorAnalysisDataStore;
import com.talnoria.expertsystem.mobile.activities.parameter.ibl6.erroranalysis.ICondition;

import java.util.List;

public class DF11 extends ErrorAnalysisDataStore implements ICondition {
    public DF11() {
        super();
    }

    @Override
    public void query(ErrorAnalysisDataStore root, List<String> values) {
        int byte3;

        byte3 = root.getE3(0);

        // Only these two exact values match; for example 4 or 13 leaves the list untouched.
        if (byte3 == 3 || byte3 == 14) {
            values.add(root.mActivity.getString(R.string.error_analysis_df11_1));
        }
    }

}
