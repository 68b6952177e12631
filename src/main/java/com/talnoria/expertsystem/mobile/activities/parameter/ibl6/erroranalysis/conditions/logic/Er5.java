/*
 * Diagnoses error 5 from three input bits, one output bit and the run sequence at index 0, and
 * adds at most one message. The stored "pattern" preference selects which output bit is read and
 * which text the seq == 3 cases use. In both branches the checks test, in order: output set and
 * input 17 clear; output set, input 17 set and input 15 or 19 clear; output clear and input 17
 * set; and all of outputs and inputs 17 clear with input 15 or 19 set. Two combinations match no
 * test, and for them nothing is added.
 */
package com.talnoria.expertsystem.mobile.activities.parameter.ibl6.erroranalysis.conditions.logic;

import com.talnoria.expertsystem.mobile.R;
import com.talnoria.expertsystem.mobile.activities.parameter.ibl6.erroranalysis.ErrorAnalysisDataStore;
import com.talnoria.expertsystem.mobile.activities.parameter.ibl6.erroranalysis.ICondition;
import com.talnoria.expertsystem.mobile.common.util.PrefUtil;

import java.util.List;

public class Er5 implements ICondition{
    @Override
    public void query(ErrorAnalysisDataStore dataStore, List<String> errorList) {
        // A missing preference yields null, and null fails both equals checks, so it takes the
        // else branch.
        String pattern = PrefUtil.getInstance(dataStore.mActivity).get("pattern");
        // In these two patterns the output is read from bit 6, and the seq == 3 messages use the
        // _klb1 variants.
        if("KLB_YY".equals(pattern) || "KLB_LY".equals(pattern)) {
            boolean io1 = dataStore.getInputState(-1, 15);
            boolean io2 = dataStore.getInputState(-1, 17);
            boolean io3 = dataStore.getInputState(-1, 19);
            boolean io4 = dataStore.getOutputState(-1, 6);
            int seq = dataStore.getRunSequence(0);

            // Worked case: output on, input 17 off, seq 3 gives er5_1_klb1, while seq 5 gives
            // er5_2.
            if (io4 && !io2 && seq == 3) {
                errorList.add(dataStore.mActivity.getString(R.string.error_analysis_er5_1_klb1));
            } else if(io4 && !io2 && seq != 3) {
                errorList.add(dataStore.mActivity.getString(R.string.error_analysis_er5_2));
            } else if(io4 && io2 && (!io1 || !io3) && seq == 3) {
                errorList.add(dataStore.mActivity.getString(R.string.error_analysis_er5_5_klb1));
            } else if(io4 && io2 && (!io1 || !io3) && seq != 3) {
                errorList.add(dataStore.mActivity.getString(R.string.error_analysis_er5_6));
            } else if(!io4 && io2 && seq == 0) {
                errorList.add(dataStore.mActivity.getString(R.string.error_analysis_er5_3));
            } else if(!io4 && io2 && seq != 0) {
                errorList.add(dataStore.mActivity.getString(R.string.error_analysis_er5_4));
            } else if(!io4 && !io2 && (io1 || io3) && seq == 0) {
                errorList.add(dataStore.mActivity.getString(R.string.error_analysis_er5_7));
            } else if(!io4 && !io2 && (io1 || io3) && seq != 0) {
                errorList.add(dataStore.mActivity.getString(R.string.error_analysis_er5_8));
            }
        } else {
            // For every other pattern the same chain runs, but the output comes from bit 7 and the
            // seq == 3 cases use the plain texts.
            boolean io1 = dataStore.getInputState(-1, 15);
            boolean io2 = dataStore.getInputState(-1, 17);
            boolean io3 = dataStore.getInputState(-1, 19);
            boolean io4 = dataStore.getOutputState(-1, 7);
            int seq = dataStore.getRunSequence(0);

            // Apart from the output bit, only er5_1 and er5_5 differ from the patterned branch.
            // The remaining six texts are shared between the branches.
            if (io4 && !io2 && seq == 3) {
                errorList.add(dataStore.mActivity.getString(R.string.error_analysis_er5_1));
            } else if(io4 && !io2 && seq != 3) {
                errorList.add(dataStore.mActivity.getString(R.string.error_analysis_er5_2));
            } else if(io4 && io2 && (!io1 || !io3) && seq == 3) {
                errorList.add(dataStore.mActivity.getString(R.string.error_analysis_er5_5));
            } else if(io4 && io2 && (!io1 || !io3) && seq != 3) {
                errorList.add(dataStore.mActivity.getString(R.string.error_analysis_er5_6));
            } else if(!io4 && io2 && seq == 0) {
                errorList.add(dataStore.mActivity.getString(R.string.error_analysis_er5_3));
            } else if(!io4 && io2 && seq != 0) {
                errorList.add(dataStore.mActivity.getString(R.string.error_analysis_er5_4));
            } else if(!io4 && !io2 && (io1 || io3) && seq == 0) {
                errorList.add(dataStore.mActivity.getString(R.string.error_analysis_er5_7));
            } else if(!io4 && !io2 && (io1 || io3) && seq != 0) {
                errorList.add(dataStore.mActivity.getString(R.string.error_analysis_er5_8));
            }
        }
    }
}
