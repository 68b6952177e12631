/*
 * Fault check that adds er37_1 when six input states are all true and er37_2 otherwise, so one
 * message is always added.
 */
package com.talnoria.expertsystem.mobile.activities.parameter.ibl6.erroranalysis.conditions.logic;

import com.talnoria.expertsystem.mobile.R;
import com.talnoria.expertsystem.mobile.activities.parameter.ibl6.erroranalysis.ErrorAnalysisDataStore;
import com.talnoria.expertsystem.mobile.activities.parameter.ibl6.erroranalysis.ICondition;

import java.util.List;

/**
 * 故障37，条件判断逻辑类
 */
public class Er37 implements ICondition {
	@Override
	public void query( ErrorAnalysisDataStore dataStore, List<String> conclusions ) {
		// 如果故障时窗2各个方向的槽型光电全部收到了缝，则有故障
		if ( dataStore.getInputState( 0, 5 ) && dataStore.getInputState( 1, 5 ) && dataStore.getInputState( 2, 5 ) && dataStore.getInputState( 0, 6 ) && dataStore.getInputState( 1, 6 )
				&& dataStore.getInputState( 2, 6 ) ) {
			conclusions.add( dataStore.mActivity.getString( R.string.error_analysis_er37_1 ) );
		} else {
			// A single false among entries 0 to 2 at index 5 or 6 is enough to land here, and &&
			// stops reading inputs at the first false.
			conclusions.add( dataStore.mActivity.getString( R.string.error_analysis_er37_2 ) );
		}
	}
}
