/*
 * Fault check with one fixed outcome: query appends er35_1, resolved through the data store's
 * mActivity, and inspects no other state.
 */
package com.talnoria.expertsystem.mobile.activities.parameter.ibl6.erroranalysis.conditions.logic;

import com.talnoria.expertsystem.mobile.R;
import com.talnoria.expertsystem.mobile.activities.parameter.ibl6.erroranalysis.ErrorAnalysisDataStore;
import com.talnoria.expertsystem.mobile.activities.parameter.ibl6.erroranalysis.ICondition;

import java.util.List;

/**
 * 故障35，条件判断逻辑类
 */
public class Er35 implements ICondition {
	@Override
	public void query( ErrorAnalysisDataStore dataStore, List<String> conclusions ) {
		// There is no branch, so calling query twice adds the same text twice.
		conclusions.add( dataStore.mActivity.getString( R.string.error_analysis_er35_1 ) );
	}
}
