/*
 * Appends at most one string-resource message to ls, chosen by the getE3 value at index 0 of the
 * passed store; the inherited state of this instance is never read.
 */
package com.talnoria.expertsystem.mobile.activities.parameter.ibl6.erroranalysis.conditions.driver;

import com.talnoria.expertsystem.mobile.R;
import com.talnoria.expertsystem.mobile.activities.parameter.ibl6.erroranalysis.ErrorAnalysisDataStore;
import com.talnoria.expertsystem.mobile.activities.parameter.ibl6.erroranalysis.ICondition;

import java.util.List;

public class DF32 extends ErrorAnalysisDataStore implements ICondition {

	@Override
	public void query(final ErrorAnalysisDataStore store, final List<String> ls) {
		// Only 21 and 43 match; any other value leaves the list unchanged.
		if (store.getE3(0) == 21)
			ls.add(store.mActivity
					.getString(R.string.error_analysis_df32_1));
		else if (store.getE3(0) == 43)
			ls.add(store.mActivity
					.getString(R.string.error_analysis_df32_2));
	}

}
