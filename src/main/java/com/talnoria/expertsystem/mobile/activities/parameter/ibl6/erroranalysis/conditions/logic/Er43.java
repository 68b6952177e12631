/*
 * Fault check that reads the run mode of entries -2, -1 and 0 and adds at most one conclusion,
 * depending on which mode values appear.
 */
package com.talnoria.expertsystem.mobile.activities.parameter.ibl6.erroranalysis.conditions.logic;

import com.talnoria.expertsystem.mobile.R;
import com.talnoria.expertsystem.mobile.activities.parameter.ibl6.erroranalysis.ErrorAnalysisDataStore;
import com.talnoria.expertsystem.mobile.activities.parameter.ibl6.erroranalysis.ICondition;

import java.util.List;

/**
 * 故障43，条件判断逻辑类
 */
public class Er43 implements ICondition {
	@Override
	public void query( ErrorAnalysisDataStore dataStore, List<String> conclusions ) {
		int lastRunMode = dataStore.getRunMode( -2 ); // 当前运行时的模式
		int lastRunMode2 = dataStore.getRunMode( -1 ); // 当前运行时的模式
		int lastRunMode3 = dataStore.getRunMode( 0 ); // 当前运行时的模式

		// Value 7 is tested before 4, so modes 4, 7, 0 give er43_1 rather than er43_2; if neither
		// 7 nor 4 occurs, nothing is added.
		if ( lastRunMode == 7 || lastRunMode2 == 7 || lastRunMode3 == 7 ) { // 当任意窗口有高速模式时
			conclusions.add( dataStore.mActivity.getString( R.string.error_analysis_er43_1 ) );
		} else if ( lastRunMode == 4 || lastRunMode2 == 4 || lastRunMode3 == 4 ) { // 当任意窗口有仿真模式时
			conclusions.add( dataStore.mActivity.getString( R.string.error_analysis_er43_2 ) );
		}
	}
}
