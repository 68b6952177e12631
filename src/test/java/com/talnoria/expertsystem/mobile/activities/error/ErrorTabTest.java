/*
 * Tests the group's Error tab against a Board whose memory holds fault records: 24-byte elevator
 * records from 0xF000 and 24-byte drive records from 0x9000. openErrorTab installs the board,
 * fills 720 bytes of both areas with 0xFF, connects and opens the tab. Tests then write records
 * and open a history row through history, which types the password if asked and waits for rows.
 * Helpers idle the main looper in real time while the board replies on another thread. Other tests
 * cover the read timeout, saving and reviewing lists, and the code reference. tearDown
 * disconnects, clears the group's static service and closes the board.
 */
package com.talnoria.expertsystem.mobile.activities.error;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.talnoria.expertsystem.mobile.ExpertSystemMobileActivityGroup;
import com.talnoria.expertsystem.mobile.R;
import com.talnoria.expertsystem.mobile.activities.error.checkcode.CheckCodeActivity;
import com.talnoria.expertsystem.mobile.activities.error.checkcode.CheckCodeDetailActivity;
import com.talnoria.expertsystem.mobile.communication.bluetooth.BluetoothService;
import com.talnoria.expertsystem.mobile.dialog.ESDialog;
import com.talnoria.expertsystem.mobile.host.Board;
import com.talnoria.expertsystem.mobile.host.Host;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** The Error tab of the group, against the board stand-in's fault history. */
@RunWith(RobolectricTestRunner.class)
public class ErrorTabTest {

	/**
	 * Usually created by openErrorTab; a test may assign a subclass first, and openErrorTab then
	 * keeps it.
	 */
	private Board board;
	private BluetoothService service;
	private ExpertSystemMobileActivityGroup group;

	@After
	public void tearDown() throws Exception {
		if (service != null) {
			// Ends the connection, so the board can be closed without a live link still using it.
			service.disconnect();
		}
		// a phone starts the next run in a fresh process: no service is left in the group's static
		ReflectionHelpers.setStaticField(ExpertSystemMobileActivityGroup.class, "mBluetoothService", null);
		if (board != null) {
			board.close();
		}
	}

	/** Elevator record: code, floor with direction bits, BCD time, big-endian speed, C0, C1, three 4-byte states. */
	private void elevatorRecord(int slot, int code, int floorDir, int day, int speed, int c0, int c1, int stateOne) {
		// Bytes 2..7 are the BCD date and time 24 03 day 10 20 30; day 0x15 gives "2024-03-15
		// 10:20:30". A speed of 150 is stored as 0x00 0x96 and shown as "1.5". A floorDir of 0x45
		// is shown as floor "5" going up. Bytes 13..23 stay zero.
		byte[] r = {(byte) code, (byte) floorDir, 0x24, 0x03, (byte) day, 0x10, 0x20, 0x30,
				(byte) (speed >> 8), (byte) speed, (byte) c0, (byte) c1, (byte) stateOne, 0, 0, 0,
				0, 0, 0, 0, 0, 0, 0, 0};
		// Slot n starts at 0xF000 + 24 * n; for example, slot 2 starts at 0xF030.
		System.arraycopy(r, 0, board.memory, 0xF000 + 24 * slot, 24);
	}

	/** Drive record: code, BCD time at 2..7, four state bytes, given/feedback speed, bus voltage, current. */
	private void driveRecord(int slot, int code, int stateOne) {
		// Byte 1 is not written and keeps the 0xFF fill from openErrorTab.
		int a = 0x9000 + 24 * slot;
		board.memory[a] = (byte) code;
		// These BCD bytes are read as "2024-05-01 08:00:00".
		System.arraycopy(new byte[] {0x24, 0x05, 0x01, 0x08, 0x00, 0x00}, 0, board.memory, a + 2, 6);
		board.memory[a + 8] = (byte) stateOne;
		// 0xC8 is 200, the value the detail screen shows in its fourth row.
		board.memory[a + 11] = (byte) 0xC8;
		// Given speed 1500 and feedback -100 take two bytes each, the bus voltage 540 two bytes,
		// and the current 2500 four bytes; the current is shown as "2.5".
		board.set(a + 12, 1500, 2);
		board.set(a + 14, -100, 2);
		board.set(a + 16, 540, 2);
		board.set(a + 18, 2500, 4);
	}

