/*
 * Adds the er18_1 resource string to the solution list unconditionally; no inputs, run modes or
 * speeds from the data store influence the result.
 */
package com.talnoria.expertsystem.mobile.activities.parameter.ibl6.erroranalysis.conditions.logic;

import com.talnoria.expertsystem.mobile.R;
import com.talnoria.expertsystem.mobile.activities.parameter.ibl6.erroranalysis.ErrorAnalysisDataStore;
import com.talnoria.expertsystem.mobile.activities.parameter.ibl6.erroranalysis.ICondition;

import java.util.List;

public class Er18 implements ICondition {

	@Override
	public void query(final ErrorAnalysisDataStore pDataStore, final List<String> pSolutionList) {

		pSolutionList.add(pDataStore.mActivity.getString(R.string.error_analysis_er18_1));
	}

}
