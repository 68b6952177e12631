/*
 * Fault check that always adds one conclusion, built from a formatted string resource.
 */
package com.talnoria.expertsystem.mobile.activities.parameter.ibl6.erroranalysis.conditions.logic;

import com.talnoria.expertsystem.mobile.R;
import com.talnoria.expertsystem.mobile.activities.parameter.ibl6.erroranalysis.ErrorAnalysisDataStore;
import com.talnoria.expertsystem.mobile.activities.parameter.ibl6.erroranalysis.ICondition;

import java.util.List;

/**
 * 故障23，条件判断逻辑类
 */
public class Er23 implements ICondition {
	@Override
	public void query( ErrorAnalysisDataStore dataStore, List<String> conclusions ) {
		int lastFloor = dataStore.getFloor( -2 );

		// getString with an extra argument formats the floor from getFloor(-2) into the er23_1
		// text, so that resource's placeholder has to accept an int.
		conclusions.add( dataStore.mActivity.getString( R.string.error_analysis_er23_1, lastFloor ) );
	}
}
