package com.talnoria.expertsystem.mobile.activities.parameter.ibl6.erroranalysis.conditions.driver;

import com.talnoria.expertsystem.mobile.R;
import com.talnoria.expertsystem.mobile.activities.parameter.ibl6.erroranalysis.ErrorAnalysisDataStore;
import com.talnoria.expertsystem.mobile.activities.parameter.ibl6.erroranalysis.ICondition;

import java.util.List;

public class DF7 extends ErrorAnalysisDataStore implements ICondition{

	@Override
	public void query(ErrorAnalysisDataStore store, List<String> ls) {
		if (store.getE1(0) == 2)
			ls.add(store.mActivity
					.getString(R.string.error_analysis_df7_1));
	}

}
