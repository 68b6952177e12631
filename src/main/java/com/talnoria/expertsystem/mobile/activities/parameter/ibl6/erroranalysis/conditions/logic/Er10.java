/*
 * Picks one er10 text and appends it to the solution list, after reading every value from the data
 * store before any branch runs. If any of inputs 13 and 29 is set at offset 1 or 2, the result is
 * er10_1. Otherwise two grouped conditions over inputs, instant states and the speed at offset 0
 * are tested in turn to choose a family of texts. Within that family, the error code stored for
 * offset -2 picks the text, so exactly one text is appended per call.
 */
package com.talnoria.expertsystem.mobile.activities.parameter.ibl6.erroranalysis.conditions.logic;

import com.talnoria.expertsystem.mobile.R;
import com.talnoria.expertsystem.mobile.activities.parameter.ibl6.erroranalysis.ErrorAnalysisDataStore;
import com.talnoria.expertsystem.mobile.activities.parameter.ibl6.erroranalysis.ICondition;

import java.util.List;

public class Er10 implements ICondition {
	@Override
	public void query(final ErrorAnalysisDataStore pDataStore, final List<String> pSolutionList) {

		// Inputs 13 and 29 at offsets 1 and 2. All four must be clear to reach the detailed
		// analysis; otherwise er10_1 is the only result.
		final boolean vS = pDataStore.getInputState(1, 13);
		final boolean vA = pDataStore.getInputState(2, 13);
		final boolean hS = pDataStore.getInputState(1, 29);
		final boolean hA = pDataStore.getInputState(2, 29);

		final boolean vsLinks2 = pDataStore.getInputState(-2, 7);
		final boolean vsLinks1 = pDataStore.getInputState(-1, 7);
		final boolean hsLinks2 = pDataStore.getInputState(-2, 9);
		final boolean hsLinks1 = pDataStore.getInputState(-1, 9);
		final boolean volfLinks2 = pDataStore.getInputState(-2, 10);
		final boolean volfLinks1 = pDataStore.getInputState(-1, 10);
		final boolean vsNull = pDataStore.getInputState(0, 7);
		final boolean hsNull = pDataStore.getInputState(0, 9);
		final boolean volfNull = pDataStore.getInputState(0, 10);
		final boolean vsRechts1 = pDataStore.getInputState(1, 7);
		final boolean vsRechts2 = pDataStore.getInputState(2, 7);
		final boolean in8Links2 = pDataStore.getInputState(-2, 8);
		final boolean in8Links1 = pDataStore.getInputState(-1, 8);
		final boolean in8Null = pDataStore.getInputState(0, 8);
		final boolean in8Rechts1 = pDataStore.getInputState(1, 8);
		final boolean in8Rechts2 = pDataStore.getInputState(2, 8);
		final boolean hsRechts1 = pDataStore.getInputState(1, 9);
		final boolean hsRechts2 = pDataStore.getInputState(2, 9);
		final boolean volfRechts1 = pDataStore.getInputState(1, 10);
		final boolean volfRechts2 = pDataStore.getInputState(2, 10);
		// Error code for offset -2. The values 2, 12, 13 and 0 get their own texts in some
		// branches, and any other nonzero value falls to a shared text.
		final int fehlerWelleLinks2 = pDataStore.getPreviousErrorCode(-2);

		// Instant state 6 is paired with input 7, and instant state 7 with input 8, in the two
		// grouped conditions below.
		final boolean slrlVsLinks2 = pDataStore.getInstantState(-2, 6);
		final boolean slrlVsLinks1 = pDataStore.getInstantState(-1, 6);
		final boolean slrlVsNull = pDataStore.getInstantState(0, 6);
		final boolean slrlVsRechts1 = pDataStore.getInstantState(1, 6);
		final boolean slrlVsRechts2 = pDataStore.getInstantState(2, 6);
		final boolean slrlHsLinks2 = pDataStore.getInstantState(-2, 7);
		final boolean slrlHsLinks1 = pDataStore.getInstantState(-1, 7);
		final boolean slrlHsNull = pDataStore.getInstantState(0, 7);
		final boolean slrlHsRechts1 = pDataStore.getInstantState(1, 7);
		final boolean slrlHsRechts2 = pDataStore.getInstantState(2, 7);

		final boolean seitT = pDataStore.getErrorState(0, 3, 5);
		final boolean slrlSoll = pDataStore.getInstantState(0, 5);

		// This speed is compared exactly against 0.0f below, so any nonzero speed, however small,
		// fails those tests.
		final float vSoll0 = pDataStore.getGivenSpeed(0);

		// Eingänge 5 und 6 werden invertiert ausgewertet
		final boolean hSLinks2Soll = !pDataStore.getInputState(-2, 5);
		final boolean hSLinks1Soll = !pDataStore.getInputState(-1, 5);
		final boolean hSNullSoll = !pDataStore.getInputState(0, 5);
		final boolean hSRechts1Soll = !pDataStore.getInputState(1, 5);
		final boolean hSRechts2Soll = !pDataStore.getInputState(2, 5);
		final boolean hALinks2Soll = !pDataStore.getInputState(-2, 6);
		final boolean hALinks1Soll = !pDataStore.getInputState(-1, 6);
		final boolean hANullSoll = !pDataStore.getInputState(0, 6);
		final boolean hARechts1Soll = !pDataStore.getInputState(1, 6);
		final boolean hARechts2Soll = !pDataStore.getInputState(2, 6);

		if (!vS && !vA && !hS && !hA) {
			if (!vS && !vA || !hS && !hA) {
				// First group, where && binds tighter than ||: (instant 6 and input 7 clear at all
				// five offsets, or speed zero with input 10 clear everywhere or input 9 set
				// anywhere) and (input 5 set at all offsets or input 6 clear at any offset, given
				// the inversion above).
				if ((!slrlVsLinks2 && !slrlVsLinks1 && !slrlVsNull && !slrlVsRechts1 && !slrlVsRechts2
						&& !vsLinks2 && !vsLinks1 && !vsNull && !vsRechts1 && !vsRechts2
						|| vSoll0 == 0.0f && (!volfLinks2 && !volfLinks1 && !volfNull && !volfRechts1 && !volfRechts2
						|| hsLinks2 || hsLinks1 || hsNull || hsRechts1 || hsRechts2))
						&& (!hSLinks2Soll && !hSLinks1Soll && !hSNullSoll && !hSRechts1Soll && !hSRechts2Soll
						|| hALinks2Soll || hALinks1Soll || hANullSoll || hARechts1Soll || hARechts2Soll)) {
					// Second group mirrors the first: instant 7 and input 8 take the place of
					// instant 6 and input 7, inputs 9 and 10 swap roles, and so do inputs 5 and 6.
					if ((!slrlHsLinks2 && !slrlHsLinks1 && !slrlHsNull && !slrlHsRechts1 && !slrlHsRechts2
							&& !in8Links2 && !in8Links1 && !in8Null && !in8Rechts1 && !in8Rechts2
							|| vSoll0 == 0.0f && (!hsLinks2 && !hsLinks1 && !hsNull && !hsRechts1 && !hsRechts2
							|| volfLinks2 || volfLinks1 || volfNull || volfRechts1 || volfRechts2))
							&& (!hALinks2Soll && !hALinks1Soll && !hANullSoll && !hARechts1Soll && !hARechts2Soll
							|| hSLinks2Soll || hSLinks1Soll || hSNullSoll || hSRechts1Soll || hSRechts2Soll)) {
						if (fehlerWelleLinks2 == 2) {
							pSolutionList.add(pDataStore.mActivity.getString(R.string.error_analysis_er10_8));
						} else if (fehlerWelleLinks2 != 0 && fehlerWelleLinks2 != 2) {
							pSolutionList.add(pDataStore.mActivity.getString(R.string.error_analysis_er10_9));
						} else if (fehlerWelleLinks2 == 0) {
							// Reached only with error code 0; the error state and instant state 5
							// at offset 0 then choose er10_10, er10_11 or er10_14.
							if (seitT && slrlSoll) {
								pSolutionList.add(pDataStore.mActivity.getString(R.string.error_analysis_er10_10));
							} else if (seitT && !slrlSoll) {
								pSolutionList.add(pDataStore.mActivity.getString(R.string.error_analysis_er10_11));
							} else if (!seitT) {
								pSolutionList.add(pDataStore.mActivity.getString(R.string.error_analysis_er10_14));
							}
						}
					} else if (fehlerWelleLinks2 == 2) {
						// Second group failed. Code 13 is singled out here, so code 12 falls
						// through to er10_7, whereas on the first group's failure path code 12
						// gives er10_3.
						pSolutionList.add(pDataStore.mActivity.getString(R.string.error_analysis_er10_5));
					} else if (fehlerWelleLinks2 == 13) {
						pSolutionList.add(pDataStore.mActivity.getString(R.string.error_analysis_er10_6));
					} else if (fehlerWelleLinks2 != 0 && fehlerWelleLinks2 != 2
							&& fehlerWelleLinks2 != 13) {
						pSolutionList.add(pDataStore.mActivity.getString(R.string.error_analysis_er10_7));
					} else if (fehlerWelleLinks2 == 0) {
						pSolutionList.add(pDataStore.mActivity.getString(R.string.error_analysis_er10_13));
					}
				} else if (fehlerWelleLinks2 == 2) {
					// First group failed, so the second group is never evaluated and the error
					// code alone picks er10_2, er10_3, er10_4 or er10_12.
					pSolutionList.add(pDataStore.mActivity.getString(R.string.error_analysis_er10_2));
				} else if (fehlerWelleLinks2 == 12) {
					pSolutionList.add(pDataStore.mActivity.getString(R.string.error_analysis_er10_3));
				} else if (fehlerWelleLinks2 != 0 && fehlerWelleLinks2 != 2 && fehlerWelleLinks2 != 12) {
					pSolutionList.add(pDataStore.mActivity.getString(R.string.error_analysis_er10_4));
				} else if (fehlerWelleLinks2 == 0) {
					pSolutionList.add(pDataStore.mActivity.getString(R.string.error_analysis_er10_12));
				}
			}
		} else {
			pSolutionList.add(pDataStore.mActivity.getString(R.string.error_analysis_er10_1));
		}
	}

}
