/*
 * Adds df30_1 when getE3 for index 0 on the collected data returns 30 or 38, and adds nothing
 * otherwise.
 */
package com.talnoria.expertsystem.mobile.activities.parameter.ibl6.erroranalysis.conditions.driver;

import com.talnoria.expertsystem.mobile.R;
import com.talnoria.expertsystem.mobile.activities.parameter.ibl6.erroranalysis.ErrorAnalysisDataStore;
import com.talnoria.expertsystem.mobile.activities.parameter.ibl6.erroranalysis.ICondition;

import java.util.List;

public class DF30 extends ErrorAnalysisDataStore implements ICondition {
    public DF30() {
        super();
    }

    @Override
    public void query(ErrorAnalysisDataStore root, List<String> values) {
        int byte3;

        byte3 = root.getE3(0);

        // Values between the two, such as 34, do not match, so the list stays unchanged.
        if (byte3 == 30 || byte3 == 38) {
            values.add(root.mActivity.getString(R.string.error_analysis_df30_1));
        }
    }

}
