/*
 * Picks one of two texts for error 62 from the stored "pattern" preference, and always adds
 * exactly one.
 */
package com.talnoria.expertsystem.mobile.activities.parameter.ibl6.erroranalysis.conditions.logic;

import com.talnoria.expertsystem.mobile.R;
import com.talnoria.expertsystem.mobile.activities.parameter.ibl6.erroranalysis.ErrorAnalysisDataStore;
import com.talnoria.expertsystem.mobile.activities.parameter.ibl6.erroranalysis.ICondition;
import com.talnoria.expertsystem.mobile.common.util.PrefUtil;

import java.util.List;

public class Er62 implements ICondition {

    @Override
    public void query(ErrorAnalysisDataStore dataStore, List<String> errorList) {
        String pattern = PrefUtil.getInstance(dataStore.mActivity).get("pattern");
        // Any of the three listed patterns selects the _klb text. Any other value, including a
        // missing one read as null, falls to the plain text.
        if("KLB_JY".equals(pattern) || "KLB_YY".equals(pattern) || "KLB_LY".equals(pattern)) {
            errorList.add(dataStore.mActivity.getString(R.string.error_analysis_er62_1_klb));
        } else {
            // Every pattern other than those three ends here, so this is the default text.
            errorList.add(dataStore.mActivity.getString(R.string.error_analysis_er62_1));
        }
    }
}
