/*
 * Appends the er11_1 text to the solution list on every call, after requesting instant states 6
 * and 7 at offsets -2 to 2 from the data store. The text added is the same whatever the store
 * contains.
 */
package com.talnoria.expertsystem.mobile.activities.parameter.ibl6.erroranalysis.conditions.logic;

import com.talnoria.expertsystem.mobile.R;
import com.talnoria.expertsystem.mobile.activities.parameter.ibl6.erroranalysis.ErrorAnalysisDataStore;
import com.talnoria.expertsystem.mobile.activities.parameter.ibl6.erroranalysis.ICondition;

import java.util.List;

public class Er11 implements ICondition {

	@Override
	public void query(final ErrorAnalysisDataStore pDataStore, final List<String> pSolutionList) {
		// Zustände werden abgefragt, das Ergebnis aber nicht ausgewertet
		pDataStore.getInstantState(-2, 6);
		pDataStore.getInstantState(-1, 6);
		pDataStore.getInstantState(0, 6);
		pDataStore.getInstantState(1, 6);
		pDataStore.getInstantState(2, 6);
		pDataStore.getInstantState(-2, 7);
		pDataStore.getInstantState(-1, 7);
		pDataStore.getInstantState(0, 7);
		pDataStore.getInstantState(1, 7);
		pDataStore.getInstantState(2, 7);

		pSolutionList.add(pDataStore.mActivity.getString(R.string.error_analysis_er11_1));
	}

}
