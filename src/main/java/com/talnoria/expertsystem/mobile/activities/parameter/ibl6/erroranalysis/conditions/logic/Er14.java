/*
 * Appends at most one er14 text, based on error state (0, 3, 5), the run modes at offsets -2, -1
 * and 0, and the floors at offsets -2 and 2. With the error state clear, run mode 1 at offset 0
 * gives er14_1 if both other run modes are 0 and er14_2 if either is not. Run mode 3 gives er14_5,
 * and any other mode adds nothing. With the error state set, er14_3 or er14_4 follows from whether
 * the two floors differ.
 */
package com.talnoria.expertsystem.mobile.activities.parameter.ibl6.erroranalysis.conditions.logic;

import com.talnoria.expertsystem.mobile.R;
import com.talnoria.expertsystem.mobile.activities.parameter.ibl6.erroranalysis.ErrorAnalysisDataStore;
import com.talnoria.expertsystem.mobile.activities.parameter.ibl6.erroranalysis.ICondition;

import java.util.List;

public class Er14 implements ICondition {

	@Override
	public void query(final ErrorAnalysisDataStore pDataStore, final List<String> pSolutionList) {
		final int flVsLinks2 = pDataStore.getFloor(-2);
		final int flVsRechts2 = pDataStore.getFloor(2);
		final int betrPaLinks2 = pDataStore.getRunMode(-2);
		final int betrPaLinks1 = pDataStore.getRunMode(-1);
		final int betrPaFB0 = pDataStore.getRunMode(0);

		final boolean rErr = pDataStore.getErrorState(0, 3, 5);

		if (!rErr
				&& betrPaFB0 == 1
				&& betrPaLinks2 == 0
				&& betrPaLinks1 == 0) {
			pSolutionList.add(pDataStore.mActivity.getString(R.string.error_analysis_er14_1));
		} else if (!rErr && betrPaFB0 == 1
				&& (betrPaLinks2 != 0 || betrPaLinks1 != 0)) {
			pSolutionList.add(pDataStore.mActivity.getString(R.string.error_analysis_er14_2));
		} else if (!rErr && betrPaFB0 == 3) {
			pSolutionList.add(pDataStore.mActivity.getString(R.string.error_analysis_er14_5));
		} else if (rErr && flVsLinks2 != flVsRechts2) {
			pSolutionList.add(pDataStore.mActivity.getString(R.string.error_analysis_er14_3));
		} else if (rErr && flVsLinks2 == flVsRechts2) {
			pSolutionList.add(pDataStore.mActivity.getString(R.string.error_analysis_er14_4));
		}

	}

}
