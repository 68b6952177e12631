/*
 * Adds df24_1 when getE2 for index 0 on the collected data returns 32 or 64, and adds nothing
 * otherwise.
 */
package com.talnoria.expertsystem.mobile.activities.parameter.ibl6.erroranalysis.conditions.driver;

import com.talnoria.expertsystem.mobile.R;
import com.talnoria.expertsystem.mobile.activities.parameter.ibl6.erroranalysis.ErrorAnalysisDataStore;
import com.talnoria.expertsystem.mobile.activities.parameter.ibl6.erroranalysis.ICondition;

import java.util.List;

public class DF24 extends ErrorAnalysisDataStore implements ICondition {
    public DF24() {
        super();
    }

    @Override
    public void query(ErrorAnalysisDataStore root, List<String> values) {
        int byte2;

        byte2 = root.getE2(0);

        // The values are exact matches, so 96 or 48 does not match and leaves the list unchanged.
        if (byte2 == 32 || byte2 == 64) {
            values.add(root.mActivity.getString(R.string.error_analysis_df24_1));
        }
    }

}
