/*
 * Appends one string-resource message to ls when the passed store's getE3 value at index 0 equals
 * 55, and otherwise leaves ls untouched.
 */
package com.talnoria.expertsystem.mobile.activities.parameter.ibl6.erroranalysis.conditions.driver;

import com.talnoria.expertsystem.mobile.R;
import com.talnoria.expertsystem.mobile.activities.parameter.ibl6.erroranalysis.ErrorAnalysisDataStore;
import com.talnoria.expertsystem.mobile.activities.parameter.ibl6.erroranalysis.ICondition;

import java.util.List;

public class DF37 extends ErrorAnalysisDataStore implements ICondition {

	@Override
	public void query(ErrorAnalysisDataStore store, List<String> ls) {
		// The comparison is exact; getE3 is read fresh from the argument, not from this instance.
		if (store.getE3(0) == 55)
			ls.add(store.mActivity
					.getString(R.string.error_analysis_df37_1));
	}

}
