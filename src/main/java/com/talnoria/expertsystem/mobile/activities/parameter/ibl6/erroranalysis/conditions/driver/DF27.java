/*
 * Adds df27_2 when all four values getE0 to getE3 return for index -2 on the collected data are
 * zero, and df27_1 otherwise, so exactly one text is always added.
 */
package com.talnoria.expertsystem.mobile.activities.parameter.ibl6.erroranalysis.conditions.driver;

import com.talnoria.expertsystem.mobile.R;
import com.talnoria.expertsystem.mobile.activities.parameter.ibl6.erroranalysis.ErrorAnalysisDataStore;
import com.talnoria.expertsystem.mobile.activities.parameter.ibl6.erroranalysis.ICondition;

import java.util.List;

public class DF27 extends ErrorAnalysisDataStore implements ICondition {
    public DF27() {
        super();
    }

    @Override
    public void query(ErrorAnalysisDataStore root, List<String> values) {
        int byte0, byte1, byte2, byte3;

        byte0 = root.getE0(-2);
        byte1 = root.getE1(-2);
        byte2 = root.getE2(-2);
        byte3 = root.getE3(-2);

        // A single nonzero value is enough for df27_1; for example 0, 0, 0, 5 fails this test and
        // adds df27_1.
        if (byte0 == 0 && byte1 == 0 && byte2 == 0 && byte3 == 0) {
            values.add(root.mActivity.getString(R.string.error_analysis_df27_2));
        }
        else {
            values.add(root.mActivity.getString(R.string.error_analysis_df27_1));
        }
    }

}
