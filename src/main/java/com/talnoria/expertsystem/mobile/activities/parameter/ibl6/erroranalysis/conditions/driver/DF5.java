/*
 * Appends at most one message to ls: df5_1 when any getE0 to getE3 value at index -2 is nonzero,
 * otherwise a message chosen from the current getE0 and getE3 codes, the sign agreement of
 * getGivenRPM and getFeedbackRPM, and the size of getGivenNM, all at index 0.
 */
package com.talnoria.expertsystem.mobile.activities.parameter.ibl6.erroranalysis.conditions.driver;

import com.talnoria.expertsystem.mobile.R;
import com.talnoria.expertsystem.mobile.activities.parameter.ibl6.erroranalysis.ErrorAnalysisDataStore;
import com.talnoria.expertsystem.mobile.activities.parameter.ibl6.erroranalysis.ICondition;

import java.util.List;

public class DF5 extends ErrorAnalysisDataStore implements ICondition {

	@Override
	public void query(ErrorAnalysisDataStore store, List<String> ls) {
		int e0 = store.getE0(-2);
		int e1 = store.getE1(-2);
		int e2 = store.getE2(-2);
		int e3 = store.getE3(-2);
		int e0_now = store.getE0(0);
		int e3_now = store.getE3(0);
		float m = store.getGivenNM(0);
		// The product m_r * c_r is at least zero when both share a sign or either is zero, so 0
		// counts as agreement.
		float m_r = store.getGivenRPM(0);
		float c_r = store.getFeedbackRPM(0);

		if (e0 == 0 && e1 == 0 && e2 == 0 && e3 == 0) {
			if (e0 == 0 && e1 == 0 && e2 == 0 && e3 == 0) {
				// Earlier branches win: 48, 47 and 49 are checked first; e.g. e3_now 45 with m_r
				// 100, c_r -50 gives -5000, skipping df5_5 and df5_8 and yielding df5_9; unmatched
				// codes add nothing.
				if (e3_now == 48)
					ls.add(store.mActivity
							.getString(R.string.error_analysis_df5_2));
				else if (e3_now == 47)
					ls.add(store.mActivity
							.getString(R.string.error_analysis_df5_3));
				else if (e3_now == 49)
					ls.add(store.mActivity
							.getString(R.string.error_analysis_df5_4));
				else if (e3_now == 45 && m_r * c_r >= 0 && Math.abs(m) < 200)
					ls.add(store.mActivity
							.getString(R.string.error_analysis_df5_5));
				else if (e0_now == 32 && m_r * c_r >= 0
						&& Math.abs(m) < 200)
					ls.add(store.mActivity
							.getString(R.string.error_analysis_df5_6));
				else if (e0_now == 64 && m_r * c_r >= 0
						&& Math.abs(m) < 200)
					ls.add(store.mActivity
							.getString(R.string.error_analysis_df5_7));

				else if ((e3_now == 45 || e0_now == 32 || e0_now == 64)
						&& m_r * c_r >= 0 && Math.abs(m) >= 200)
					ls.add(store.mActivity
							.getString(R.string.error_analysis_df5_8));
				else if ((e3_now == 45 || e0_now == 32 || e0_now == 64)
						&& m_r * c_r < 0)
					ls.add(store.mActivity
							.getString(R.string.error_analysis_df5_9));
			}
		} else
			ls.add(store.mActivity
					.getString(R.string.error_analysis_df5_1));
	}

}
