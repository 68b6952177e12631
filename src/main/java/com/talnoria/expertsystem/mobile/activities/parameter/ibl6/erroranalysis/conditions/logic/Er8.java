/*
 * A condition whose query leaves the error list unchanged and reads nothing from the data store.
 */
package com.talnoria.expertsystem.mobile.activities.parameter.ibl6.erroranalysis.conditions.logic;

import com.talnoria.expertsystem.mobile.activities.parameter.ibl6.erroranalysis.ErrorAnalysisDataStore;
import com.talnoria.expertsystem.mobile.activities.parameter.ibl6.erroranalysis.ICondition;

import java.util.List;

public class Er8 implements ICondition {

    @Override
    public void query(ErrorAnalysisDataStore dataStore, List<String> errorList) {
    }
}
