/*
 * Appends at most one message to ls: df8_1 when any getE0 to getE3 value at index -2 is nonzero,
 * otherwise a message chosen by comparing getGivenRPM with getFeedbackRPM at indices 0, -1 and -2,
 * plus the size of getGivenNM at index 0. Branch order matters, since the closeness test is
 * checked before any sign test.
 */
package com.talnoria.expertsystem.mobile.activities.parameter.ibl6.erroranalysis.conditions.driver;

import com.talnoria.expertsystem.mobile.R;
import com.talnoria.expertsystem.mobile.activities.parameter.ibl6.erroranalysis.ErrorAnalysisDataStore;
import com.talnoria.expertsystem.mobile.activities.parameter.ibl6.erroranalysis.ICondition;

import java.util.List;

public class DF8 extends ErrorAnalysisDataStore implements ICondition {

	@Override
	public void query(ErrorAnalysisDataStore store, List<String> ls) {
		int e0 = store.getE0(-2);
		int e1 = store.getE1(-2);
		int e2 = store.getE2(-2);
		int e3 = store.getE3(-2);
		// Only index 0 of getGivenNM is used, while both RPM series use three indices.
		float givenNm0 = store.getGivenNM(0);
		float givenRpm0 = store.getGivenRPM(0);
		float givenRpm1 = store.getGivenRPM(-1);
		float givenRpm2 = store.getGivenRPM(-2);

		float feedbackRpm0 = store.getFeedbackRPM(0);
		float feedbackRpm1 = store.getFeedbackRPM(-1);
		float feedbackRpm2 = store.getFeedbackRPM(-2);
		store.getVoltageOutput(0);

		if (e0 == 0 && e1 == 0 && e2 == 0 && e3 == 0) {
			if (e0 == 0 && e1 == 0 && e2 == 0 && e3 == 0) {
				// Signs are ignored here: given 1000 and feedback -980 differ by 20 in magnitude,
				// under the 50 limit, so this branch fires. A given of 0 never passes, because 0 <
				// 0 is false.
				if ((Math.abs(Math.abs(givenRpm0) - Math.abs(feedbackRpm0)) < Math
						.abs(givenRpm0) * 0.05f)
						|| (Math.abs(Math.abs(givenRpm1) - Math.abs(feedbackRpm1)) < Math
								.abs(givenRpm1) * 0.05f)
						|| (Math.abs(Math.abs(givenRpm2) - Math.abs(feedbackRpm2)) < Math
								.abs(givenRpm2) * 0.05f)) {
					// When a sign mismatch meets an absolute getGivenNM below 180, none of the
					// later branches match and nothing is added.
					ls.add(store.mActivity
							.getString(R.string.error_analysis_df8_2));
				}
				else if ((givenRpm0 * feedbackRpm0 < 0 || givenRpm1 * feedbackRpm1 < 0 || givenRpm2 * feedbackRpm2 < 0)
						&& (Math.abs(givenNm0) >= 180))
					ls.add(store.mActivity
							.getString(R.string.error_analysis_df8_3));
				else if (givenRpm0 * feedbackRpm0 >= 0 && givenRpm1 * feedbackRpm1 >= 0 && givenRpm2 * feedbackRpm2 >= 0
						&& Math.abs(givenNm0) < 180)
					ls.add(store.mActivity
							.getString(R.string.error_analysis_df8_4));
				else if (givenRpm0 * feedbackRpm0 >= 0 && givenRpm1 * feedbackRpm1 >= 0 && givenRpm2 * feedbackRpm2 >= 0
						&& Math.abs(givenNm0) >= 180)
					ls.add(store.mActivity
							.getString(R.string.error_analysis_df8_5));
			}
		} else
			ls.add(store.mActivity
					.getString(R.string.error_analysis_df8_1));
	}

}
