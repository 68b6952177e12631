/*
 * Fault check that always adds exactly one of three conclusions: it first tests two error states
 * of entry 0, then four input states of entries 1 and 2.
 */
package com.talnoria.expertsystem.mobile.activities.parameter.ibl6.erroranalysis.conditions.logic;

import com.talnoria.expertsystem.mobile.R;
import com.talnoria.expertsystem.mobile.activities.parameter.ibl6.erroranalysis.ErrorAnalysisDataStore;
import com.talnoria.expertsystem.mobile.activities.parameter.ibl6.erroranalysis.ICondition;

import java.util.List;

/**
 * 故障34，条件判断逻辑类
 */
public class Er34 implements ICondition {
	@Override
	public void query( ErrorAnalysisDataStore dataStore, List<String> conclusions ) {
		// 如果故障时窗4，S2光电收到缝且S6光电收到缝，则有故障
		if ( dataStore.getErrorState( 0, 3, 5 ) && dataStore.getErrorState( 0, 4, 2 ) ) {
			// This test takes precedence, so when both error states are true the result is er34_1,
			// whatever the four inputs hold.
			conclusions.add( dataStore.mActivity.getString( R.string.error_analysis_er34_1 ) );
		}
		// 如果故障时窗3的4个槽型光电都收不到缝，则有故障
		else if ( !dataStore.getInputState( 1, 5 ) && !dataStore.getInputState( 2, 5 ) && !dataStore.getInputState( 1, 6 ) && !dataStore.getInputState( 2, 6 ) ) {
			// The four inputs are read only when the error-state test failed.
			conclusions.add( dataStore.mActivity.getString( R.string.error_analysis_er34_2 ) );
		}
		// 如果故障时窗3有任意一个槽型光电能收到缝，则有故障
		else {
			// Reached when at least one of the four inputs is true.
			conclusions.add( dataStore.mActivity.getString( R.string.error_analysis_er34_3 ) );
		}
	}
}
