/*
 * Fault check that compares getOutputState(-1, 8) with getInputState(-1, 11), uses
 * getErrorState(-1, 4, 2) to split one case, and adds at most one conclusion.
 */
package com.talnoria.expertsystem.mobile.activities.parameter.ibl6.erroranalysis.conditions.logic;

import com.talnoria.expertsystem.mobile.R;
import com.talnoria.expertsystem.mobile.activities.parameter.ibl6.erroranalysis.ErrorAnalysisDataStore;
import com.talnoria.expertsystem.mobile.activities.parameter.ibl6.erroranalysis.ICondition;

import java.util.List;

/**
 * 故障33，条件判断逻辑类
 */
public class Er33 implements ICondition {
	@Override
	public void query( ErrorAnalysisDataStore dataStore, List<String> conclusions ) {
		// 如果第二种出仓模式被触发，但gm41光电又在故障时收到了缝，则有故障
		if ( dataStore.getOutputState( -1, 8 ) && !dataStore.getInputState( -1, 11 ) ) {
			conclusions.add( dataStore.mActivity.getString( R.string.error_analysis_er33_1 ) );
		}
		// 层格对齐未停在中间，且此时并不是第二种出仓方式，而GM41又收到了缝，则有故障
		else if ( !dataStore.getOutputState( -1, 8 ) && dataStore.getErrorState( -1, 4, 2 ) && dataStore.getInputState( -1, 11 ) ) {
			conclusions.add( dataStore.mActivity.getString( R.string.error_analysis_er33_2 ) );
		}
		// 如果不是第二种出仓模式被触发，而gm41光电能收到缝，则有故障
		else if ( !dataStore.getOutputState( -1, 8 ) && !dataStore.getErrorState( -1, 4, 2 ) && dataStore.getInputState( -1, 11 ) ) {
			conclusions.add( dataStore.mActivity.getString( R.string.error_analysis_er33_3 ) );
		}
	}
}
