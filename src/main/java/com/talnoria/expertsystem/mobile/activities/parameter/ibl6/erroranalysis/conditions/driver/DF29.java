/*
 * Adds df29_1 only when getE3 for index 0 on the collected data returns 26; every other value
 * leaves the list unchanged.
 */
package com.talnoria.expertsystem.mobile.activities.parameter.ibl6.erroranalysis.conditions.driver;

import com.talnoria.expertsystem.mobile.R;
import com.talnoria.expertsystem.mobile.activities.parameter.ibl6.erroranalysis.ErrorAnalysisDataStore;
import com.talnoria.expertsystem.mobile.activities.parameter.ibl6.erroranalysis.ICondition;

import java.util.List;

public class DF29 extends ErrorAnalysisDataStore implements ICondition {
    public DF29() {
        super();
    }

    @Override
    public void query(ErrorAnalysisDataStore root, List<String> values) {
        int byte3;

        byte3 = root.getE3(0);

        // Values such as 25 or 27 do not match, so the query then contributes no text.
        if (byte3 == 26) {
            values.add(root.mActivity.getString(R.string.error_analysis_df29_1));
        }
    }

}
