/*
 * Appends at most one er12 text, chosen from input 5 at offsets -2 to 2 and the run mode and speed
 * at offset 0. If input 5 is clear at offset 0 but set at offset 1 or 2, run mode 0 gives er12_1
 * and any other mode gives er12_2. Otherwise, since && binds tighter than ||, the later tests read
 * (clear at offsets 0, 1 and 2) or (set at all five). That group with mode 0 gives er12_3, and
 * with mode 3 gives er12_4 or er12_5 depending on whether the speed is exactly zero.
 */
package com.talnoria.expertsystem.mobile.activities.parameter.ibl6.erroranalysis.conditions.logic;

import com.talnoria.expertsystem.mobile.R;
import com.talnoria.expertsystem.mobile.activities.parameter.ibl6.erroranalysis.ErrorAnalysisDataStore;
import com.talnoria.expertsystem.mobile.activities.parameter.ibl6.erroranalysis.ICondition;

import java.util.List;

public class Er12 implements ICondition {
	@Override
	public void query(final ErrorAnalysisDataStore pDataStore, final List<String> pSolutionList) {
		final boolean volfLinks2 = pDataStore.getInputState(-2, 5);
		final boolean volfLinks1 = pDataStore.getInputState(-1, 5);
		final boolean volfNull = pDataStore.getInputState(0, 5);
		final boolean volfRechts1 = pDataStore.getInputState(1, 5);
		final boolean volfRechts2 = pDataStore.getInputState(2, 5);

		final int betrPaFB0 = pDataStore.getRunMode(0);
		final float vSoll0 = pDataStore.getGivenSpeed(0);

		// Inputs matching no branch leave the list unchanged. This happens when input 5 is set at
		// offset 0 but not at all five offsets, or when the run mode is neither 0 nor 3 in the
		// later branches.
		if (!(volfNull) && (volfRechts1 || volfRechts2) && betrPaFB0 == 0) {
			pSolutionList.add(pDataStore.mActivity.getString(R.string.error_analysis_er12_1));
		} else if (!(volfNull) && (volfRechts1 || volfRechts2) && betrPaFB0 != 0) {
			pSolutionList.add(pDataStore.mActivity.getString(R.string.error_analysis_er12_2));
		} else if ((!volfNull && !volfRechts1 && !volfRechts2 || volfLinks2
				&& volfLinks1 && volfNull && volfRechts1 && volfRechts2)
				&& betrPaFB0 == 0) {
			pSolutionList.add(pDataStore.mActivity.getString(R.string.error_analysis_er12_3));
		} else if ((!volfNull && !volfRechts1 && !volfRechts2 || volfLinks2
				&& volfLinks1 && volfNull && volfRechts1 && volfRechts2)
				&& betrPaFB0 == 3
				&& vSoll0 == 0.0f) {
			pSolutionList.add(pDataStore.mActivity.getString(R.string.error_analysis_er12_4));

		} else if ((!volfNull && !volfRechts1 && !volfRechts2 || volfLinks2
				&& volfLinks1 && volfNull && volfRechts1 && volfRechts2)
				&& betrPaFB0 == 3
				&& vSoll0 != 0.0f) {
			pSolutionList.add(pDataStore.mActivity.getString(R.string.error_analysis_er12_5));
		}
	}
}
