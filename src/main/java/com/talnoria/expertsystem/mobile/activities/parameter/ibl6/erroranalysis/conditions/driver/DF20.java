/*
 * Adds df20_1 when getE3 for index 0 on the collected data returns 29, 31 or 36, and adds nothing
 * otherwise.
 */
package com.talnoria.expertsystem.mobile.activities.parameter.ibl6.erroranalysis.conditions.driver;

import com.talnoria.expertsystem.mobile.R;
import com.talnoria.expertsystem.mobile.activities.parameter.ibl6.erroranalysis.ErrorAnalysisDataStore;
import com.talnoria.expertsystem.mobile.activities.parameter.ibl6.erroranalysis.ICondition;

import java.util.List;

public class DF20 extends ErrorAnalysisDataStore implements ICondition {
    public DF20() {
        super();
    }

    @Override
    public void query(ErrorAnalysisDataStore root, List<String> values) {
        int byte3;

        byte3 = root.getE3(0);

        // These are exact values, not a range, so 30 or 35 leaves the list unchanged.
        if (byte3 == 29 || byte3 == 31 || byte3 == 36) {
            values.add(root.mActivity.getString(R.string.error_analysis_df20_1));
        }
    }

}
