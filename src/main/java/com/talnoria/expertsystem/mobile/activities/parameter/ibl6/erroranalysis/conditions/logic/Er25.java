/*
 * Fault check that reads four error-state flags from entries -2 and -1 and adds at most one of two
 * conclusions.
 */
package com.talnoria.expertsystem.mobile.activities.parameter.ibl6.erroranalysis.conditions.logic;

import com.talnoria.expertsystem.mobile.R;
import com.talnoria.expertsystem.mobile.activities.parameter.ibl6.erroranalysis.ErrorAnalysisDataStore;
import com.talnoria.expertsystem.mobile.activities.parameter.ibl6.erroranalysis.ICondition;

import java.util.List;

/**
 * 故障25，条件判断逻辑类
 */
public class Er25 implements ICondition {
	@Override
	public void query( ErrorAnalysisDataStore dataStore, List<String> conclusions ) {
		// 判断左右两排收不到缝时对应的标志位
		boolean s2State = dataStore.getErrorState( -2, 3, 5 );
		boolean s3State = dataStore.getErrorState( -1, 3, 5 );
		boolean s6State = dataStore.getErrorState( -2, 4, 2 );
		boolean s7State = dataStore.getErrorState( -1, 4, 2 );

		// 如果没有一个光电开关收不到缝，则有故障
		if ( !s2State && !s3State && !s6State && !s7State ) {
			// Fires only when every one of the four flags is false.
			conclusions.add( dataStore.mActivity.getString( R.string.error_analysis_er25_1 ) );
		}
		// 如果左排或右排的上下光电同时收不到缝，则有故障
		if ( ( s2State && s3State ) || ( s6State && s7State ) ) {
			// The two ifs cannot both fire, since the first needs all four flags false and this
			// one needs at least two true; with only s2State true, neither message is added.
			conclusions.add( dataStore.mActivity.getString( R.string.error_analysis_er25_2 ) );
		}
	}
}
