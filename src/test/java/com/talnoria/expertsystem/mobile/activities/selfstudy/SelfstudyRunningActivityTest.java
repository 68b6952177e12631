/*
 * Drives each Self-study learning item through the app against a Board installed fresh for each
 * test, and also checks one OperatingCommand directly. open connects through Host, waits for the
 * stored pattern, opens the Self-study tab, picks an item and enters the password. start then
 * presses Start and confirms, returning the dialog the run reports in. Board.operations holds the
 * replies each operation code gets, and operationLog records the codes the app sent. until polls
 * the main looper with a 5 s cap because board replies arrive on other threads.
 */
package com.talnoria.expertsystem.mobile.activities.selfstudy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.talnoria.expertsystem.mobile.ExpertSystemMobileActivityGroup;
import com.talnoria.expertsystem.mobile.R;
import com.talnoria.expertsystem.mobile.common.util.PrefUtil;
import com.talnoria.expertsystem.mobile.communication.bluetooth.BluetoothService;
import com.talnoria.expertsystem.mobile.communication.bluetooth.commandset.OperatingCommand;
import com.talnoria.expertsystem.mobile.dialog.ESDialog;
import com.talnoria.expertsystem.mobile.host.Board;
import com.talnoria.expertsystem.mobile.host.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** The four learning runs of the Self-study tab against the board stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SelfstudyRunningActivityTest {

	private Board board;
	/**
	 * Set only when open runs; the last test never connects.
	 */
	private BluetoothService service;

	@Before
	public void setUp() {
		board = new Board().install();
		board.status[3] = 0x40; // inspection, door locked
		board.status[4] = 0x01; // not locked, away from the lower limit
	}

	@After
	public void tearDown() throws Exception {
		if (service != null) {
			service.disconnect(); // ends its link before the board goes, as closing the app does
		}
		board.close();
	}

	@Test
	public void hoistwayLearningShowsFloorOfTotalAndCancelStopsIt() throws Exception {
		// Operation 0x0006 answers with status 1 and value 5; status 1 keeps a run waiting, as the
		// last test shows.
		board.operations.put(0x0006, new int[][] {{1, 5}});
		Activity running = open(0);
		assertTrue(((TextView) running.findViewById(R.id.selfstudy_content1)).getText().toString()
				.startsWith("Move the car in inspection")); // the shaft guide of the learning wizard
		ESDialog dialog = start(running);
		until(() -> message(dialog).equals("Current floor: 5 / Total floors: 10"));
		// The neutral button cancels, after which the board logs 0x0011.
		dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		until(() -> board.operationLog.contains(0x0011));
		// Assumes the cancel is the last entry, so the one before it must be the learning run's
		// 0x0006.
		assertEquals(0x0006, (int) board.operationLog.get(board.operationLog.size() - 2));
	}

	@Test
	public void staticAngleLearningWritesTheModeAndShowsTheLearnedAngle() throws Exception {
		board.set(0x8190, 0, 1); // FC-13: rotating
		board.set(0x8046, 1234, 2);
		Activity running = open(1);
		// The choice dialog appears only once the app has read the status; position 0 is static
		// mode.
		until(() -> latestDialog().getView() instanceof ListView); // the mode choice, once the status allows it
		((ListView) latestDialog().getView()).performItemClick(null, 0, 0); // static
		// Choosing static writes 1 to the register that was set to 0 above.
		until(() -> board.get(0x8190, 1) == 1);
		until(() -> ((TextView) running.findViewById(R.id.selfstudy_content1)).getText().toString()
				.startsWith("Static tuning"));
		ESDialog dialog = start(running);
		// The value written to 0x8046 before opening is the angle shown.
		until(() -> message(dialog).endsWith("Current angle: 1234"));
		assertTrue(board.operationLog.contains(0x000B));
	}

	@Test
	public void weighingPresetWritesItsParametersAndFullLoadLearningSucceeds() throws Exception {
		// Two status-1 replies keep the run waiting, and the third, with status 2, ends it.
		board.operations.put(0x0008, new int[][] {{1, 0}, {1, 0}, {2, 0}});
		Activity running = open(2);
		running.findViewById(R.id.comfortdebugging_weigh_btn_sjt_150_weighing).performClick();
		until(() -> board.get(0x8160, 1) == 1 && board.get(0xA0B4, 4) == 0x08); // source 1, enable bit 3
		running.findViewById(R.id.full_study).performClick();
		ESDialog dialog = start(running);
		until(() -> message(dialog).equals("Full load learning finished successfully."));
	}

	@Test
	public void motorParameterLearningShowsTheFaultFromTheRfTable() throws Exception {
		board.set(0x8009, 1, 1); // asynchronous motor
		// Status 3 ends the run with value 2, which the app looks up to show the fault name and
		// its remedy.
		board.operations.put(0x000C, new int[][] {{1, 0}, {3, 2}});
		Activity running = open(3);
		until(() -> latestDialog().getView() instanceof ListView); // the motor type choice
		((ListView) latestDialog().getView()).performItemClick(null, 0, 0);
		ESDialog dialog = start(running);
		until(() -> message(dialog).startsWith("Fault: Encoder signal missing\n"));
		assertTrue(message(dialog).contains("Check encoder cable and PG card type"));
	}

	@Test
	public void operationRepliesKeepTheRunWaitingOnlyWhileRunning() {
		List<Message> received = new ArrayList<>();
		Handler handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				// obtain copies the message, because the looper recycles the original after
				// handleMessage returns.
				received.add(Message.obtain(msg));
			}
		};
		// Built for the operation bytes 06 00, replying to the handler with what set to 4.
		OperatingCommand command = new OperatingCommand(new byte[] {0x06, 0x00}, handler, 4);
		// A reply with status byte 1 returns 1, keeping the command waiting.
		assertEquals(1, command.callback(new byte[] {0x06, 0x00, 0x01, 0x05}));
		// Statuses 2, 3 and 4 each return 0, ending the wait.
		for (byte status = 2; status <= 4; status++) {
			assertEquals(0, command.callback(new byte[] {0x06, 0x00, status, 0x00}));
		}
		// A null reply also returns 0 and is still passed on, with a null obj.
		assertEquals(0, command.callback(null));
		ShadowLooper.idleMainLooper();
		// Each reply reaches the handler as a hex string of its bytes.
		assertEquals("06000105", received.get(0).obj);
		assertEquals(4, received.get(0).what);
		// Index 3 is the status-4 reply, the last one from the loop.
		assertEquals("06000400", received.get(3).obj);
		assertNull(received.get(4).obj);
	}

	// ---------------------------------------------------------------------------------------------

	/** Connects to the board, opens the Self-study tab, picks the item and enters the password. */
	private Activity open(int type) throws Exception {
		service = Host.startBluetoothService();
		ExpertSystemMobileActivityGroup group = Host.connect(5000).get();
		idle(300);
		ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS); // the version read that sets the pattern
		// The stored pattern appears once that read completes, and the tab is opened only after
		// it.
		until(() -> PrefUtil.getInstance(group).get("pattern") != null);
		idle(300);
		group.findViewById(R.id.iv_selfstudy).performClick();
		// The tab's list is in the group's current activity; type is the row position, 0 to 3 in
		// these tests.
		ListView list = group.getLocalActivityManager().getCurrentActivity().findViewById(R.id.selfstudyListView);
		list.performItemClick(null, type, type);
		ESDialog password = latestDialog();
		((EditText) password.getView()).setText("88888888");
		password.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Password 88888888 opens the running screen for the picked item.
		until(() -> group.getLocalActivityManager().getCurrentActivity() instanceof SelfstudyRunningActivity);
		return group.getLocalActivityManager().getCurrentActivity();
	}

	/** Presses Start and confirms; returns the dialog the run reports in. */
	private ESDialog start(Activity running) throws Exception {
		running.findViewById(R.id.selfstudy_running_button).performClick();
		ESDialog confirm = latestDialog();
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Waits for a different latest dialog, the one the run reports into.
		until(() -> ShadowDialog.getLatestDialog() != confirm);
		return latestDialog();
	}

	private static ESDialog latestDialog() {
		// Idles first, so a dialog posted by the last click is shown before it is fetched.
		ShadowLooper.idleMainLooper();
		return (ESDialog) ShadowDialog.getLatestDialog();
	}

	private static String message(Dialog dialog) {
		return ((TextView) dialog.findViewById(R.id.es_dialog_message)).getText().toString();
	}

	private static void idle(long ms) throws InterruptedException {
		for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep(10)) {
			// Runs only work already due; unlike the other test class, it does not move the looper
			// clock.
			ShadowLooper.idleMainLooper();
		}
	}

	private static void until(BooleanSupplier condition) throws InterruptedException {
		// Polls for up to 5 s of real time and throws AssertionError if the condition never holds.
		for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(10)) {
			ShadowLooper.idleMainLooper();
			if (condition.getAsBoolean()) {
				return;
			}
		}
		throw new AssertionError("condition not met within 5 s");
	}
}
