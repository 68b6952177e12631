/*
 * Plain JUnit tests that fill the public sample lists of three analysis classes by hand, then
 * check the verdict that analysis() or isGoOn() returns. Each class is built with null. The
 * full-course and slip tests also read static fields after the call, so they depend on the call
 * having set them. The slip test presets SlipActivity statics and checks what isGoOn leaves in
 * them.
 */
package com.talnoria.expertsystem.mobile.activities.parameter.ibl6.intelligent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.talnoria.expertsystem.mobile.activities.parameter.ibl6.intelligent.driverparams.SlipActivity;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;

/** The verdicts the tuning screens compute from their recorded runs. */
public class AlgorithmerTest {

	@Test
	public void startPiClassifiesJitterAndCurrentSurge() {
		com.talnoria.expertsystem.mobile.activities.parameter.ibl6.intelligent.startpi.Algorithmer a =
				new com.talnoria.expertsystem.mobile.activities.parameter.ibl6.intelligent.startpi.Algorithmer(null);
		// According to the figures noted below, these runs add 1, 1 and 0 to the jitter: (1 + 1 +
		// 0) / 3 ≈ 0.67.
		a.encCntRList1.addAll(Arrays.asList(100, 101, 99));
		a.encCntRList2.addAll(Arrays.asList(100, 101));
		a.encCntRList3.addAll(Arrays.asList(100, 100));
		// Forty equal current samples per run give a surge of 1.0.
		a.iqRefList1.addAll(Collections.nCopies(40, 50));
		a.iqRefList2.addAll(Collections.nCopies(40, 50));
		a.iqRefList3.addAll(Collections.nCopies(40, 50));
		assertEquals(2, a.analysis()); // jitter 0.67, surge 1.0: keep the current value
		a.iqRefList1.set(39, 150);
		a.iqRefList2.set(39, 150);
		a.iqRefList3.set(39, 150);
		assertEquals(-1, a.analysis()); // surge 3.0 from the last sample, outside the mean window
		a.encCntRList3.add(110);
		assertEquals(3, a.analysis()); // jitter (1 + 1 + 10) / 3 = 4 as well: defaults
	}

	@Test
	public void startPiAnalysesRunsShorterThanTheMeanWindow() {
		com.talnoria.expertsystem.mobile.activities.parameter.ibl6.intelligent.startpi.Algorithmer a =
				new com.talnoria.expertsystem.mobile.activities.parameter.ibl6.intelligent.startpi.Algorithmer(null);
		a.encCntRList1.addAll(Arrays.asList(100, 101));
		a.encCntRList2.addAll(Arrays.asList(100, 101));
		a.encCntRList3.addAll(Arrays.asList(100, 100));
		// Ten samples, fewer than forty, show that a short run still gets a verdict.
		a.iqRefList1.addAll(Collections.nCopies(10, 50));
		a.iqRefList2.addAll(Collections.nCopies(10, 50));
		a.iqRefList3.addAll(Collections.nCopies(10, 50));
		assertEquals(2, a.analysis()); // 10 samples: the window is the first 9
	}

	@Test
	public void fullCoursePiScoresSpeedErrorAndCurrentSteps() {
		com.talnoria.expertsystem.mobile.activities.parameter.ibl6.intelligent.fullcoursepi.Algorithmer a =
				new com.talnoria.expertsystem.mobile.activities.parameter.ibl6.intelligent.fullcoursepi.Algorithmer(null);
		// Four parallel samples of speed reference, speed feedback and current reference.
		a.spdRefList.addAll(Arrays.asList(0, 6000, 8000, 10000));
		a.spdFbList.addAll(Arrays.asList(0, 5000, 7000, 10000));
		a.iqRefList.addAll(Arrays.asList(0, 100, 200, 300));
		// P 3000 with curve value 40 gives 0, meaning go on, and sets the statics x and y checked
		// next.
		assertEquals(0, a.isGoOn(3000, 40));
		assertEquals(1000f, fullX(), 0f);
		assertEquals(100f, fullY(), 0f);
		assertEquals(2, a.isGoOn(3500, 34)); // steps of 100 with P at 3500 and a low curve
		// Raising the curve value from 34 to 35 turns verdict 2 into 3 at the same P.
		assertEquals(3, a.isGoOn(3500, 35));
		// 65535 read as signed 16-bit is -1, and 4294967294 read as signed 32-bit is -2.
		assertEquals(-1, a.transData(65535));
		assertEquals(-2, a.transData4Byte((int) 4294967294L));
	}

	/**
	 * x and y are static, so they hold what the last isGoOn call left.
	 */
	private static float fullX() {
		return com.talnoria.expertsystem.mobile.activities.parameter.ibl6.intelligent.fullcoursepi.Algorithmer.x;
	}

	private static float fullY() {
		return com.talnoria.expertsystem.mobile.activities.parameter.ibl6.intelligent.fullcoursepi.Algorithmer.y;
	}

	@Test
	public void slipStepsTheFrequencyByTheFirstRunsCase() {
		com.talnoria.expertsystem.mobile.activities.parameter.ibl6.intelligent.driverparams.Algorithmer a =
				new com.talnoria.expertsystem.mobile.activities.parameter.ibl6.intelligent.driverparams.Algorithmer(null);
		// runTime 1 is the first run; s is the value isGoOn steps.
		SlipActivity.runTime = 1;
		SlipActivity.s = 1000;
		a.iqRefList.addAll(Arrays.asList(100, -16000));
		a.voltageList.addAll(Arrays.asList(9000, 100));
		assertTrue(a.isGoOn()); // case 4: high current, mid voltage lowers s
		assertEquals(4, SlipActivity.runMode);
		// Case 4 lowers s from 1000 to 800.
		assertEquals(800, SlipActivity.s);
		// X holds 16000, the size of the -16000 current sample.
		assertEquals(16000, com.talnoria.expertsystem.mobile.activities.parameter.ibl6.intelligent.driverparams.Algorithmer.X);
		// Called before the lists are refilled with one sample each for the next case.
		a.init();
		a.iqRefList.add(100);
		a.voltageList.add(100);
		assertFalse(a.isGoOn()); // case 6 on a first run: stop
		assertEquals(6, SlipActivity.runMode);
	}
}