	/** Connects to the board, opens the group and its Error tab. */
	private Activity openErrorTab() throws Exception {
		if (board == null) {
			board = new Board();
		}
		// Called even on a board the test built, so a subclass is installed in the same way.
		board.install();
		// 720 bytes is 30 slots of 24. A slot left at 0xFF is skipped as empty, so only the
		// records a test writes are listed.
		Arrays.fill(board.memory, 0xF000, 0xF000 + 720, (byte) 0xFF);
		Arrays.fill(board.memory, 0x9000, 0x9000 + 720, (byte) 0xFF);
		service = Host.startBluetoothService();
		// Waits up to 5000 ms for the connection and the group.
		group = Host.connect(5000).get();
		return tab();
	}

	private Activity tab() throws Exception {
		group.findViewById(R.id.iv_error).performClick();
		idle(200);
		// The tab's content is the group's current local activity, not an activity started through
		// the application.
		return current(ErrorActivity.class);
	}

	private Activity current(Class<?> expected) {
		Activity activity = group.getLocalActivityManager().getCurrentActivity();
		assertEquals(expected, activity.getClass());
		return activity;
	}

	/** Opens a fault history row (the board knows the user password) and waits for count rows. */
	private ListView history(Activity tab, int row, int count) throws Exception {
		((ListView) tab.findViewById(R.id.errorListView)).performItemClick(null, row, row);
		// Row 0 opens the elevator history and row 1 the drive history. Before the password dialog
		// is checked, 300 ms of idling let it appear.
		idle(300);
		ESDialog password = (ESDialog) ShadowDialog.getLatestDialog();
		// The password is typed only if a dialog with an edit field is showing; if none is asked
		// for, the list opens directly.
		if (password != null && password.isShowing() && password.getView() instanceof EditText) {
			((EditText) password.getView()).setText("12345678");
			password.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		}
		waitFor(() -> group.getLocalActivityManager().getCurrentActivity() instanceof ErrorListActivity);
		ListView rows = current(ErrorListActivity.class).findViewById(R.id.trouble_list);
		// With a count of 0 this passes as soon as the list exists, which the timeout test relies
		// on.
		waitFor(() -> rows.getCount() >= count);
		idle(200);
		return rows;
	}

	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Up to 500 rounds of idle(10), about 5 s. The assert after the loop makes a timeout fail
		// the test.
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			idle(10);
		}
		assertTrue(condition.getAsBoolean());
	}

	private static void idle(long ms) throws InterruptedException {
		// Uses the wall clock rather than looper time, because the board's replies arrive on
		// another thread and need real time to pass.
		for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; ) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(10);
		}
	}

	@SuppressWarnings("unchecked")
	private static HashMap<String, Object> row(ListView rows, int position) {
		// Each list row is a HashMap keyed by field names such as errorCode and errorTime.
		return (HashMap<String, Object>) rows.getItemAtPosition(position);
	}

	private static <T extends Activity> T started(Class<T> type) {
		// Screens opened from a list row are started as normal activities. Building one from its
		// intent runs its onCreate with the intent's extras.
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(type.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(type, next).setup().get();
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void elevatorHistoryListsRecordsAndSkipsEmptySlots() throws Exception {
		Activity tab = openErrorTab();
		elevatorRecord(0, 14, 0x45, 0x15, 150, 1, 2, 0x01);
		// Slot 1 is left at 0xFF, so two rows are expected and the empty slot is skipped.
		elevatorRecord(2, 2, 0x03, 0x16, 0, 0, 0, 0);
		ListView rows = history(tab, 0, 2);
		assertEquals(2, rows.getCount());
		assertEquals("2024-03-15 10:20:30", row(rows, 0).get("errorTime"));
		assertEquals("14", row(rows, 0).get("errorCode"));
		assertEquals("5", row(rows, 0).get("floor"));
		assertEquals("2", row(rows, 1).get("errorCode"));
	}

	@Test
	public void faultDetailShowsTableTextsSubcodesAndStateBits() throws Exception {
		Activity tab = openErrorTab();
		elevatorRecord(0, 14, 0x45, 0x15, 150, 1, 2, 0x01);
		ListView rows = history(tab, 0, 1);
		rows.performItemClick(null, 0, 0);
		ErrorInfoActivity info = started(ErrorInfoActivity.class);
		assertEquals("14", text(info, R.id.tv_code));
		// The meaning and solution texts come from the fault code table, looked up by code 14.
		assertEquals("Encoder pulse fault", text(info, R.id.trouble_code_meaning));
		assertEquals("Check encoder cable and shield and PG card", text(info, R.id.common_solution));
		// C0 = 1 and C1 = 2 appear as "[1]..." and "(2)..." with their sub-code texts.
		assertEquals("[1]Phase A missing", text(info, R.id.trouble_subcode_c0));
		assertEquals("(2)During run", text(info, R.id.trouble_subcode_c1));
		assertEquals(info.getString(R.string.ts_txt_direction_up), text(info, R.id.dialog_text2));
		assertEquals("1.5", text(info, R.id.dialog_text3));
		ListView bits = info.findViewById(R.id.ts_detailed_information_list);
		// The state-bit list has 32 rows for an elevator record.
		assertEquals(32, bits.getAdapter().getCount());
	}

	@Test
	public void driveHistoryNamesCodesAndShowsTheirDetail() throws Exception {
		Activity tab = openErrorTab();
		// Code 130 is listed as "DF3" and code 127 as "DF22".
		driveRecord(0, 130, 0x05);
		driveRecord(1, 127, 0);
		ListView rows = history(tab, 1, 2);
		assertEquals(2, rows.getCount());
		assertEquals("DF3", row(rows, 0).get("errorCode"));
		assertEquals("2024-05-01 08:00:00", row(rows, 0).get("errorTime"));
		assertEquals("DF22", row(rows, 1).get("errorCode"));
		rows.performItemClick(null, 0, 0);
		ErrorInfoActivity info = started(ErrorInfoActivity.class);
		assertEquals("Overcurrent at constant speed", text(info, R.id.trouble_code_meaning));
		assertEquals("1500", text(info, R.id.dialog_text1));
		assertEquals("-100", text(info, R.id.dialog_text2));
		assertEquals("540", text(info, R.id.dialog_text3));
		assertEquals("2.5", text(info, R.id.dialog_text4));
		assertEquals("200", text(info, R.id.ts_row4_value));
		// The state-bit list of a drive record has 8 rows.
		assertEquals(8, ((ListView) info.findViewById(R.id.ts_detailed_information_list)).getAdapter().getCount());
	}

	@Test
	public void historyTimeoutShowsItsMessage() throws Exception {
		board = new Board() {
			@Override
			public synchronized List<byte[]> answer(byte[] frame) {
				// Frames with byte 2 equal to 0 and the high nibble of byte 5 equal to 0xF get no
				// answer; other frames get the board's usual answer.
				boolean faultRead = frame[2] == 0 && (frame[5] & 0xF0) == 0xF0;
				return faultRead ? new ArrayList<>() : super.answer(frame);
			}
		};
		Activity tab = openErrorTab();
		// Count 0: the test only needs the list open, since no record will arrive.
		history(tab, 0, 0);
		String timeOut = tab.getString(R.string.common_time_out);
		// Moves the main looper on in steps of 100 ms, up to 20 steps, until the timeout toast
		// shows.
		for (int i = 0; i < 20 && !timeOut.equals(ShadowToast.getTextOfLatestToast()); i++) {
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		}
		assertEquals(timeOut, ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void savedFaultListAsksBeforeOverwritingOpensAndDeletes() throws Exception {
		// Saving needs mounted external storage and the write permission, or no file is written.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		Activity tab = openErrorTab();
		// State byte 0x81 is checked again after the list is saved and reloaded.
		elevatorRecord(0, 14, 0x45, 0x15, 150, 1, 2, 0x81);
		ListView rows = history(tab, 0, 1);
		// The name "site1" typed below is saved as E_site1.txt under ERROR_PATH.
		File saved = new File(ErrorListActivity.ERROR_PATH + "E_site1.txt");
		// Round 0 creates the file. Round 1 saves under the same name and must first confirm the
		// overwrite.
		for (int round = 0; round < 2; round++) {
			Activity list = current(ErrorListActivity.class);
			list.findViewById(R.id.trouble_save).performClick();
			ESDialog name = (ESDialog) ShadowDialog.getLatestDialog();
			((EditText) name.getView()).setText("site1");
			name.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			if (round == 1) {
				ESDialog overwrite = (ESDialog) ShadowDialog.getLatestDialog();
				assertTrue(overwrite.isShowing());
				// The file is deleted before the overwrite is confirmed, so the wait below proves
				// that the confirmed save wrote it again.
				saved.delete();
				overwrite.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			}
			for (int i = 0; i < 200 && !saved.exists(); i++) {
				idle(10);
			}
			assertTrue(saved.exists());
		}
		tab = tab();
		((ListView) tab.findViewById(R.id.errorListView)).performItemClick(null, 3, 3);
		ESDialog files = (ESDialog) ShadowDialog.getLatestDialog();
		((ListView) files.getView()).performItemClick(null, 0, 0);
		// The positive button opens the selected file in the local review screen.
		files.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(500);
		Activity review = current(ErrorListForLocalReviewActivity.class);
		ListView reviewRows = review.findViewById(R.id.trouble_list);
		assertEquals(1, reviewRows.getCount());
		assertEquals("14", row(reviewRows, 0).get("errorCode"));
		assertEquals((byte) 0x81, ((byte[]) row(reviewRows, 0).get("stateOne"))[0]);

		tab = tab();
		((ListView) tab.findViewById(R.id.errorListView)).performItemClick(null, 3, 3);
		files = (ESDialog) ShadowDialog.getLatestDialog();
		((ListView) files.getView()).performItemClick(null, 0, 0);
		// The neutral button asks to delete the selected file, and the positive button of the next
		// dialog deletes it.
		files.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		((ESDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertFalse(saved.exists());
		assertEquals(tab.getString(R.string.parmeter_delete_success), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void codeReferenceListsATypeAndShowsACode() throws Exception {
		Activity tab = openErrorTab();
		((ListView) tab.findViewById(R.id.errorListView)).performItemClick(null, 2, 2);
		idle(300);
		Activity codes = current(CheckCodeActivity.class);
		ListView list = codes.findViewById(R.id.lv_codes);
		assertEquals("DF1", list.getItemAtPosition(0));
		((Spinner) codes.findViewById(R.id.spinner)).setSelection(1);
		idle(300);
		assertEquals("ER2", list.getItemAtPosition(0));
		// The position of ER14 is looked up rather than assumed, because its place depends on the
		// list's order.
		int er14 = Arrays.asList(itemsOf(list)).indexOf("ER14");
		list.performItemClick(null, er14, er14);
		CheckCodeDetailActivity detail = started(CheckCodeDetailActivity.class);
		assertEquals("ER14", text(detail, R.id.tv_code));
		assertEquals("Encoder pulse fault", text(detail, R.id.tv_meaning));
		assertEquals("Position pulses do not match the motor speed", text(detail, R.id.tv_reason));
		assertTrue(text(detail, R.id.tv_c0).startsWith("1：Phase A missing"));
	}

	private static String[] itemsOf(ListView list) {
		// Each item is read through String.valueOf, so items that are not strings can still be
		// looked up.
		String[] items = new String[list.getCount()];
		for (int i = 0; i < items.length; i++) {
			items[i] = String.valueOf(list.getItemAtPosition(i));
		}
		return items;
	}
}
