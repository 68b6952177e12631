/*
 * Adds df25_1 only when getE2 for index 0 on the collected data returns 128; every other value
 * leaves the list unchanged.
 */
package com.talnoria.expertsystem.mobile.activities.parameter.ibl6.erroranalysis.conditions.driver;

import com.talnoria.expertsystem.mobile.R;
import com.talnoria.expertsystem.mobile.activities.parameter.ibl6.erroranalysis.ErrorAnalysisDataStore;
import com.talnoria.expertsystem.mobile.activities.parameter.ibl6.erroranalysis.ICondition;

import java.util.List;

public class DF25 extends ErrorAnalysisDataStore implements ICondition {
    public DF25() {
        super();
    }

    @Override
    public void query(ErrorAnalysisDataStore root, List<String> values) {
        int byte2;

        byte2 = root.getE2(0);

        // Only getE2 is consulted here; the other three values play no part in the result.
        if (byte2 == 128) {
            values.add(root.mActivity.getString(R.string.error_analysis_df25_1));
        }
    }

}
