/*
 * Fault check that maps the pair of input states from getInputState(0, 13) and getInputState(0,
 * 29) onto one of four conclusions.
 */
package com.talnoria.expertsystem.mobile.activities.parameter.ibl6.erroranalysis.conditions.logic;

import com.talnoria.expertsystem.mobile.R;
import com.talnoria.expertsystem.mobile.activities.parameter.ibl6.erroranalysis.ErrorAnalysisDataStore;
import com.talnoria.expertsystem.mobile.activities.parameter.ibl6.erroranalysis.ICondition;

import java.util.List;

/**
 * 故障27，条件判断逻辑类
 */
public class Er27 implements ICondition {
	@Override
	public void query( ErrorAnalysisDataStore dataStore, List<String> conclusions ) {
		// 获取换向阀的两路电磁阀工作状态
		boolean y7State = dataStore.getInputState( 0, 13 );
		boolean y13State = dataStore.getInputState( 0, 29 );
		String y7Status = y7State ? dataStore.mActivity.getString( R.string.error_analysis_er26_2 )
				: dataStore.mActivity.getString( R.string.error_analysis_er26_3 );
		String y13Status = y13State ? dataStore.mActivity.getString( R.string.error_analysis_er26_2 )
				: dataStore.mActivity.getString( R.string.error_analysis_er26_3 );

		// Each true/false pairing of y7State and y13State has its own branch and none overlap, so
		// exactly one message is added. For example, y7State true with y13State false selects
		// er27_2, and both false selects er27_4.
		if ( y7State && y13State ) {
			conclusions.add( dataStore.mActivity.getString( R.string.error_analysis_er27_1 ) );
		} else if ( y7State && !y13State ) {
			conclusions.add( dataStore.mActivity.getString( R.string.error_analysis_er27_2 ) );
		} else if ( !y7State && y13State ) {
			conclusions.add( dataStore.mActivity.getString( R.string.error_analysis_er27_3 ) );
		} else if ( !y7State && !y13State ) {
			conclusions.add( dataStore.mActivity.getString( R.string.error_analysis_er27_4 ) );
		}
	}
}
