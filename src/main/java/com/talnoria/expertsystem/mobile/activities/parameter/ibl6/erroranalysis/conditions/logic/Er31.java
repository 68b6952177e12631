/*
 * Fault check that performs no test: calling query neither reads the data store nor changes the
 * conclusions list, so this fault produces no diagnostic message.
 */
package com.talnoria.expertsystem.mobile.activities.parameter.ibl6.erroranalysis.conditions.logic;

import com.talnoria.expertsystem.mobile.activities.parameter.ibl6.erroranalysis.ErrorAnalysisDataStore;
import com.talnoria.expertsystem.mobile.activities.parameter.ibl6.erroranalysis.ICondition;

import java.util.List;

/**
 * 故障31，条件判断逻辑类
 */
public class Er31 implements ICondition {
	@Override
	public void query( ErrorAnalysisDataStore dataStore, List<String> conclusions ) { }
}
