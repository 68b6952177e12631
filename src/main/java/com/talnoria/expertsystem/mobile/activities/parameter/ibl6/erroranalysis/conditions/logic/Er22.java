/*
 * Fault check that reads the run mode of three entries, getRunMode(0), (1) and (2), from the data
 * store and adds one localized conclusion to the caller's list, choosing between two messages.
 */
package com.talnoria.expertsystem.mobile.activities.parameter.ibl6.erroranalysis.conditions.logic;

import com.talnoria.expertsystem.mobile.R;
import com.talnoria.expertsystem.mobile.activities.parameter.ibl6.erroranalysis.ErrorAnalysisDataStore;
import com.talnoria.expertsystem.mobile.activities.parameter.ibl6.erroranalysis.ICondition;

import java.util.List;

/**
 * 故障22，条件判断逻辑类
 */
public class Er22 implements ICondition {
	@Override
	public void query( ErrorAnalysisDataStore dataStore, List<String> conclusions ) {
		int lastRunMode = dataStore.getRunMode( 0 ); // 当前运行时的模式
		int lastRunMode2 = dataStore.getRunMode( 1 ); // 当前运行时的模式
		int lastRunMode3 = dataStore.getRunMode( 2 ); // 当前运行时的模式

		// The else-if condition is the exact negation of this one, so one of the two messages is
		// always added; for example, modes 0, 0, 3 give er22_2.
		if ( lastRunMode == 0 && lastRunMode2 == 0 && lastRunMode3 == 0 ) { // 当三个窗口全是手动模式时
			conclusions.add( dataStore.mActivity.getString( R.string.error_analysis_er22_1 ) );
		} else if ( lastRunMode != 0 || lastRunMode2 != 0 || lastRunMode3 != 0 ) { // 当任意窗口不是手动模式时
			conclusions.add( dataStore.mActivity.getString( R.string.error_analysis_er22_2 ) );
		}
	}
}
