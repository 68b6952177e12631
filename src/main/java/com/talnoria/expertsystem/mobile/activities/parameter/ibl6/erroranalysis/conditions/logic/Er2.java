/*
 * Appends exactly two er2 texts per call, from two independent checks. The first looks at inputs
 * 13 and 29 at offsets 0, 1 and 2: unless all six are set it gives er2_1, and when they are,
 * inputs 14 and 30 at the same offsets choose er2_2 to er2_5. The second gives er2_6, filled in
 * with the floor at offset 0, if input 9 or 10 is set at any offset from -2 to 2, and gives er2_7
 * otherwise.
 */
package com.talnoria.expertsystem.mobile.activities.parameter.ibl6.erroranalysis.conditions.logic;

import com.talnoria.expertsystem.mobile.R;
import com.talnoria.expertsystem.mobile.activities.parameter.ibl6.erroranalysis.ErrorAnalysisDataStore;
import com.talnoria.expertsystem.mobile.activities.parameter.ibl6.erroranalysis.ICondition;

import java.util.List;

public class Er2 implements ICondition {

	@Override
	public void query(final ErrorAnalysisDataStore pDataStore, final List<String> pSolutionList) {

		// Used only as the format argument for the er2_6 text.
		final int fb0floor = pDataStore.getFloor(0);

		final boolean hsLinks2 = pDataStore.getInputState(-2, 9);
		final boolean hsLinks1 = pDataStore.getInputState(-1, 9);
		final boolean hsNull = pDataStore.getInputState(0, 9);
		final boolean hsRechts1 = pDataStore.getInputState(1, 9);
		final boolean hsRechts2 = pDataStore.getInputState(2, 9);

		final boolean vsLinks2 = pDataStore.getInputState(-2, 10);
		final boolean vsLinks1 = pDataStore.getInputState(-1, 10);
		final boolean vsNull = pDataStore.getInputState(0, 10);
		final boolean vsRechts1 = pDataStore.getInputState(1, 10);
		final boolean vsRechts2 = pDataStore.getInputState(2, 10);

		final boolean buIsNull = pDataStore.getInputState(0, 13);
		final boolean buIsRechts1 = pDataStore.getInputState(1, 13);
		final boolean buIsRechts2 = pDataStore.getInputState(2, 13);
		final boolean vorIsNull = pDataStore.getInputState(0, 14);
		final boolean vorIsRechts1 = pDataStore.getInputState(1, 14);
		final boolean vorIsRechts2 = pDataStore.getInputState(2, 14);
		final boolean rueckIsNull = pDataStore.getInputState(0, 30);
		final boolean rueckIsRechts1 = pDataStore.getInputState(1, 30);
		final boolean rueckIsRechts2 = pDataStore.getInputState(2, 30);
		final boolean bbIsNull = pDataStore.getInputState(0, 29);
		final boolean bbIsRechts1 = pDataStore.getInputState(1, 29);
		final boolean bbIsRechts2 = pDataStore.getInputState(2, 29);

		// Both triples must be fully set; a single clear input at any of the three offsets leads
		// to er2_1.
		if ((buIsNull && buIsRechts1 && buIsRechts2)
				&& (bbIsNull && bbIsRechts1 && bbIsRechts2)) {
			if ((buIsNull && buIsRechts1 && buIsRechts2)
					&& (bbIsNull && bbIsRechts1 && bbIsRechts2)) {
				// Example: input 14 set at offsets 0, 1 and 2 with input 30 clear at offset 2
				// gives er2_3. A full triple counts as set, and anything less counts as not set.
				if ((vorIsNull && vorIsRechts1 && vorIsRechts2)
						&& (rueckIsNull && rueckIsRechts1 && rueckIsRechts2)) {
					pSolutionList.add(pDataStore.mActivity.getString(R.string.error_analysis_er2_2));
				} else if ((vorIsNull && vorIsRechts1 && vorIsRechts2)
						&& (!(rueckIsNull && rueckIsRechts1 && rueckIsRechts2))) {
					pSolutionList.add(pDataStore.mActivity.getString(R.string.error_analysis_er2_3));
				} else if (!(vorIsNull && vorIsRechts1 && vorIsRechts2)
						&& (rueckIsNull && rueckIsRechts1 && rueckIsRechts2)) {
					pSolutionList.add(pDataStore.mActivity.getString(R.string.error_analysis_er2_4));
				} else if (!(vorIsNull && vorIsRechts1 && vorIsRechts2)
						&& !(rueckIsNull && rueckIsRechts1 && rueckIsRechts2)) {
					pSolutionList.add(pDataStore.mActivity.getString(R.string.error_analysis_er2_5));
				}
			}
		} else {
			pSolutionList.add(pDataStore.mActivity
					.getString(R.string.error_analysis_er2_1));
		}

		// This check runs after the first whatever that one chose, so er2_6 or er2_7 always
		// follows the first text in the list.
		if (hsLinks2 || hsLinks1 || hsNull || hsRechts1 || hsRechts2
				|| vsLinks2 || vsLinks1 || vsNull || vsRechts1 || vsRechts2) {
			// String.format fills the er2_6 resource text with the floor number, using the default
			// locale.
			pSolutionList.add(String.format(pDataStore.mActivity.getString(R.string.error_analysis_er2_6),
					fb0floor));
		} else if (!(hsLinks2 || hsLinks1 || hsNull
				|| hsRechts1 || hsRechts2 || vsLinks2 || vsLinks1 || vsNull
				|| vsRechts1 || vsRechts2)
				&& !(hsLinks2 || hsLinks1 || hsNull
						|| hsRechts1 || hsRechts2 || vsLinks2 || vsLinks1
						|| vsNull || vsRechts1 || vsRechts2)) {
			pSolutionList.add(pDataStore.mActivity.getString(R.string.error_analysis_er2_7));
		}
	}

}
