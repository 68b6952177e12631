/*
 * Satisfies ICondition for the er15 case: query reads nothing from the data store and leaves the
 * solution list unchanged on every call.
 */
package com.talnoria.expertsystem.mobile.activities.parameter.ibl6.erroranalysis.conditions.logic;

import com.talnoria.expertsystem.mobile.activities.parameter.ibl6.erroranalysis.ErrorAnalysisDataStore;
import com.talnoria.expertsystem.mobile.activities.parameter.ibl6.erroranalysis.ICondition;

import java.util.List;

public class Er15 implements ICondition {

	@Override
	public void query(final ErrorAnalysisDataStore pDataStore, final List<String> pSolutionList) {

	}

}
