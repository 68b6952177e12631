/*
 * Classifies error 6 from inputs 9 and 10. Each of the three combinations with at least one input
 * set maps to its own message.
 */
package com.talnoria.expertsystem.mobile.activities.parameter.ibl6.erroranalysis.conditions.logic;

import com.talnoria.expertsystem.mobile.R;
import com.talnoria.expertsystem.mobile.activities.parameter.ibl6.erroranalysis.ErrorAnalysisDataStore;
import com.talnoria.expertsystem.mobile.activities.parameter.ibl6.erroranalysis.ICondition;

import java.util.List;

public class Er6 implements ICondition{
    @Override
    public void query(ErrorAnalysisDataStore dataStore, List<String> errorList) {
        boolean io1 = dataStore.getInputState(-1, 9);
        boolean io2 = dataStore.getInputState(-1, 10);

        // Input 9 only gives er6_1, input 10 only gives er6_2, and both set gives er6_3. With both
        // clear the final else-if fails, so nothing is added.
        if(io1 && !io2) {
            errorList.add(dataStore.mActivity.getString(R.string.error_analysis_er6_1));
        } else if(!io1 && io2) {
            errorList.add(dataStore.mActivity.getString(R.string.error_analysis_er6_2));
        } else if(io1 && io2) {
            errorList.add(dataStore.mActivity.getString(R.string.error_analysis_er6_3));
        }
    }
}
