/*
 * Adds df23_1 only when getE0 for index 0 on the collected data returns 128; every other value
 * leaves the list unchanged.
 */
package com.talnoria.expertsystem.mobile.activities.parameter.ibl6.erroranalysis.conditions.driver;

import com.talnoria.expertsystem.mobile.R;
import com.talnoria.expertsystem.mobile.activities.parameter.ibl6.erroranalysis.ErrorAnalysisDataStore;
import com.talnoria.expertsystem.mobile.activities.parameter.ibl6.erroranalysis.ICondition;

import java.util.List;

public class DF23 extends ErrorAnalysisDataStore implements ICondition {
    public DF23() {
        super();
    }

    @Override
    public void query(ErrorAnalysisDataStore root, List<String> values) {
        int byte0;

        byte0 = root.getE0(0);

        // The comparison is made on the int returned by getE0, and only an exact 128 matches.
        if (byte0 == 128) {
            values.add(root.mActivity.getString(R.string.error_analysis_df23_1));
        }
    }

}
