/*
 * Picks a text from two readings of the collected data. If any of the values getE0 to getE3 return
 * for index -2 is nonzero, df15_1 is added. If all four are zero, getE3 for index 0 selects one of
 * five further texts.
 */
package com.talnoria.expertsystem.mobile.activities.parameter.ibl6.erroranalysis.conditions.driver;

import com.talnoria.expertsystem.mobile.R;
import com.talnoria.expertsystem.mobile.activities.parameter.ibl6.erroranalysis.ErrorAnalysisDataStore;
import com.talnoria.expertsystem.mobile.activities.parameter.ibl6.erroranalysis.ICondition;

import java.util.List;

public class DF15 extends ErrorAnalysisDataStore implements ICondition {
    public DF15() {
        super();
    }

    @Override
    public void query(ErrorAnalysisDataStore root, List<String> values) {
        int byte0, byte1, byte2, byte3;

        byte0 = root.getE0(-2);
        byte1 = root.getE1(-2);
        byte2 = root.getE2(-2);
        byte3 = root.getE3(-2);

        // All four must be zero to enter this branch; for example 0, 0, 1, 0 goes to the else
        // branch and adds df15_1.
        if (byte0 == 0 && byte1 == 0 && byte2 == 0 && byte3 == 0) {
            if (root.getE3(0) == 50) {
                values.add(root.mActivity.getString(R.string.error_analysis_df15_2));
            }
            else if (root.getE3(0) == 51) {
                values.add(root.mActivity.getString(R.string.error_analysis_df15_3));
            }
            else if (root.getE3(0) == 52) {
                values.add(root.mActivity.getString(R.string.error_analysis_df15_4));
            }
            else if (root.getE3(0) == 53) {
                values.add(root.mActivity.getString(R.string.error_analysis_df15_5));
            }
            else if (root.getE3(0) == 56) {
                // With all four zero and an index 0 value outside 50, 51, 52, 53 and 56, such as
                // 54, nothing is added.
                values.add(root.mActivity.getString(R.string.error_analysis_df15_6));
            }
        }
        else {
            values.add(root.mActivity.getString(R.string.error_analysis_df15_1));
        }
    }
}
