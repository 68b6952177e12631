/*
 * Adds df3_1 if any value getE0 to getE3 return for index -2 is nonzero. Otherwise
 * getInstantTemperature for -1 and -2 and getGivenNM for -1 choose among three further texts.
 */
package com.talnoria.expertsystem.mobile.activities.parameter.ibl6.erroranalysis.conditions.driver;

import com.talnoria.expertsystem.mobile.R;
import com.talnoria.expertsystem.mobile.activities.parameter.ibl6.erroranalysis.ErrorAnalysisDataStore;
import com.talnoria.expertsystem.mobile.activities.parameter.ibl6.erroranalysis.ICondition;

import java.util.List;

public class DF3 extends ErrorAnalysisDataStore implements ICondition {
    public DF3() {
        super();
    }

    @Override
    public void query(ErrorAnalysisDataStore root, List<String> values) {
        int byte0, byte1, byte2, byte3, temp, temp2;
        float nm;

        byte0 = root.getE0(-2);
        byte1 = root.getE1(-2);
        byte2 = root.getE2(-2);
        byte3 = root.getE3(-2);
        temp = root.getInstantTemperature(-1);
        temp2 = root.getInstantTemperature(-2);
        nm = root.getGivenNM(-1);

        if (byte0 == 0 && byte1 == 0 && byte2 == 0 && byte3 == 0) {
            // df3_2 needs both temperatures below zero; for example -3 and -1 match, while -3 and
            // 2 fall through to the NM checks.
            if (byte0 == 0 && byte1 == 0 && byte2 == 0 && byte3 == 0 && temp < 0 && temp2 < 0) {
                values.add(root.mActivity.getString(R.string.error_analysis_df3_2));
            }
            else if (byte0 == 0 && byte1 == 0 && byte2 == 0 && byte3 == 0 && Math.abs(nm) > 150) {
                values.add(root.mActivity.getString(R.string.error_analysis_df3_3));
            }
            else if (byte0 == 0 && byte1 == 0 && byte2 == 0 && byte3 == 0 && Math.abs(nm) <= 150) {
                values.add(root.mActivity.getString(R.string.error_analysis_df3_4));
            }
        }
        else {
            values.add(root.mActivity.getString(R.string.error_analysis_df3_1));
        }
    }
}
