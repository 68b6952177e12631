/*
 * Picks at most one of three texts from the values getE1 and getE3 return for index 0 on the
 * collected data, checking getE1 first.
 */
package com.talnoria.expertsystem.mobile.activities.parameter.ibl6.erroranalysis.conditions.driver;

import com.talnoria.expertsystem.mobile.R;
import com.talnoria.expertsystem.mobile.activities.parameter.ibl6.erroranalysis.ErrorAnalysisDataStore;
import com.talnoria.expertsystem.mobile.activities.parameter.ibl6.erroranalysis.ICondition;

import java.util.List;

public class DF28 extends ErrorAnalysisDataStore implements ICondition {
    public DF28() {
        super();
    }

    @Override
    public void query(ErrorAnalysisDataStore root, List<String> values) {
        int byte1, byte3;

        byte1 = root.getE1(0);
        byte3 = root.getE3(0);

        // byte1 4 wins over byte3, so byte1 4 with byte3 23 adds only df28_1. When neither
        // matches, for example byte3 24, nothing is added.
        if (byte1 == 4) {
            values.add(root.mActivity.getString(R.string.error_analysis_df28_1));
        }
        else if (byte3 == 23) {
            values.add(root.mActivity.getString(R.string.error_analysis_df28_2));
        }
        else if (byte3 == 27) {
            values.add(root.mActivity.getString(R.string.error_analysis_df28_3));
        }
    }

}
