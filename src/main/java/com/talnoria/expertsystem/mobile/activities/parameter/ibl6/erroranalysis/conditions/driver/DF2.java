/*
 * Adds one of two texts, chosen by the flag that getControlCommandFromLogic returns for arguments
 * 0 and 6 on the collected data passed in as root.
 */
package com.talnoria.expertsystem.mobile.activities.parameter.ibl6.erroranalysis.conditions.driver;

import com.talnoria.expertsystem.mobile.R;
import com.talnoria.expertsystem.mobile.activities.parameter.ibl6.erroranalysis.ErrorAnalysisDataStore;
import com.talnoria.expertsystem.mobile.activities.parameter.ibl6.erroranalysis.ICondition;

import java.util.List;

public class DF2 extends ErrorAnalysisDataStore implements ICondition {
    public DF2() {
        super();
    }

    @Override
    public void query(ErrorAnalysisDataStore root, List<String> values) {
        // One text is always added: df2_1 when the flag is true and df2_2 otherwise. Only root is
        // read, not this object's own inherited state.
        if (root.getControlCommandFromLogic(0, 6)) {
            values.add(root.mActivity.getString(R.string.error_analysis_df2_1));
        }
        else {
            values.add(root.mActivity.getString(R.string.error_analysis_df2_2));
        }
    }
}
