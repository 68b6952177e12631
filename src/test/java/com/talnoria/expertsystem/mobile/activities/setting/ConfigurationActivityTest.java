/*
 * Drives the Configuration tab end to end against a simulated board under Robolectric. Each test
 * calls openRow, which connects through Host, waits for the first board reads, opens the tab and
 * taps one row. The test then works the screen that opens and checks both what it shows and what
 * the board's registers hold afterwards. The board is a per-test instance closed in tearDown, and
 * group is set by openRow and read by current(). Results arrive asynchronously over the link, so
 * every such check goes through waitFor, which polls while running the main looper.
 */
package com.talnoria.expertsystem.mobile.activities.setting;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.talnoria.expertsystem.mobile.ExpertSystemMobileActivityGroup;
import com.talnoria.expertsystem.mobile.R;
import com.talnoria.expertsystem.mobile.WelcomeActivity;
import com.talnoria.expertsystem.mobile.common.Definition;
import com.talnoria.expertsystem.mobile.common.util.DataUtil;
import com.talnoria.expertsystem.mobile.common.util.PrefUtil;
import com.talnoria.expertsystem.mobile.communication.bluetooth.BluetoothService;
import com.talnoria.expertsystem.mobile.data.Pattern;
import com.talnoria.expertsystem.mobile.views.WheelWidgetView;
import com.talnoria.expertsystem.mobile.views.wheelwidget.WheelView;
import com.talnoria.expertsystem.mobile.dialog.ESDialog;
import com.talnoria.expertsystem.mobile.host.Board;
import com.talnoria.expertsystem.mobile.host.Host;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class ConfigurationActivityTest {

	/**
	 * A fresh board per test, installed at construction so it is in place before openRow connects;
	 * its default registers are what the password checks compare against.
	 */
	private final Board board = new Board().install();
	/**
	 * Null until openRow runs, so current() may only be called after it.
	 */
	private ExpertSystemMobileActivityGroup group;

	@After
	public void tearDown() throws Exception {
		// Releases the board after every test, whether it passed or failed.
		board.close();
	}

	@Test
	public void clockIsReadWrittenAsBcdAndReadBack() throws Exception {
		// Six BCD bytes, lowest first: 24, 03, 15, 10, 20, 30, that is year, month, day, hour,
		// minute, second.
		board.set(Board.CLOCK, 0x302010150324L, 6); // 2024-03-15 10:20:30
		DateTimeActivity clock = (DateTimeActivity) openRow(0);
		TextView current = clock.findViewById(R.id.datetime_current_value);
		// The screen reads the clock asynchronously, so its text is polled until it matches.
		waitFor(() -> "2024-03-15 10:20:30".equals(current.getText().toString()));
		// The spinners are year, month and day in child order; pick also fires each change
		// listener as a scroll would.
		pick(clock.findViewById(R.id.datetime_date), 2025, 1, 2);
		pick(clock.findViewById(R.id.datetime_time), 8, 5);
		clock.findViewById(R.id.datetime_button_ok).performClick();
		waitFor(() -> "2025-01-02 08:05:00".equals(current.getText().toString()));
		// Written back in the same layout, 25, 01, 02, 08, 05, 00 from the lowest byte; the
		// seconds are 00 because only hour and minute were picked.
		assertEquals(0x000508020125L, board.get(Board.CLOCK, 6));
	}

	@Test
	public void clockWithAOneDigitYearShowsTheYear() throws Exception {
		// The year byte is 09, and the screen must show it with its leading zero as 2009.
		board.set(Board.CLOCK, 0x302010150309L, 6); // 2009-03-15 10:20:30
		TextView current = openRow(0).findViewById(R.id.datetime_current_value);
		waitFor(() -> "2009-03-15 10:20:30".equals(current.getText().toString()));
	}

	@Test
	public void userPasswordChangesOnlyWithTheRightOldPassword() throws Exception {
		// openRow has already answered the entry password dialog with 12345678, the board's user
		// password.
		PasswordActivity screen = (PasswordActivity) openRow(1);
		EditText old = screen.findViewById(R.id.old_password_edit);
		EditText fresh = screen.findViewById(R.id.new_password_edit);
		old.setText("11111111");
		fresh.setText("87654321");
		screen.findViewById(R.id.input_button_ok).performClick();
		String wrong = screen.getString(R.string.setting_password_original_wrong);
		// A wrong old password only raises this toast, and the assert after it proves nothing was
		// written.
		waitFor(() -> wrong.equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(12345678, board.get(Board.USER_PASSWORD, 4));
		old.setText("12345678");
		screen.findViewById(R.id.input_button_ok).performClick();
		// With the right old password the write goes through, while the factory password register
		// keeps its value.
		waitFor(() -> board.get(Board.USER_PASSWORD, 4) == 87654321);
		assertEquals(88888888, board.get(Board.FACTORY_PASSWORD, 4));
	}

	@Test
	public void activationShowsTheBaseNumberAndTheBoardRefusesEveryCode() throws Exception {
		// Register 0xC07C holds the base number the screen reads and shows.
		board.set(0xC07C, 20240315, 4);
		ActivePasswordActivity screen = (ActivePasswordActivity) openRow(3);
		EditText base = screen.findViewById(R.id.active_password_base_num_input);
		waitFor(() -> "20240315".equals(base.getText().toString()));
		((EditText) screen.findViewById(R.id.active_password_input)).setText("4294967295");
		// 4294967295 is the largest value a four-byte unsigned register holds.
		screen.findViewById(R.id.active_password_button_ok).performClick();
		String refused = screen.getString(R.string.ibl6_active_fail);
		waitFor(() -> refused.equals(ShadowToast.getTextOfLatestToast()));
		// A refused code must leave the activation register at zero.
		assertEquals(0, board.get(Board.ACTIVATION_PASSWORD, 4));
	}

	@Test
	public void keypadDrivesTheBoardDisplayInScreenModeAndOffRestoresTheHeartbeat() throws Exception {
		BoardActivity screen = (BoardActivity) openRow(5);
		screen.findViewById(R.id.screen_enable_swich).performClick();
		// Screen mode makes the phone mirror the board display; each row is sixteen one-character
		// cells, hence the padding to length 16.
		waitFor(() -> row(screen, 0).equals("F00-00          "));
		screen.findViewById(R.id.blb_btn4).performClick(); // ENTER: edit
		screen.findViewById(R.id.blb_btn1).performClick(); // UP
		screen.findViewById(R.id.blb_btn3).performClick(); // SHIFT
		screen.findViewById(R.id.blb_btn2).performClick(); // DOWN
		// After the key sequence the second row shows 1900 right-aligned in its sixteen cells.
		waitFor(() -> row(screen, 1).equals("            1900"));
		// Cell 13 is the fourteenth of sixteen, the one whose colour the blinking cursor changes.
		TextView cursorCell = (TextView) ((ViewGroup) screen.findViewById(R.id.screen_line_1)).getChildAt(13);
		waitFor(() -> {
			// Each poll advances 400 ms of looper time so the blink timer fires until the cell
			// turns white.
			ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
			return cursorCell.getCurrentTextColor() == Color.WHITE;
		});
		board.status[4] = 1; // the lift leaves the locked state while the phone shows the display
		screen.findViewById(R.id.screen_enable_swich).performClick();
		// Turning screen mode off must stop the display writes at once: the write state is back to
		// none and the first row is blank.
		assertEquals(BluetoothService.WRITE_STATE_NONE, ExpertSystemMobileActivityGroup.getBluetoothService().getWriteState());
		assertEquals("", row(screen, 0).trim());
		// Afterwards the status reads resume, which shows as the lift status flag reaching 2.
		waitFor(() -> WelcomeActivity.getElevatorStatusData().getLiftStatusFlag(group) == 2);
	}

	@Test
	public void patternIsSavedOnlyWhenItMatchesTheConnectedFirmware() throws Exception {
		// The value in register 0xC038 is the logic firmware version read at connect.
		board.set(0xC038, 1031234567L, 4); // logic firmware of the NS01 family
		PatternActivity screen = (PatternActivity) openRow(6);
		PrefUtil prefs = PrefUtil.getInstance(screen);
		// The stored pattern starts as MU_V6, so a refused save can be seen to leave it unchanged.
		prefs.set("pattern", Pattern.MU_V6);
		// seg1 does not match this firmware, so saves returns false and the not-match dialog is
		// shown.
		assertEquals(false, saves(screen, R.id.seg1));
		assertEquals(screen.getString(R.string.pattern_title_not_match),
				((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.es_dialog_title)).getText().toString());
		assertEquals(Pattern.MU_V6, prefs.get("pattern"));
		// seg9 matches, and saving replaces the stored pattern with NS01.
		assertEquals(true, saves(screen, R.id.seg9));
		assertEquals(Pattern.NS01, prefs.get("pattern"));
	}

	@Test
	public void firmwareVersionsSelectTheirPattern() throws Exception {
		PatternActivity screen = (PatternActivity) openRow(6);
		// Each version pairs with the segment at the same index; the third and last versions both
		// map to seg1.
		long[] versions = {15306050L, 15204150L, 12346000L, 12346001L, 12347350L, 1051234567L, 1091234567L};
		int[] matching = {R.id.seg5, R.id.seg3, R.id.seg1, R.id.seg0, R.id.seg9, R.id.seg2, R.id.seg1};
		for (int i = 0; i < versions.length; i++) {
			// Set on the static field the screen checks, so no board read is needed between
			// versions.
			ExpertSystemMobileActivityGroup.SOFTWARE_VERSION_NUMBER_LOGIC = versions[i];
			assertEquals(String.valueOf(versions[i]), true, saves(screen, matching[i]));
			// Some other segment must be refused: seg0, unless seg0 is the match, then seg1.
			assertEquals(String.valueOf(versions[i]), false, saves(screen, matching[i] == R.id.seg0 ? R.id.seg1 : R.id.seg0));
		}
	}

	@Test
	public void hostFromTheListIsWrittenAndAValueEditedOnTheWheels() throws Exception {
		HostSettingActivity setting = (HostSettingActivity) openRow(4);
		setting.findViewById(R.id.btn_hostsettings).performClick();
		waitFor(() -> current() instanceof HostSelectorActivity);
		ListView hosts = current().findViewById(R.id.lv_datalist);
		int atlas = 1; // "Atlas PM 320": 20 poles, 16 Hz, 4.7 kW, 96 rpm
		assertEquals("Atlas PM 320", hosts.getAdapter().getItem(atlas));
		// Picking a host writes its parameters to the board and opens the detail screen.
		hosts.performItemClick(hosts.getAdapter().getView(atlas, null, hosts), atlas, atlas);
		waitFor(() -> current() instanceof HostSettingDetailActivity);
		// Expected registers for this host: 20 in 0x800A, 16 Hz stored as 1600, 4.7 kW as 47, and
		// 2048 in 0x8180.
		assertEquals(20, board.get(0x800A, 2));
		assertEquals(1600, board.get(0x800C, 2));
		assertEquals(47, board.get(0x8014, 2));
		assertEquals(2048, board.get(0x8180, 2));
		ListView rows = current().findViewById(android.R.id.list);
		rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
		// The group only starts the value editor, so the test waits for its intent and builds that
		// activity itself from it.
		Intent edit = Host.waitForStartedActivity(current(), HostSettingValueActivity.class, 5000);
		Activity wheels = Robolectric.buildActivity(HostSettingValueActivity.class, edit).setup().get();
		ViewGroup editor = (ViewGroup) ((ViewGroup) wheels.findViewById(R.id.final_root)).getChildAt(0);
		WheelView[] digits = ((WheelWidgetView) editor).getWheelViews();
		// Turning the last two wheels to 2 and 4 makes the value 24, replacing 20.
		digits[digits.length - 2].setCurrentItem(2, false);
		digits[digits.length - 1].setCurrentItem(4, false);
		((ViewGroup) editor.getChildAt(editor.getChildCount() - 1)).getChildAt(1).performClick();
		// The first detail row edits 0x800A, which must then hold 24.
		waitFor(() -> board.get(0x800A, 2) == 24);
	}

	@Test
	public void hostListShowsEachLetterHeaderOnItsFirstHost() throws Exception {
		openRow(4).findViewById(R.id.btn_hostsettings).performClick();
		waitFor(() -> current() instanceof HostSelectorActivity);
		ListView hosts = current().findViewById(R.id.lv_datalist);
		String previous = "";
		for (int i = 0; i < hosts.getAdapter().getCount(); i++) {
			String name = (String) hosts.getAdapter().getItem(i);
			// Names starting with a non-letter share the "#" header, and letters are compared
			// upper-cased.
			String letter = Character.isLetter(name.charAt(0)) ? name.substring(0, 1).toUpperCase() : "#";
			TextView header = hosts.getAdapter().getView(i, null, hosts).findViewById(R.id.tv_alphabar);
			// A header must be visible exactly when the letter differs from the previous row's.
			assertEquals(name, !letter.equals(previous), header.getVisibility() == View.VISIBLE);
			previous = letter;
		}
		// The first entry's header reads "#", so the non-letter group comes first.
		assertEquals("#", ((TextView) hosts.getAdapter().getView(0, null, hosts).findViewById(R.id.tv_alphabar)).getText());
	}

	@Test
	public void clockDigitsAreBcd() {
		for (int n = 0; n < 100; n++) {
			// For 59 this gives 5 * 16 + 9 = 89, which is 0x59, and dec2Hex of that byte must give
			// 59 back.
			assertEquals(n / 10 * 16 + n % 10, DataUtil.hex2Dec(n));
			assertEquals(n, DataUtil.dec2Hex((byte) DataUtil.hex2Dec(n)));
		}
	}

	/** Picks the segment and presses set; true when it was saved, false when refused. */
	private static boolean saves(PatternActivity screen, int segment) {
		// Cleared first so that a success toast from an earlier call cannot count for this one.
		ShadowToast.reset();
		((RadioGroup) screen.findViewById(R.id.segmented_pattern)).check(segment);
		screen.findViewById(R.id.set).performClick();
		// A save counts only when the latest toast is the success text.
		return screen.getString(R.string.pattern_set_success).equals(ShadowToast.getTextOfLatestToast());
	}

	private static String row(Activity screen, int row) {
		// Joins the cells of display row 0 or row 1 into one string.
		ViewGroup cells = screen.findViewById(row == 0 ? R.id.screen_line_0 : R.id.screen_line_1);
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < cells.getChildCount(); i++) {
			text.append(((TextView) cells.getChildAt(i)).getText());
		}
		return text.toString();
	}

	/** Connects to the board, opens the Configuration tab and taps its row at position. */
	private Activity openRow(int position) throws Exception {
		Host.startBluetoothService();
		group = Host.connect(5000).get();
		// A non-negative customerNumber and a non-zero status flag show that the first board reads
		// have come back.
		waitFor(() -> Definition.customerNumber >= 0 && WelcomeActivity.getElevatorStatusData().getLiftStatusFlag(group) != 0);
		ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS); // the group's delayed version reads
		// iv_setting opens the Configuration tab inside the group.
		group.findViewById(R.id.iv_setting).performClick();
		ListView rows = current().findViewById(R.id.configurationListView);
		rows.performItemClick(rows.getAdapter().getView(position, null, rows), position, position);
		ShadowLooper.idleMainLooper();
		// Rows 3 and 5 open directly; every other row first shows a password dialog, answered with
		// the board's user password.
		if (position != 3 && position != 5) { // the others ask for a password while the lift has a status
			answer(ShadowDialog.getLatestDialog(), "12345678");
		}
		// Waits until the tapped row's screen has replaced the list.
		waitFor(() -> !(current() instanceof ConfigurationActivity));
		return current();
	}

	/** Types text into the dialog's field and presses its OK. */
	private static void answer(Dialog dialog, String text) {
		((EditText) ((ESDialog) dialog).getView()).setText(text);
		dialog.findViewById(R.id.es_dialog_positiveButton).performClick();
	}

	private Activity current() {
		return group.getLocalActivityManager().getCurrentActivity();
	}

	/** Turns the picker's spinners to values, as a user's scroll does. */
	private static void pick(View picker, int... values) {
		for (int i = 0; i < values.length; i++) {
			// Each child of the picker is one NumberPicker, taken in the order of values.
			NumberPicker spinner = (NumberPicker) ((ViewGroup) picker).getChildAt(i);
			int old = spinner.getValue();
			spinner.setValue(values[i]);
			// setValue alone does not call the change listener, so it is called here with the old
			// and new values.
			shadowOf(spinner).getOnValueChangeListener().onValueChange(spinner, old, values[i]);
		}
	}

	/**
	 * Checks up to 501 times, about 5 s of sleeps with the main looper run between checks, then
	 * fails the test if the condition never held.
	 */
	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		boolean met = condition.getAsBoolean();
		for (int i = 0; i < 500 && !met; i++) {
			Thread.sleep(10);
			ShadowLooper.idleMainLooper();
			met = condition.getAsBoolean();
		}
		assertEquals(true, met);
	}
}
