/*
 * Makes the same decision as the er12 condition but on input 6 at offsets -2 to 2, appending at
 * most one er13 text. Input 6 clear at offset 0 and set at offset 1 or 2 gives er13_1 for run mode
 * 0 and er13_2 otherwise. Otherwise the group (clear at 0, 1 and 2) or (set at all five) gives
 * er13_3 with mode 0. With mode 3 it gives er13_4 at zero speed and er13_5 at nonzero speed.
 */
package com.talnoria.expertsystem.mobile.activities.parameter.ibl6.erroranalysis.conditions.logic;

import com.talnoria.expertsystem.mobile.R;
import com.talnoria.expertsystem.mobile.activities.parameter.ibl6.erroranalysis.ErrorAnalysisDataStore;
import com.talnoria.expertsystem.mobile.activities.parameter.ibl6.erroranalysis.ICondition;

import java.util.List;

public class Er13 implements ICondition {

	@Override
	public void query(final ErrorAnalysisDataStore pDataStore, final List<String> pSolutionList) {
		final boolean hsLinks2 = pDataStore.getInputState(-2, 6);
		final boolean hsLinks1 = pDataStore.getInputState(-1, 6);
		final boolean hsNull = pDataStore.getInputState(0, 6);
		final boolean hsRechts1 = pDataStore.getInputState(1, 6);
		final boolean hsRechts2 = pDataStore.getInputState(2, 6);

		final int betrPaFB0 = pDataStore.getRunMode(0);
		final float vSoll0 = pDataStore.getGivenSpeed(0);

		// Example: input 6 set only at offsets 0 and 1 matches no branch, so nothing is appended.
		if (!(hsNull) && (hsRechts1 || hsRechts2) && betrPaFB0 == 0) {
			pSolutionList.add(pDataStore.mActivity.getString(R.string.error_analysis_er13_1));
		} else if (!(hsNull) && (hsRechts1 || hsRechts2) && betrPaFB0 != 0) {
			pSolutionList.add(pDataStore.mActivity.getString(R.string.error_analysis_er13_2));
		} else if ((!hsNull && !hsRechts1 && !hsRechts2 || hsLinks2
				&& hsLinks1 && hsNull && hsRechts1 && hsRechts2)
				&& betrPaFB0 == 0) {
			pSolutionList.add(pDataStore.mActivity.getString(R.string.error_analysis_er13_3));
		} else if ((!hsNull && !hsRechts1 && !hsRechts2 || hsLinks2
				&& hsLinks1 && hsNull && hsRechts1 && hsRechts2)
				&& betrPaFB0 == 3
				&& vSoll0 == 0.0f) {
			pSolutionList.add(pDataStore.mActivity.getString(R.string.error_analysis_er13_4));
		} else if ((!hsNull && !hsRechts1 && !hsRechts2 || hsLinks2
				&& hsLinks1 && hsNull && hsRechts1 && hsRechts2)
				&& betrPaFB0 == 3
				&& vSoll0 != 0.0f) {
			pSolutionList.add(pDataStore.mActivity.getString(R.string.error_analysis_er13_5));
		}
	}
}
