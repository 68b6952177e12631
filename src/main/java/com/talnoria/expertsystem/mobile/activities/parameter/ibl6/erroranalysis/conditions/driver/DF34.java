/*
 * Appends one string-resource message to ls when the passed store's getE2 value at index 0 equals
 * 2, and otherwise leaves ls untouched.
 */
package com.talnoria.expertsystem.mobile.activities.parameter.ibl6.erroranalysis.conditions.driver;

import com.talnoria.expertsystem.mobile.R;
import com.talnoria.expertsystem.mobile.activities.parameter.ibl6.erroranalysis.ErrorAnalysisDataStore;
import com.talnoria.expertsystem.mobile.activities.parameter.ibl6.erroranalysis.ICondition;

import java.util.List;

public class DF34 extends ErrorAnalysisDataStore implements ICondition{

	@Override
	public void query(ErrorAnalysisDataStore store, List<String> ls) {
		// The comparison is exact; getE2 is read fresh from the argument, not from this instance.
		if (store.getE2(0) == 2)
			ls.add(store.mActivity
					.getString(R.string.error_analysis_df34_1));
	}

}
