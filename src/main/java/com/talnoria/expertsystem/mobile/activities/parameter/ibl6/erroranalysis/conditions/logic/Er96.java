/*
 * Error 96 reports the same single text every time. No input, output or sequence value is read, so
 * every call behaves alike.
 */
package com.talnoria.expertsystem.mobile.activities.parameter.ibl6.erroranalysis.conditions.logic;

import com.talnoria.expertsystem.mobile.R;
import com.talnoria.expertsystem.mobile.activities.parameter.ibl6.erroranalysis.ErrorAnalysisDataStore;
import com.talnoria.expertsystem.mobile.activities.parameter.ibl6.erroranalysis.ICondition;

import java.util.List;

public class Er96 implements ICondition {

    @Override
    public void query(ErrorAnalysisDataStore dataStore, List<String> errorList) {
       // A single append to the end of the shared list, with no checks before it.
       errorList.add(dataStore.mActivity.getString(R.string.error_analysis_er96_1));
    }
}
