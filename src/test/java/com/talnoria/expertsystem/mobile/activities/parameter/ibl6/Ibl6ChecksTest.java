/*
 * Drives six IBL6 self-checks through Robolectric. Each test opens a grid cell, switches the check
 * on, scripts the Board's self-test reply and reads the verdict views. The helpers run in a fixed
 * order. enable waits for an enable bit in the 4-byte word at F4_07 and for Start to be enabled.
 * start scripts board.selfTest and presses Start. leave confirms the exit dialog and waits for the
 * bit to clear. The field check holds the open activity that text() and the assertions read.
 */
package com.talnoria.expertsystem.mobile.activities.parameter.ibl6;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talnoria.expertsystem.mobile.ExpertSystemMobileActivityGroup;
import com.talnoria.expertsystem.mobile.R;
import com.talnoria.expertsystem.mobile.dialog.ESDialog;
import com.talnoria.expertsystem.mobile.host.Board;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The six IBL6 checks, each from its grid cell against the board stand-in. */
@RunWith(RobolectricTestRunner.class)
public class Ibl6ChecksTest {

	/**
	 * Address of the word whose bits the checks switch. The enable bits used here are 20, 22, 24,
	 * 26, 27 and 29; the trigger bits are 21, 23, 25, 28, 30 and 31.
	 */
	private static final int F4_07 = 0xA0BC;
	private final Board board = new Board().install();
	/**
	 * Set by enable or directly by a test that needs extra steps after opening the cell; null
	 * until then.
	 */
	private Activity check;

	@After
	public void tearDown() throws Exception {
		// Runs after every test, passing or not, so each test's Board is closed before the next
		// one installs its own.
		Stand.close(board);
	}

	/** Opens the cell, switches the check on and waits until Start is offered. */
	private void enable(int cell, int enableBit) throws Exception {
		check = Stand.openCell(Stand.openGroup(board), cell);
		check.findViewById(R.id.tb_swich).performClick();
		// Shift binds tighter than &, so this reads a single bit. For enableBit 20 and a word of
		// 0x00100000 it yields 1.
		assertTrue(Stand.idleUntil(() -> (board.get(F4_07, 4) >> enableBit & 1) == 1, 3000));
		// Waiting for Start to become enabled keeps start() from clicking before the check accepts
		// it.
		assertTrue(Stand.idleUntil(() -> check.findViewById(R.id.btn_start).isEnabled(), 3000));
	}

	/** Starts the check the board answers with outcome and waits for the verdict. */
	private void start(int triggerBit, int result, int testing, int outcome) throws Exception {
		// The reply is scripted before the click, so it is already set when the click reaches the
		// Board.
		board.selfTest(F4_07, triggerBit, result, testing, outcome);
		check.findViewById(R.id.btn_start).performClick();
		// The wait's result is not asserted here; each test asserts the verdict views afterwards.
		Stand.idleUntil(() -> text(R.id.tv_info).length() > 0, 8000);
	}

	/** Leaves through the exit dialog and checks the enable bit went back to off. */
	private void leave(int enableBit) throws Exception {
		check.onBackPressed();
		Stand.clickPositive(ShadowDialog.getLatestDialog());
		// Same bit test as in enable, now expecting 0 after the exit was confirmed.
		assertTrue(Stand.idleUntil(() -> (board.get(F4_07, 4) >> enableBit & 1) == 0, 3000));
	}

	private String text(int id) {
		return ((TextView) check.findViewById(id)).getText().toString();
	}

	@Test
	public void dragPasses() throws Exception {
		enable(2, 20);
		start(21, 0x60D0, 1, 2);
		assertEquals(check.getString(R.string.ibl6_testing), text(R.id.tv_log_normal));
		assertEquals(check.getString(R.string.ibl6_test_over), text(R.id.tv_log_bigger));
		assertEquals(check.getString(R.string.ibl6_check_pass), text(R.id.tv_info));
		assertEquals("OK", text(R.id.tv_err_code));
		leave(20);
	}

	@Test
	public void brakingForceAsksFd26Fd27AndPasses() throws Exception {
		// Opened by hand because switching this check on shows a repair-mode notice and then an
		// input dialog before Start is offered.
		check = Stand.openCell(Stand.openGroup(board), 3);
		check.findViewById(R.id.tb_swich).performClick();
		Stand.idle(1500);
		Stand.clickPositive(ShadowDialog.getLatestDialog()); // the repair-mode notice
		Stand.idle(300);
		// The latest dialog is now the input dialog; its layout holds the two edit fields at child
		// indexes 2 and 4.
		ESDialog input = (ESDialog) ShadowDialog.getLatestDialog();
		LinearLayout fields = (LinearLayout) input.getView();
		((EditText) fields.getChildAt(2)).setText("45");
		((EditText) fields.getChildAt(4)).setText("100");
		Stand.clickPositive(input);
		// Both entered values must land in their 2-byte registers before Start is offered.
		assertTrue(Stand.idleUntil(() -> board.get(0x81CC, 2) == 45 && board.get(0x81CE, 2) == 100, 3000));
		assertTrue(Stand.idleUntil(() -> check.findViewById(R.id.btn_start).isEnabled(), 3000));
		// Unlike the other checks, this one uses testing 0 and outcome 1, and this pair ends as
		// OK.
		board.selfTest(F4_07, 30, 0x60CE, 0, 1);
		check.findViewById(R.id.btn_start).performClick();
		assertTrue(Stand.idleUntil(() -> "OK".equals(text(R.id.tv_err_code)), 8000));
		assertEquals(check.getString(R.string.ibl6_bf_normal), text(R.id.tv_log_bigger));
		assertEquals(check.getString(R.string.ibl6_bf_ok), text(R.id.tv_info));
		leave(27);
	}

