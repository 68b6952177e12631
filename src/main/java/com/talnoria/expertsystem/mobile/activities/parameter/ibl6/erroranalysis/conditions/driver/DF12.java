/*
 * Adds df12_1 when getE3 for index 0 on the collected data returns 11, 12 or 22, and adds nothing
 * otherwise.
 */
package com.talnoria.expertsystem.mobile.activities.parameter.ibl6.erroranalysis.conditions.driver;

import com.talnoria.expertsystem.mobile.R;
import com.talnoria.expertsystem.mobile.activities.parameter.ibl6.erroranalysis.ErrorAnalysisDataStore;
import com.talnoria.expertsystem.mobile.activities.parameter.ibl6.erroranalysis.ICondition;

import java.util.List;

public class DF12 extends ErrorAnalysisDataStore implements ICondition {
    public DF12() {
        super();
    }

    @Override
    public void query(ErrorAnalysisDataStore root, List<String> values) {
        int byte3;

        byte3 = root.getE3(0);

        // The three values are exact matches rather than a range, so 13 or 21 adds nothing.
        if (byte3 == 11 || byte3 == 12 || byte3 == 22) {
            values.add(root.mActivity.getString(R.string.error_analysis_df12_1));
        }
    }

}
