/*
 * Appends er21_1 when the feedback speed at offset 0 lies within 0.3 of zero in either direction,
 * and er21_2 otherwise.
 */
package com.talnoria.expertsystem.mobile.activities.parameter.ibl6.erroranalysis.conditions.logic;

import com.talnoria.expertsystem.mobile.R;
import com.talnoria.expertsystem.mobile.activities.parameter.ibl6.erroranalysis.ErrorAnalysisDataStore;
import com.talnoria.expertsystem.mobile.activities.parameter.ibl6.erroranalysis.ICondition;

import java.util.List;

public class Er21 implements ICondition {

	@Override
	public void query(final ErrorAnalysisDataStore pDataStore, final List<String> pSolutionList) {

		final float vFB0 = pDataStore.getFeedbackSpeed(0);

		// The bound is inclusive: -0.3f and 0.25f give er21_1, 0.31f gives er21_2, and a NaN speed
		// fails the test and gives er21_2.
		if (Math.abs(vFB0) <= 0.3f) {
			pSolutionList.add(pDataStore.mActivity.getString(R.string.error_analysis_er21_1));
		} else {
			pSolutionList.add(pDataStore.mActivity.getString(R.string.error_analysis_er21_2));
		}
	}
}
