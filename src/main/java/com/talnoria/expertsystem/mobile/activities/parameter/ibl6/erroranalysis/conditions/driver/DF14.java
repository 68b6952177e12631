/*
 * Adds df14_1 only when getE0 for index 0 on the collected data returns 8; every other value
 * leaves the list unchanged.
 */
package com.talnoria.expertsystem.mobile.activities.parameter.ibl6.erroranalysis.conditions.driver;

import com.talnoria.expertsystem.mobile.R;
import com.talnoria.expertsystem.mobile.activities.parameter.ibl6.erroranalysis.ErrorAnalysisDataStore;
import com.talnoria.expertsystem.mobile.activities.parameter.ibl6.erroranalysis.ICondition;

import java.util.List;

public class DF14 extends ErrorAnalysisDataStore implements ICondition {
    public DF14() {
        super();
    }

    @Override
    public void query(ErrorAnalysisDataStore root, List<String> values) {
        int byte0;

        byte0 = root.getE0(0);

        // Only getE0 is consulted here; the other three values play no part in the result.
        if (byte0 == 8) {
            values.add(root.mActivity.getString(R.string.error_analysis_df14_1));
        }
    }

}
