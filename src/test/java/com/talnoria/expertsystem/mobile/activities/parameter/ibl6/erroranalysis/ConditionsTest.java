/*
 * Runs single fault-analysis conditions on an ErrorAnalysisDataStore whose mData table the tests
 * fill by hand, and compares the message list each query fills with string resources. logic() and
 * drive() turn a record offset (-2..2) and a byte offset into an index, with logic records
 * starting at 0 and drive records at 0xA0. logic() ORs bits in, while drive() overwrites the byte.
 * Each test adds bits step by step and checks how the verdict changes.
 */
package com.talnoria.expertsystem.mobile.activities.parameter.ibl6.erroranalysis;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.talnoria.expertsystem.mobile.R;
import com.talnoria.expertsystem.mobile.activities.parameter.ibl6.erroranalysis.conditions.driver.DF1;
import com.talnoria.expertsystem.mobile.activities.parameter.ibl6.erroranalysis.conditions.driver.DF3;
import com.talnoria.expertsystem.mobile.activities.parameter.ibl6.erroranalysis.conditions.logic.Er2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Fault analysis conditions on the 320-byte data tables: five 32-byte logic records (offsets -2..2
 * around the fault), then five drive records.
 */
@RunWith(RobolectricTestRunner.class)
public class ConditionsTest {

	/**
	 * A bare Activity is enough to resolve the strings the conditions emit.
	 */
	private final Activity activity = Robolectric.setupActivity(Activity.class);
	private final ErrorAnalysisDataStore store = new ErrorAnalysisDataStore(null, 0, activity);

	/**
	 * Each call gets a new list, so messages from earlier queries don't carry over.
	 */
	private List<String> run(ICondition condition) {
		List<String> found = new ArrayList<>();
		condition.query(store, found);
		return found;
	}

	private void logic(int record, int offset, int value) {
		// Record -2 starts at byte 0 and record 2 at 128; for example, logic(0, 7, 4) ORs into
		// byte 64 + 7 = 71.
		store.mData[32 * (record + 2) + offset] |= (byte) value;
	}

	private void drive(int record, int offset, int value) {
		// 0xA0 = 160 skips the five 32-byte logic records; drive(-1, 14, …) writes byte 160 + 32 +
		// 14 = 206.
		store.mData[0xA0 + 32 * (record + 2) + offset] = (byte) value;
	}

	@Test
	public void er2DoorLockNeedsBothLockInputsThroughTheFaultAndNamesTheShaftFloor() {
		logic(0, 7, 4); // floor 4
		assertEquals(Arrays.asList(activity.getString(R.string.error_analysis_er2_1),
				activity.getString(R.string.error_analysis_er2_7)), run(new Er2()));
		// Records 0, 1 and 2 are the fault record and the two after it.
		for (int record = 0; record <= 2; record++) {
			logic(record, 1, 0x60); // inputs 13 and 14
			logic(record, 3, 0x60); // inputs 29 and 30
		}
		logic(-2, 1, 0x02); // input 9 before the fault
		assertEquals(Arrays.asList(activity.getString(R.string.error_analysis_er2_2),
				activity.getString(R.string.error_analysis_er2_6, 4)), run(new Er2()));
		// An assignment rather than an OR, so the 0x60 in record 2 byte 3 drops to 0x20.
		store.mData[32 * 4 + 3] = 0x20; // input 30 lost two records after the fault
		assertEquals(activity.getString(R.string.error_analysis_er2_3), run(new Er2()).get(0));
	}

	@Test
	public void df1TellsWhetherTheDriveHadTheRunCommand() {
		// With all drive bytes zero, the verdict is df1_2.
		assertEquals(Arrays.asList(activity.getString(R.string.error_analysis_df1_2)), run(new DF1()));
		drive(0, 29, 0x40); // control command bit 6 from the logic side
		assertEquals(Arrays.asList(activity.getString(R.string.error_analysis_df1_1)), run(new DF1()));
	}

	@Test
	public void df3SplitsOverloadFromOtherCausesByTheGivenTorque() {
		// Bytes 14 and 15 form the torque, low byte first.
		drive(-1, 14, 0x20); // given torque 0x4E20 / 100 = 200
		drive(-1, 15, 0x4E);
		assertEquals(Arrays.asList(activity.getString(R.string.error_analysis_df3_3)), run(new DF3()));
		drive(-1, 15, 0x27); // 0x2720 / 100 = 100.16
		assertEquals(Arrays.asList(activity.getString(R.string.error_analysis_df3_4)), run(new DF3()));
		// Record -2 lies before the fault; this bit replaces the torque-based verdict with df3_1.
		drive(-2, 25, 0x01); // a fault bit already set before
		assertEquals(Arrays.asList(activity.getString(R.string.error_analysis_df3_1)), run(new DF3()));
	}
}