	@Test
	public void abnormalMoveFaultShowsCodeAndHelp() throws Exception {
		enable(4, 22);
		// Setting the fault before start means the check finds it while running and shows the code
		// 35 as ER35.
		board.status[3] |= 0x04; // the board stops the test with fault 35
		board.status[6] = 35;
		start(23, 0x60D2, 1, 1);
		assertEquals(check.getString(R.string.ibl6_check_fail), text(R.id.tv_info));
		assertEquals("ER35", text(R.id.tv_err_code));
		assertFalse(check.findViewById(R.id.btn_start).isEnabled());
		check.findViewById(R.id.tv_err_code).performClick();
		Dialog help = ShadowDialog.getLatestDialog();
		assertTrue(((TextView) help.findViewById(R.id.es_dialog_message)).getText().toString()
				.startsWith("The car moved out of the door zone"));
		// Dismissed so that the exit dialog confirmed by leave is the latest dialog.
		help.dismiss();
		leave(22);
	}

	@Test
	public void fireSafetyShowsSwitchAndPasses() throws Exception {
		board.set(0x60D6, 1, 2);
		enable(5, 24);
		assertEquals(check.getString(R.string.ibl6_fire_switch) + "ON", text(R.id.tv_fire_switch));
		start(25, 0x60D4, 1, 2);
		assertEquals(check.getString(R.string.ibl6_fire_ok), text(R.id.fs_err_code));
		leave(24);
	}

	@Test
	public void temperatureFailsByResultRegister() throws Exception {
		// A negative 2-byte value that is shown as -5°C, so the register is read as signed.
		board.set(0x60DA, -5, 2);
		enable(6, 26);
		assertEquals(check.getString(R.string.ibl6_temperature) + "-5°C", text(R.id.tv_temperature));
		// Outcome 3 fails the check through the result register; since no status fault is set, the
		// fault-code area stays invisible.
		start(28, 0x60D8, 1, 3);
		assertEquals(check.getString(R.string.ibl6_check_fail), text(R.id.tv_info));
		assertEquals(View.INVISIBLE, check.findViewById(R.id.ta_err_code).getVisibility());
		leave(26);
	}

	@Test
	public void voltageDropRefusedOutsideRepairModeThenPasses() throws Exception {
		board.set(0x60DE, 380, 2);
		ExpertSystemMobileActivityGroup group = Stand.openGroup(board);
		// Set after the group opens; the 1500 ms idle lets the group read this status before the
		// switch is pressed.
		board.status[3] = 0x42; // normal mode, door locked
		Stand.idle(1500);
		check = Stand.openCell(group, 7);
		check.findViewById(R.id.tb_swich).performClick();
		Stand.idle(500);
		assertEquals(check.getString(R.string.ibl6_not_repair_cant_modify), ShadowToast.getTextOfLatestToast());
		assertEquals(0, board.get(F4_07, 4) >> 29 & 1);
		// Clearing bit 0x02 of the status; after the next idle the same switch is accepted.
		board.status[3] = 0x40;
		Stand.idle(1500);
		check.findViewById(R.id.tb_swich).performClick();
		assertTrue(Stand.idleUntil(() -> check.findViewById(R.id.btn_start).isEnabled(), 4000));
		assertEquals(check.getString(R.string.ts_txt_bus_voltage) + "380V", text(R.id.tv_voltage));
		start(31, 0x60DC, 1, 2);
		assertEquals(check.getString(R.string.ibl6_check_pass), text(R.id.tv_info));
		leave(29);
	}

	@Test
	public void leavingRepairModeDuringTestFailsIt() throws Exception {
		enable(2, 20);
		// Outcome 1 with testing 1 keeps the check running, so the mode change below arrives
		// mid-test.
		board.selfTest(F4_07, 21, 0x60D0, 1, 1); // the board keeps testing
		check.findViewById(R.id.btn_start).performClick();
		Stand.idle(1500);
		board.status[3] = 0x42;
		assertTrue(Stand.idleUntil(() -> check.getString(R.string.ibl6_mode_varies_test_failed)
				.equals(text(R.id.tv_log_normal)), 4000));
		assertEquals(check.getString(R.string.ibl6_set_lockeddoor_repair), text(R.id.tv_log_bigger));
		assertFalse(check.findViewById(R.id.btn_start).isEnabled());
	}
}
