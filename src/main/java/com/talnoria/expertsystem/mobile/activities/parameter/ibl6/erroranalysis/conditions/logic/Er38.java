/*
 * Fixed-result fault check: each query call appends the localized er38_1 string and nothing else.
 */
package com.talnoria.expertsystem.mobile.activities.parameter.ibl6.erroranalysis.conditions.logic;

import com.talnoria.expertsystem.mobile.R;
import com.talnoria.expertsystem.mobile.activities.parameter.ibl6.erroranalysis.ErrorAnalysisDataStore;
import com.talnoria.expertsystem.mobile.activities.parameter.ibl6.erroranalysis.ICondition;

import java.util.List;

/**
 * 故障38，条件判断逻辑类
 */
public class Er38 implements ICondition {
	@Override
	public void query( ErrorAnalysisDataStore dataStore, List<String> conclusions ) {
		// Nothing here reads the data store's recorded signals; only mActivity is needed to load
		// the resource.
		conclusions.add( dataStore.mActivity.getString( R.string.error_analysis_er38_1 ) );
	}
}
