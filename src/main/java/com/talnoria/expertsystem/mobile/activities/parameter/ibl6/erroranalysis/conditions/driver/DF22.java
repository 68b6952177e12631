/*
 * Turns the four values getE0 to getE3 return for index 0 into exactly one text. The checks run in
 * a fixed order and the first match wins, with each value compared to single exact numbers.
 */
package com.talnoria.expertsystem.mobile.activities.parameter.ibl6.erroranalysis.conditions.driver;

import com.talnoria.expertsystem.mobile.R;
import com.talnoria.expertsystem.mobile.activities.parameter.ibl6.erroranalysis.ErrorAnalysisDataStore;
import com.talnoria.expertsystem.mobile.activities.parameter.ibl6.erroranalysis.ICondition;

import java.util.List;

public class DF22 extends ErrorAnalysisDataStore implements ICondition {
    public DF22() {
        super();
    }

    @Override
    public void query(ErrorAnalysisDataStore root, List<String> values) {
        int byte0, byte1, byte2, byte3;

        byte0 = root.getE0(0);
        byte1 = root.getE1(0);
        byte2 = root.getE2(0);
        byte3 = root.getE3(0);

        // This check runs first, so byte0 4 or byte1 1 overrides everything below; for example
        // byte1 1 with byte3 25 gives df22_1, not df22_9.
        if (byte0 == 4 || byte1 == 1) {
            values.add(root.mActivity.getString(R.string.error_analysis_df22_1));
        }
        else if (byte1 == 8) {
            values.add(root.mActivity.getString(R.string.error_analysis_df22_2));
        }
        else if (byte1 == 16) {
            values.add(root.mActivity.getString(R.string.error_analysis_df22_3));
        }
        else if (byte1 == 64) {
            values.add(root.mActivity.getString(R.string.error_analysis_df22_4));
        }
        else if (byte1 == 128) {
            values.add(root.mActivity.getString(R.string.error_analysis_df22_5));
        }
        else if (byte2 == 8) {
            values.add(root.mActivity.getString(R.string.error_analysis_df22_6));
        }
        else if (byte3 == 1) {
            values.add(root.mActivity.getString(R.string.error_analysis_df22_7));
        }
        else if (byte3 == 4) {
            values.add(root.mActivity.getString(R.string.error_analysis_df22_8));
        }
        else if (byte3 == 25) {
            values.add(root.mActivity.getString(R.string.error_analysis_df22_9));
        }
        else if (byte3 == 42) {
            values.add(root.mActivity.getString(R.string.error_analysis_df22_10));
        }
        else if (byte3 == 44) {
            values.add(root.mActivity.getString(R.string.error_analysis_df22_11));
        }
        else {
            values.add(root.mActivity.getString(R.string.error_analysis_df22_12));
        }
    }
}
