/*
 * Drives each intelligent-cell tuning screen through a Robolectric run against a Board whose
 * registers and status bytes each test presets, then checks the console text and the values
 * written back to the board. start() connects through Stand, writes the state field into
 * board.status[3], opens grid cell 8, clicks a list row and presses Start. end() idles until the
 * console's last line arrives, then checks the normal stop text and that Start is enabled again.
 * Tests needing normal mode call normalMode() before start(), because start() copies state in only
 * after connecting.
 */
package com.talnoria.expertsystem.mobile.activities.parameter.ibl6;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ListView;
import android.widget.TextView;

import com.talnoria.expertsystem.mobile.ExpertSystemMobileActivityGroup;
import com.talnoria.expertsystem.mobile.R;
import com.talnoria.expertsystem.mobile.activities.parameter.ibl6.intelligent.fullcoursepi.PIActivity;
import com.talnoria.expertsystem.mobile.host.Board;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The six tuning screens of the IBL6 grid's intelligent cell, each run to its end on the board stand-in. */
@RunWith(RobolectricTestRunner.class)
public class IntelligentTuningTest {

	/**
	 * JUnit builds one instance per test, so every test gets its own board, and tearDown closes
	 * it.
	 */
	private final Board board = new Board().install();
	/**
	 * Set by start(); text() and end() read from it, so they only work after start().
	 */
	private Activity screen;
	/** The state byte the board shows once connected (Stand's repair mode unless a test changes it). */
	private byte state = 0x40;

	/**
	 * Runs even when a test fails, so the group's static service field and the board are cleared
	 * before the next test.
	 */
	@After
	public void tearDown() throws Exception {
		Stand.close(board);
	}

	/** Opens the list row of the intelligent cell, checks the title the screen got, and presses Start. */
	private void start(int row) throws Exception {
		ExpertSystemMobileActivityGroup group = Stand.openGroup(board);
		// Overwrites the 0x40 that openGroup wrote, so a normalMode() call made before start()
		// takes effect here.
		board.status[3] = state;
		Activity list = Stand.openCell(group, 8);
		ListView rows = list.findViewById(R.id.errorListView);
		// The row index picks the screen; the tests below use 0 to 5 for brake, start PI, zero
		// speed, running curve, full-course PI and slip.
		rows.performItemClick(null, row, row);
		// Gives the new screen time to start and read the board before its title is checked.
		Stand.idle(1500);
		screen = group.getLocalActivityManager().getCurrentActivity();
		// The title must match the clicked row's list text, which confirms the intended screen
		// opened.
		assertEquals(rows.getAdapter().getItem(row), text(R.id.titleText));
		screen.findViewById(R.id.btn1).performClick();
	}

	/** Idles until the console shows the end line, and returns the console. */
	private String end(long ms) throws Exception {
		// The result is not checked here; if the end never comes, the assertion below fails and
		// prints the console.
		Stand.idleUntil(() -> text(R.id.console).endsWith("==="), ms);
		// Every run must end on the normal stop text, including the one interrupted by a fault.
		assertTrue(text(R.id.console), text(R.id.console).endsWith(screen.getString(R.string.intel_stop_normal)));
		assertTrue(screen.findViewById(R.id.btn1).isEnabled());
		return text(R.id.console);
	}

