/*
 * Fault check that reads three input states of entry 0, looks up the stored "pattern" preference
 * and adds exactly one conclusion. The preference picks the resource set: the three KLB patterns
 * use the _klb strings and every other value uses the plain ones. In either set, the eight
 * branches cover every combination of the three flags.
 */
package com.talnoria.expertsystem.mobile.activities.parameter.ibl6.erroranalysis.conditions.logic;

import com.talnoria.expertsystem.mobile.R;
import com.talnoria.expertsystem.mobile.activities.parameter.ibl6.erroranalysis.ErrorAnalysisDataStore;
import com.talnoria.expertsystem.mobile.activities.parameter.ibl6.erroranalysis.ICondition;
import com.talnoria.expertsystem.mobile.common.util.PrefUtil;

import java.util.List;

/**
 * 故障26，条件判断逻辑类
 */
public class Er26 implements ICondition {
	@Override
	public void query( ErrorAnalysisDataStore dataStore, List<String> conclusions ) {
		// 获取换向阀的三路电磁阀工作状态
		boolean y9State = dataStore.getInputState( 0, 14 );
		boolean y15State = dataStore.getInputState( 0, 30 );
		boolean y23State = dataStore.getInputState( 0, 31 );

		// 当前模式是否是KLB系列模式
		String pattern = PrefUtil.getInstance( dataStore.mActivity ).get( "pattern" );
		// Calling equals on the constant makes a missing preference (null) count as non-KLB
		// instead of throwing.
		boolean isKlb = "KLB_JY".equals( pattern )
				|| "KLB_YY".equals( pattern )
				|| "KLB_LY".equals( pattern );

		// This branch follows the same rule as the else branch and differs only in reading the
		// _klb variants of both messages.
		if ( isKlb ) {
			if ( !y9State && !y15State && !y23State ) {
				conclusions.add( dataStore.mActivity.getString( R.string.error_analysis_er26_4_klb ) );
			} else if ( !y9State && !y15State && y23State ) {
				conclusions.add( dataStore.mActivity.getString( R.string.error_analysis_er26_4_klb ) );
			} else if ( y9State && y15State && !y23State ) {
				conclusions.add( dataStore.mActivity.getString( R.string.error_analysis_er26_4_klb ) );
			} else if ( y9State && y15State && y23State ) {
				conclusions.add( dataStore.mActivity.getString( R.string.error_analysis_er26_4_klb ) );
			} else if ( !y9State && y15State && !y23State ) {
				conclusions.add( dataStore.mActivity.getString( R.string.error_analysis_er26_5_klb ) );
			} else if ( !y9State && y15State && y23State ) {
				conclusions.add( dataStore.mActivity.getString( R.string.error_analysis_er26_5_klb ) );
			} else if ( y9State && !y15State && !y23State ) {
				conclusions.add( dataStore.mActivity.getString( R.string.error_analysis_er26_5_klb ) );
			} else if ( y9State && !y15State && y23State ) {
				conclusions.add( dataStore.mActivity.getString( R.string.error_analysis_er26_5_klb ) );
			}
		} else {
			// The message depends only on whether y9State and y15State match: equal values select
			// er26_4 and different values select er26_5, whatever y23State is. For example, true,
			// false, true gives er26_5, and false, false, true gives er26_4.
			if ( !y9State && !y15State && !y23State ) {
				conclusions.add( dataStore.mActivity.getString( R.string.error_analysis_er26_4 ) );
			} else if ( !y9State && !y15State && y23State ) {
				conclusions.add( dataStore.mActivity.getString( R.string.error_analysis_er26_4 ) );
			} else if ( y9State && y15State && !y23State ) {
				conclusions.add( dataStore.mActivity.getString( R.string.error_analysis_er26_4 ) );
			} else if ( y9State && y15State && y23State ) {
				conclusions.add( dataStore.mActivity.getString( R.string.error_analysis_er26_4 ) );
			} else if ( !y9State && y15State && !y23State ) {
				conclusions.add( dataStore.mActivity.getString( R.string.error_analysis_er26_5 ) );
			} else if ( !y9State && y15State && y23State ) {
				conclusions.add( dataStore.mActivity.getString( R.string.error_analysis_er26_5 ) );
			} else if ( y9State && !y15State && !y23State ) {
				conclusions.add( dataStore.mActivity.getString( R.string.error_analysis_er26_5 ) );
			} else if ( y9State && !y15State && y23State ) {
				conclusions.add( dataStore.mActivity.getString( R.string.error_analysis_er26_5 ) );
			}
		}
	}
}
