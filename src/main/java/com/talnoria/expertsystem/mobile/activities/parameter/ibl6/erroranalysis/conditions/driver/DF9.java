/*
 * Appends at most one message to ls from the passed store's getE2 and getE3 values at index 0, and
 * nothing when neither matches.
 */
package com.talnoria.expertsystem.mobile.activities.parameter.ibl6.erroranalysis.conditions.driver;

import com.talnoria.expertsystem.mobile.R;
import com.talnoria.expertsystem.mobile.activities.parameter.ibl6.erroranalysis.ErrorAnalysisDataStore;
import com.talnoria.expertsystem.mobile.activities.parameter.ibl6.erroranalysis.ICondition;

import java.util.List;

public class DF9 extends ErrorAnalysisDataStore implements ICondition {

	@Override
	public void query(ErrorAnalysisDataStore store, List<String> ls) {
		int e2 = store.getE2(0);
		int e3 = store.getE3(0);
		// getE2 is checked first, so when getE2 is 16 and getE3 is 35, only df9_1 is added.
		if (e2 == 16)
			ls.add(store.mActivity
					.getString(R.string.error_analysis_df9_1));
		else if (e3 == 35)
			ls.add(store.mActivity
					.getString(R.string.error_analysis_df9_2));
	}

}
