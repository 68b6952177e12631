/*
 * Always appends er20_1, then appends er20_2 as a second entry when input 7 or 8 is set at offset
 * -2 or -1, so the order of the two entries is fixed.
 */
package com.talnoria.expertsystem.mobile.activities.parameter.ibl6.erroranalysis.conditions.logic;

import com.talnoria.expertsystem.mobile.R;
import com.talnoria.expertsystem.mobile.activities.parameter.ibl6.erroranalysis.ErrorAnalysisDataStore;
import com.talnoria.expertsystem.mobile.activities.parameter.ibl6.erroranalysis.ICondition;

import java.util.List;

public class Er20 implements ICondition {

	@Override
	public void query(final ErrorAnalysisDataStore pDataStore, final List<String> pSolutionList) {

		final boolean vsLinks2 = pDataStore.getInputState(-2, 7);
		final boolean vsLinks1 = pDataStore.getInputState(-1, 7);
		final boolean hsLinks2 = pDataStore.getInputState(-2, 8);
		final boolean hsLinks1 = pDataStore.getInputState(-1, 8);
		// Added before the input check, so er20_1 is present even when er20_2 is not.
		pSolutionList.add(pDataStore.mActivity.getString(R.string.error_analysis_er20_1));
		if ((vsLinks2 || vsLinks1 || hsLinks2 || hsLinks1)) {
			pSolutionList.add(pDataStore.mActivity.getString(R.string.error_analysis_er20_2));
		}

	}

}
