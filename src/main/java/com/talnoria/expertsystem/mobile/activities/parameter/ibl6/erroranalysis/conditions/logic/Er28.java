/*
 * Fault check that combines two input states of entry 0 with the floor from getFloor(-2) to add
 * exactly one conclusion.
 */
package com.talnoria.expertsystem.mobile.activities.parameter.ibl6.erroranalysis.conditions.logic;

import com.talnoria.expertsystem.mobile.R;
import com.talnoria.expertsystem.mobile.activities.parameter.ibl6.erroranalysis.ErrorAnalysisDataStore;
import com.talnoria.expertsystem.mobile.activities.parameter.ibl6.erroranalysis.ICondition;

import java.util.List;

/**
 * 故障28，条件判断逻辑类
 */
public class Er28 implements ICondition {
	@Override
	public void query( ErrorAnalysisDataStore dataStore, List<String> conclusions ) {
		// The floor is read up front but is only consulted when both inputs are true.
		int lastFloor = dataStore.getFloor( -2 ); // 获取入仓窗口存储的目标层
		boolean pd1State = dataStore.getInputState( 0, 7 ); // 故障时第一窗口的pd1光电状态
		boolean pd2State = dataStore.getInputState( 0, 8 ); // 故障时第一窗口的pd2光电状态
		// The four branches cover every pairing of pd1State and pd2State, so er28_1, er28_2,
		// er28_5 or one of the floor-dependent pair is always added.
		if ( pd1State && !pd2State ) { // 当第一窗口PD1光电能收到缝，而PD2光电不能收到缝时
			conclusions.add( dataStore.mActivity.getString( R.string.error_analysis_er28_1 ) );
		} else if ( !pd1State && pd2State ) { // 当第一窗口PD1光电不能收到缝，而PD2光电能收到缝时
			conclusions.add( dataStore.mActivity.getString( R.string.error_analysis_er28_2 ) );
		} else if ( pd1State && pd2State ) { // 当第一窗口PD1光电能收到缝，而PD2光电能收到缝时
			// Floors 1 and 2 select er28_3; any other value, including 0 or a negative number,
			// selects er28_4.
			if ( lastFloor == 1 || lastFloor == 2 ) { // 当前进仓目标层是第1、2层
				conclusions.add( dataStore.mActivity.getString( R.string.error_analysis_er28_3 ) );
			} else {
				conclusions.add( dataStore.mActivity.getString( R.string.error_analysis_er28_4 ) );
			}
		} else if ( !pd1State && !pd2State ) { // 当第一窗口PD1光电不能收到缝，而PD2光电也不能收到缝时
			conclusions.add( dataStore.mActivity.getString( R.string.error_analysis_er28_5 ) );
		}
	}
}
