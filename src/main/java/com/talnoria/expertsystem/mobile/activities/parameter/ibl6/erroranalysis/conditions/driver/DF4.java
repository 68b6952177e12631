/*
 * Always appends exactly one message to ls: df4_1 when any getE0 to getE3 value at index -2 is
 * nonzero, otherwise one of four messages picked from getGivenNM and getFeedbackRPM at indices -1
 * and -2 and two logic flags.
 */
package com.talnoria.expertsystem.mobile.activities.parameter.ibl6.erroranalysis.conditions.driver;

import com.talnoria.expertsystem.mobile.R;
import com.talnoria.expertsystem.mobile.activities.parameter.ibl6.erroranalysis.ErrorAnalysisDataStore;
import com.talnoria.expertsystem.mobile.activities.parameter.ibl6.erroranalysis.ICondition;

import java.util.List;

public class DF4 extends ErrorAnalysisDataStore implements ICondition{

	@Override
	public void query(ErrorAnalysisDataStore store, List<String> ls) {
		int e0 = store.getE0(-2);
		int e1 = store.getE1(-2);
		int e2 = store.getE2(-2);
		int e3 = store.getE3(-2);
		float givenNm1 = store.getGivenNM(-1);
		float givenNm2 = store.getGivenNM(-2);
		float feedbackRpm1 = store.getFeedbackRPM(-1);
		float feedbackRpm2 = store.getFeedbackRPM(-2);
		// The flags only decide the message when the first test at index -1 and -2 fails; the last
		// three branches then cover every flag combination.
		boolean feed = store.getControlCommandFromLogic(0, 6);
		boolean con = store.getControlCommandFromLogic(0, 3);

		if (e0 == 0 && e1 == 0 && e2 == 0 && e3 == 0) {
			if (e0 == 0 && e1 == 0 && e2 == 0 && e3 == 0) {
				// All four bounds are strict: givenNm -200 and 190 with feedbackRpm 0.2 and -0.3
				// passes, but a feedbackRpm of exactly 0.5 fails.
				if (Math.abs(givenNm1) > 180
						&& Math.abs(givenNm2) > 180 && Math.abs(feedbackRpm1) < 0.5f
						&& Math.abs(feedbackRpm2) < 0.5f)
					ls.add(store.mActivity
							.getString(R.string.error_analysis_df4_2));
				else if (feed && !con)
					ls.add(store.mActivity
							.getString(R.string.error_analysis_df4_3));
				else if (feed && con)
					ls.add(store.mActivity
							.getString(R.string.error_analysis_df4_4));
				
				else if(!feed)
					ls.add(store.mActivity.getString(R.string.error_analysis_df4_5));
			}
		}
		else
			ls.add(store.mActivity
					.getString(R.string.error_analysis_df4_1));
	}

}
