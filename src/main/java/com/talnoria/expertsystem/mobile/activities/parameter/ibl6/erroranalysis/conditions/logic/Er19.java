/*
 * Appends exactly one er19 text, chosen by two flags: whether input 7 is set at any offset from -2
 * to 2, and whether input 8 is. The four branches cover all four combinations, so one always
 * matches. Neither set gives er19_1, only input 8 gives er19_2, only input 7 gives er19_3, and
 * both give er19_4.
 */
package com.talnoria.expertsystem.mobile.activities.parameter.ibl6.erroranalysis.conditions.logic;

import com.talnoria.expertsystem.mobile.R;
import com.talnoria.expertsystem.mobile.activities.parameter.ibl6.erroranalysis.ErrorAnalysisDataStore;
import com.talnoria.expertsystem.mobile.activities.parameter.ibl6.erroranalysis.ICondition;

import java.util.List;

public class Er19 implements ICondition {

	@Override
	public void query(final ErrorAnalysisDataStore pDataStore, final List<String> pSolutionList) {
		// Each group of five is reduced to a single any-set test below, so which offset is set
		// does not change the result.
		final boolean volfLinks2 = pDataStore.getInputState(-2, 7);
		final boolean volfLinks1 = pDataStore.getInputState(-1, 7);
		final boolean volfNull = pDataStore.getInputState(0, 7);
		final boolean volfRechts1 = pDataStore.getInputState(1, 7);
		final boolean volfRechts2 = pDataStore.getInputState(2, 7);

		final boolean vsLinks2 = pDataStore.getInputState(-2, 8);
		final boolean vsLinks1 = pDataStore.getInputState(-1, 8);
		final boolean vsNull = pDataStore.getInputState(0, 8);
		final boolean vsRechts1 = pDataStore.getInputState(1, 8);
		final boolean vsRechts2 = pDataStore.getInputState(2, 8);

		// Example: input 7 clear everywhere and input 8 set only at offset -1 fails this test and
		// matches the next, giving er19_2.
		if (!(volfLinks2 || volfLinks1 || volfNull || volfRechts1 || volfRechts2)
				&& !(vsLinks2 || vsLinks1 || vsNull || vsRechts1 || vsRechts2)) {
			pSolutionList.add(pDataStore.mActivity.getString(R.string.error_analysis_er19_1));
		} else if (!(volfLinks2 || volfLinks1 || volfNull || volfRechts1 || volfRechts2)
				&& (vsLinks2 || vsLinks1 || vsNull || vsRechts1 || vsRechts2)) {
			pSolutionList.add(pDataStore.mActivity.getString(R.string.error_analysis_er19_2));
		} else if ((volfLinks2 || volfLinks1 || volfNull || volfRechts1 || volfRechts2)
				&& !(vsLinks2 || vsLinks1 || vsNull || vsRechts1 || vsRechts2)) {
			pSolutionList.add(pDataStore.mActivity.getString(R.string.error_analysis_er19_3));
		} else if ((volfLinks2 || volfLinks1 || volfNull || volfRechts1 || volfRechts2)
				&& (vsLinks2 || vsLinks1 || vsNull || vsRechts1 || vsRechts2)) {
			pSolutionList.add(pDataStore.mActivity.getString(R.string.error_analysis_er19_4));
		}
	}
}
