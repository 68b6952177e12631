/*
 * Checks input 29 and output 0 for error 93 and always adds exactly one of two messages.
 */
package com.talnoria.expertsystem.mobile.activities.parameter.ibl6.erroranalysis.conditions.logic;

import com.talnoria.expertsystem.mobile.R;
import com.talnoria.expertsystem.mobile.activities.parameter.ibl6.erroranalysis.ErrorAnalysisDataStore;
import com.talnoria.expertsystem.mobile.activities.parameter.ibl6.erroranalysis.ICondition;

import java.util.List;

public class Er93 implements ICondition {

    @Override
    public void query(ErrorAnalysisDataStore dataStore, List<String> errorList) {
        boolean io1 = dataStore.getInputState(-1, 29);
        boolean io2 = dataStore.getInputState(-1, 29);
        boolean io3 = dataStore.getOutputState(-1, 0);

        // If output 0 or the second read of input 29 is clear, the text is er93_1. Otherwise both
        // are set, so io3 makes the next test true and er93_2 is added.
        if(!io3 || !io2) {
            errorList.add(dataStore.mActivity.getString(R.string.error_analysis_er93_1));
        } else if(io3 || !io1) {
            errorList.add(dataStore.mActivity.getString(R.string.error_analysis_er93_2));
        }
    }
}
