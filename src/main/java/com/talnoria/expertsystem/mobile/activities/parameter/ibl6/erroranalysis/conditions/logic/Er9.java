/*
 * Diagnoses error 9 from input 16, output 9 and the run sequence at index 0. It adds at most one
 * message.
 */
package com.talnoria.expertsystem.mobile.activities.parameter.ibl6.erroranalysis.conditions.logic;

import com.talnoria.expertsystem.mobile.R;
import com.talnoria.expertsystem.mobile.activities.parameter.ibl6.erroranalysis.ErrorAnalysisDataStore;
import com.talnoria.expertsystem.mobile.activities.parameter.ibl6.erroranalysis.ICondition;

import java.util.List;

public class Er9 implements ICondition {

    @Override
    public void query(ErrorAnalysisDataStore dataStore, List<String> errorList) {
        boolean io1 = dataStore.getInputState(-1, 16);
        boolean io2 = dataStore.getOutputState(-1, 9);
        int seq = dataStore.getRunSequence(0);
        dataStore.getErrorState(0, 4, 2);

        // Output set with input 16 clear gives er9_1 whatever the sequence is.
        if(io2 && !io1) {
            errorList.add(dataStore.mActivity.getString(R.string.error_analysis_er9_1));
        } else if(!io2 && io1 && seq > 10) {
            errorList.add(dataStore.mActivity.getString(R.string.error_analysis_er9_2));
        } else if(!io2 && io1 && seq <= 10) {
            errorList.add(dataStore.mActivity.getString(R.string.error_analysis_er9_3));
        }
    }
}