	/**
	 * Each id read through here must be a TextView on the current screen.
	 */
	private String text(int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/** Normal mode with the door closed, the car at floor 2 of 6, all floors served. */
	private void normalMode() {
		// Replaces the repair-mode default 0x40.
		state = 0x43;
		board.status[2] = 2;
		// With the car at floor 2, the running curve test expects it back at 2 after its runs.
		board.set(Board.TOTAL_FLOOR, 6, 1);
		board.set(0xA0B0, 0x3F, 4); // F4-00 floor service enable
	}

	@Test
	public void brakeOpenTimeMeasuresAndSetsNoCompensationTime() throws Exception {
		board.status[2] = 5;
		board.set(0xA006, 45, 2); // the board measures 450 ms opening after FF64
		// Same ×10 scale as the opening time: 30 is reported as 300ms.
		board.set(0xA008, 30, 2);
		start(0);
		String console = end(20000);
		// The screen must have sent 0xFF64, after which the board reports its measured times.
		assertTrue(board.operationLog.contains(0xFF64));
		assertTrue(console, console.contains(screen.getString(R.string.intelbo_new_open_brake_is) + "450ms"));
		assertTrue(console, console.contains(screen.getString(R.string.intelbo_new_close_brake_is) + "300ms"));
		// For these measured times (450 and 300 ms), the screen writes 350 into 0x816C.
		assertEquals(350, board.get(0x816C, 2));
	}

	@Test
	public void startPiRunsThreeTimesAndKeepsRatio() throws Exception {
		board.status[2] = 5;
		board.set(0x8186, 1, 1); // PG type
		board.set(0xA006, 80, 2); // open brake 800 ms
		// Three samples ending in 1, then one ending in 2, are queued on the car in that order.
		for (int i = 0; i < 3; i++) {
			board.car.samples.add(new byte[] {100, 0, (byte) 200, 0, 1});
		}
		board.car.samples.add(new byte[] {100, 0, 0, 0, 2});
		start(1);
		String console = end(60000);
		// 3600 is reported as the final value and also checked in 0x816A below.
		assertTrue(console, console.contains(screen.getString(R.string.intelunpi_done_final_set) + 3600));
		assertEquals(700, board.get(0x816C, 2));
		// 0x8188 ends at 800, matching the 800 ms open-brake time held as 80 in 0xA006.
		assertEquals(800, board.get(0x8188, 2));
		assertEquals(125, board.get(0x818A, 2));
		assertEquals(3600, board.get(0x816A, 2));
		// Exactly three TRY_RUN commands: one run too many or too few fails the test.
		assertEquals(3, board.operationLog.stream().filter(c -> c == Board.Car.TRY_RUN).count());
	}

	@Test
	public void zeroSpeedTriesOneAndKeepsIt() throws Exception {
		// Starts at 2 so the test can show the screen tried 1 and left it there.
		board.set(0x807C, 2, 1);
		start(2);
		String console = end(20000);
		assertTrue(console, console.contains(screen.getString(R.string.intelzero_try_run)));
		assertEquals(1, board.get(0x807C, 1));
		// The try run must also be ended with STOP_TRY_RUN.
		assertTrue(board.operationLog.contains(Board.Car.STOP_TRY_RUN));
	}

	@Test
	public void runningCurveWritesCurveAndRunsUpAndDown() throws Exception {
		normalMode();
		board.set(0xA028, 175, 2); // nominal speed 1.75 m/s
		start(3);
		String console = end(60000);
		// 0.6f appended to a string prints "0.6"; the six registers 0xA044 to 0xA058 in steps of 4
		// each hold 60, the same figure ×100, like 175 for 1.75 m/s.
		assertTrue(console, console.contains(screen.getString(R.string.intelpi_p4_is_set) + 0.6f));
		for (int address = 0xA044; address <= 0xA058; address += 4) {
			assertEquals(60, board.get(address, 2));
		}
		// The car is back at floor 2, where normalMode put it.
		assertEquals(2, board.status[2]);
	}

	@Test
	public void runningCurveFaultRestoresBackedUpCurve() throws Exception {
		normalMode();
		board.set(0xA028, 175, 2);
		// Each curve register starts at 45, so a restore can be told apart from the 60 a finished
		// run writes.
		for (int address = 0xA044; address <= 0xA058; address += 4) {
			board.set(address, 45, 2);
		}
		start(3);
		// openGroup left status[4] at 0x01, so this waits for bit 0x40 to be set before the fault
		// is injected into a started run.
		assertTrue(Stand.idleUntil(() -> (board.status[4] & 0x40) != 0, 20000));
		board.status[3] |= 0x04; // fault during the run
		String console = end(10000);
		assertTrue(console, console.contains(screen.getString(R.string.intel_error_exists)));
		// The restore may land after the console ends, so wait for the last register before
		// checking all six.
		Stand.idleUntil(() -> board.get(0xA058, 2) == 45, 3000);
		for (int address = 0xA044; address <= 0xA058; address += 4) {
			assertEquals(45, board.get(address, 2));
		}
	}

	@Test
	public void fullCoursePiAcceptsPAfterOneRun() throws Exception {
		normalMode();
		board.set(0xA028, 100, 2);
		board.set(0xA02C, 1450, 2);
		board.set(0x807A, 900, 2); // I out of range: 600 is written
		board.car.samples.add(new byte[10]);
		start(4);
		String console = end(60000);
		// P 1000 is accepted after the single queued run and stored in 0x8078.
		assertTrue(console, console.contains(screen.getString(R.string.intelpi_done_parem_p_set) + 1000));
		assertEquals(600, board.get(0x807A, 2));
		assertEquals(1000, board.get(0x8078, 2));
	}

	@Test
	public void fullCoursePiStartsANormalDriveAt1000AfterADirectDrive() throws Exception {
		PIActivity.m = 2; // left from an earlier direct-drive session
		// The finally resets the static m to 1 so later tests in the same JVM start from a normal
		// drive.
		try {
			normalMode();
			board.set(0xA028, 100, 2);
			board.set(0xA02C, 1450, 2);
			board.car.samples.add(new byte[10]);
			start(4);
			end(60000);
			// Even with m left at 2, P is set to 1000.
			assertEquals(1000, board.get(0x8078, 2));
		} finally {
			PIActivity.m = 1;
		}
	}

	@Test
	public void slipComputesAndWritesSlipFrequency() throws Exception {
		normalMode();
		board.set(0x8009, 1, 1); // asynchronous motor
		board.set(0x8020, 10000, 2);
		board.set(0x8024, 2000, 2); // idle current under 25 %: 33 % is written
		board.set(0x800C, 50000, 2);
		board.set(0x8014, 1450, 2);
		board.set(0x800A, 4, 1);
		board.car.samples.add(new byte[] {(byte) 0xE8, 0x03, (byte) 0x88, 0x13});
		start(5);
		String console = end(60000);
		// 1.667f prints "1.667"; 0x819C, four bytes wide, holds it ×1000 as 1667.
		assertTrue(console, console.contains(screen.getString(R.string.intelslip_done_slip_is_set) + 1.667f));
		// 3300 is the 33 % at the same ×100 scale as the 2000 read in.
		assertEquals(3300, board.get(0x8024, 2));
		assertEquals(1667, board.get(0x819C, 4));
	}
}
