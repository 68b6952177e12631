/*
 * Drives the Parameter tab's debug page against a Board. The tests set that board register by
 * register, and it answers over the Bluetooth service started in openGroup. Each test sets
 * registers and status bytes, connects through the launcher, and reaches a debug row through
 * debugPage or open. It then polls with until or answered while the board replies on another
 * thread. Results are read back from the screens, from board.get and from board.operationLog.
 * tearDown disconnects, waits for the link's reader threads and clears the group's static service
 * fields, so each test starts on a new link.
 */
package com.talnoria.expertsystem.mobile.activities.parameter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.talnoria.expertsystem.mobile.ExpertSystemMobileActivityGroup;
import com.talnoria.expertsystem.mobile.R;
import com.talnoria.expertsystem.mobile.base.BaseActivity;
import com.talnoria.expertsystem.mobile.common.util.DataUtil;
import com.talnoria.expertsystem.mobile.common.util.PrefUtil;
import com.talnoria.expertsystem.mobile.communication.bluetooth.BluetoothService;
import com.talnoria.expertsystem.mobile.communication.bluetooth.command.WriteInnerCommand;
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
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** The Parameter tab's debug page: floor selector, motor jog, call test, communication test. */
@RunWith(RobolectricTestRunner.class)
public class DebugPageTest {

	/**
	 * JUnit creates a new instance for each test, so each test gets its own board.
	 */
	private final Board board = new Board();
	/**
	 * Set by openGroup and disconnected in tearDown. It stays null in tests that never connect.
	 */
	private BluetoothService service;

	@After
	public void tearDown() throws Exception {
		if (service != null) {
			service.disconnect();
		}
		board.close();
		// The link's reader thread reports the loss late; let it do so before the next test.
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			// Only the link's reader threads are joined, each for at most 5000 ms.
			if (thread.getClass().getName().endsWith("BluetoothService$ConnectedThread")) {
				thread.join(5000);
			}
		}
		// A phone starts the next session in a fresh process: no group keeps the old service.
		ReflectionHelpers.setStaticField(ExpertSystemMobileActivityGroup.class, "mBluetoothService", null);
		ReflectionHelpers.setStaticField(ExpertSystemMobileActivityGroup.class, "mBinder", null);
	}

	@Test
	public void selectorShowsFloorsAndCallsAndSendsCarCallAndDoorCodes() throws Exception {
		// Five floors with two-door mode on. The test later expects status byte 2, set to 4, to
		// appear as the floor number "4".
		board.set(Board.TOTAL_FLOOR, 5, 1);
		board.set(Board.TWO_DOOR_MODE, 1, 1);
		board.set(0xC050, 0x02, 1); // up call at floor 2
		board.status[2] = 4;
		automatic();
		ListView rows = debugPage(openGroup());
		// Row 0 starts SelectorActivity outside the group, so its intent is taken from the
		// application and the activity is built by hand.
		rows.performItemClick(rows.getChildAt(0), 0, 0);
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		Activity selector = Robolectric.buildActivity(SelectorActivity.class, next).setup().get();
		TextView floorNumber = selector.findViewById(R.id.txt_floor_number);
		// The first poll result has arrived once the floor number reads "4".
		until(() -> "4".contentEquals(floorNumber.getText()));

		ViewGroup storeys = selector.findViewById(R.id.ll_storey_container);
		// Five floors give three rows of two buttons, rows holding floors 1–2, 3–4 and 5. Row 1's
		// left button is floor 3, and row 2's right button is invisible.
		assertEquals(3, storeys.getChildCount());
		Button floor3 = storeys.getChildAt(1).findViewById(R.id.btn_floor_left);
		assertEquals("3", floor3.getText().toString());
		assertEquals(View.INVISIBLE, storeys.getChildAt(2).findViewById(R.id.btn_floor_right).getVisibility());
		ImageView up2 = storeys.getChildAt(0).findViewById(R.id.img_floor_up_right);
		// The up call at floor 2 lights the up icon on row 0's right button.
		assertEquals(R.drawable.selector_floor_up_on, shadowOf(up2.getDrawable()).getCreatedFromResId());
		assertEquals(View.VISIBLE, selector.findViewById(R.id.two_door_mode_layout).getVisibility());

		// Floor 3 sets bit 2 (0x04) of the car-call register. The next polling round then turns
		// that button's text red.
		floor3.performClick();
		until(() -> board.get(Board.CAR_CALLS, 1) == 0x04);
		ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS); // the next polling round
		int red = selector.getResources().getColor(R.color.red);
		until(() -> floor3.getCurrentTextColor() == red);

		selector.findViewById(R.id.img_btn_open_front_door).performClick();
		selector.findViewById(R.id.img_btn_close_back_door).performClick();
		// Opening the front door and closing the back door log operation codes 2 and 10.
		until(() -> board.operationLog.containsAll(Arrays.asList(2, 10)));
		selector.findViewById(R.id.btn_selector_close).performClick();
		assertTrue(selector.isFinishing());
	}

	@Test
	public void motorJogIsRefusedInAutomaticThenSavesRunsAndStops() throws Exception {
		board.set(0x80E2, 3, 1); // speed source: the phone
		// A saved speed that the save below overwrites with 0.
		board.set(0x8108, 12345, 4);
		// Operation 0x10 is answered with {3, 0x05}. The stop reports this as the failed text with
		// error code "05".
		board.operations.put(0x10, new int[][] {{3, 0x05}});
		automatic();
		ExpertSystemMobileActivityGroup group = openGroup();
		Activity parameter = group.getLocalActivityManager().getCurrentActivity();
		ListView rows = debugPage(group);
		// In automatic status the jog row is refused with a toast, and the parameter screen stays
		// current.
		rows.performItemClick(rows.getChildAt(2), 2, 2);
		assertEquals(parameter.getString(R.string.parmeter_not_repair_status), ShadowToast.getTextOfLatestToast());
		assertEquals(parameter, group.getLocalActivityManager().getCurrentActivity());

		board.status[4] = 0; // locked: a repair status
		ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS); // the next heartbeat
		// The row is retried only after the heartbeat shows lift status flag 3.
		until(() -> BaseActivity.mElevatorStatusData.getLiftStatusFlag(parameter) == 3);
		Activity motor = open(group, 2, MotorRunningActivity.class);
		RadioGroup modes = motor.findViewById(R.id.motor_running_radio_group);
		modes.getChildAt(1).performClick(); // inching
		motor.findViewById(R.id.motor_running_save).performClick();
		until(() -> motor.getString(R.string.setupwizard_text_uploadsuccess).equals(ShadowToast.getTextOfLatestToast()));
		// The save replaces 12345 with 0 in the four-byte register 0x8108.
		assertEquals(0, board.get(0x8108, 4));
		motor.findViewById(R.id.motor_running_run).performClick();
		// Run sends 0x0F and stop sends 0x10. answered waits for each reply without idling, so the
		// loading dialog cannot push the looper clock past the reply timeout.
		answered(1);
		until(() -> motor.getString(R.string.motor_running_success).equals(ShadowToast.getTextOfLatestToast()));
		motor.findViewById(R.id.motor_running_stop).performClick();
		answered(2);
		String failed = motor.getString(R.string.motor_running_failed) + motor.getString(R.string.motor_running_error_code) + "05";
		until(() -> failed.equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(Arrays.asList(0x0F, 0x10), board.operationLog);
	}

	@Test
	public void motorJogSavesTheDisplayedSpeedAfterAStep() throws Exception {
		board.set(0x80E2, 3, 1); // speed source: the phone
		board.status[3] = 0x03;
		board.status[4] = 0; // locked: a repair status
		Activity motor = open(openGroup(), 2, MotorRunningActivity.class);
		((RadioGroup) motor.findViewById(R.id.motor_running_radio_group)).getChildAt(1).performClick(); // inching
		ShadowLooper.idleMainLooper();
		TextView speed = motor.findViewById(R.id.motor_running_speed);
		speed.setText("0.06");
		View add = motor.findViewById(R.id.motor_running_add);
		// Holding add steps the speed by 0.01, from 0.06 to 0.07. Releasing stops the steps, and
		// the save writes 70, which is 0.07 × 1000.
		add.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		until(() -> "0.07".contentEquals(speed.getText())); // one slow step of 0.01
		add.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		motor.findViewById(R.id.motor_running_save).performClick();
		until(() -> motor.getString(R.string.setupwizard_text_uploadsuccess).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(70, board.get(0x8108, 4));
	}

	@Test
	public void callTestSendsTheFloorCallAndShowsTheReply() throws Exception {
		board.set(Board.TOTAL_FLOOR, 4, 1);
		// Operation 0xFF02 is answered with {0, 0} and 0xFF04 with {3, 0x21}.
		board.operations.put(0xFF02, new int[][] {{0, 0}});
		board.operations.put(0xFF04, new int[][] {{3, 0x21}});
		Activity calling = open(openGroup(), 3, CallingTestActivity.class);
		ListView floors = calling.findViewById(R.id.calling_test_listview);
		until(() -> floors.getAdapter().getCount() == 4);
		layout(floors);
		// Expected dialog text by row: success for row 0, invalid for row 1, and failure with code
		// 21 for row 3. Row 2 is never tapped, so it holds null.
		String[] expected = {calling.getString(R.string.calling_test_running_success),
				calling.getString(R.string.calling_test_invalid), null,
				calling.getString(R.string.calling_test_running_failed) + "21"};
		int[] tapped = {0, 1, 3};
		for (int i = 0; i < tapped.length; i++) {
			int row = tapped[i];
			((ViewGroup) floors.getChildAt(row)).getChildAt(1).performClick();
			answered(i + 1);
			until(() -> expected[row].contentEquals(message(ShadowDialog.getLatestDialog())));
		}
		// Only the successful call, floor 1, reaches the car-call register, as bit 0.
		assertEquals(0x01, board.get(Board.CAR_CALLS, 1));
		assertEquals(Arrays.asList(0xFF01, 0xFF02, 0xFF04), board.operationLog);
	}

	@Test
	public void communicationTestShowsTheFourLinks() throws Exception {
		board.set(0xC065, 0b10_11_01_00, 1);
		Activity test = open(openGroup(), 4, CommunicationTestActivity.class);
		TextView[] links = {test.findViewById(R.id.communication_test_status0),
				test.findViewById(R.id.communication_test_status1),
				test.findViewById(R.id.communication_test_status2),
				test.findViewById(R.id.communication_test_status3)};
		until(() -> links[0].length() > 0);
		// Pairs from the high bits down, the middle two swapped.
		assertEquals("ET ER ER OK", links[0].getText() + " " + links[1].getText() + " " + links[2].getText()
				+ " " + links[3].getText());
	}

	@Test
	public void carCallBitmapHasOneBitPerFloorFromBitZeroOfByteZero() {
		// Floor n sets bit n mod 8 of byte n / 8. Floor 9 gives byte 1 bit 1 (0x02), floor 63
		// gives byte 7 bit 7 (0x80), and floor 64 lies past the eight bytes, so the result is all
		// zero.
		assertArrayEquals(new byte[] {0x01, 0, 0, 0, 0, 0, 0, 0}, new WriteInnerCommand(0, null).getPureCommandBytes());
		assertArrayEquals(new byte[] {0, 0x02, 0, 0, 0, 0, 0, 0}, new WriteInnerCommand(9, null).getPureCommandBytes());
		byte[] top = new WriteInnerCommand(63, null).getPureCommandBytes();
		assertEquals((byte) 0x80, top[7]);
		assertTrue(DataUtil.getBooleanFrom(top, 63));
		assertFalse(DataUtil.getBooleanFrom(top, 62));
		assertArrayEquals(new byte[8], new WriteInnerCommand(64, null).getPureCommandBytes());
	}

	/** Live status: automatic, in service. */
	private void automatic() {
		board.status[3] = 0x03;
		board.status[4] = 0x01;
	}

	private ExpertSystemMobileActivityGroup openGroup() throws Exception {
		// The board must be installed before the service starts, so the connection finds it.
		board.install();
		service = Host.startBluetoothService();
		Activity welcome = Host.launch().get();
		ShadowLooper.idleMainLooper(); // the service binding reaches the launcher
		// A saved address gives Connect a target; the group is then built from the intent the
		// launcher starts.
		PrefUtil.getInstance(welcome).set("BT_MAC_ADDRESS", "00:11:22:33:44:55");
		welcome.findViewById(R.id.welcome_connect_bluetooth).performClick();
		Intent intent = Host.waitForStartedActivity(welcome, ExpertSystemMobileActivityGroup.class, 5000);
		ExpertSystemMobileActivityGroup group = Robolectric.buildActivity(ExpertSystemMobileActivityGroup.class, intent)
				.setup().get();
		until(() -> BaseActivity.mElevatorStatusData.getRawData() != null); // the first heartbeat
		return group;
	}

	/** Taps a debug page row, gives the factory password when asked, and returns the screen opened. */
	private Activity open(ExpertSystemMobileActivityGroup group, int row, Class<?> screen) throws Exception {
		ListView rows = debugPage(group);
		rows.performItemClick(rows.getChildAt(row), row, row);
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Only rows that ask for a password show an ESDialog with an EditText as its view. Other
		// rows open at once, so the dialog is filled only when one is present.
		if (dialog instanceof ESDialog && ((ESDialog) dialog).getView() instanceof EditText) {
			((EditText) ((ESDialog) dialog).getView()).setText("88888888");
			dialog.findViewById(R.id.es_dialog_positiveButton).performClick();
		}
		// Waits for the requested screen class, because with a password the screen opens only
		// after the dialog is confirmed.
		until(() -> screen.isInstance(group.getLocalActivityManager().getCurrentActivity()));
		return group.getLocalActivityManager().getCurrentActivity();
	}

	private ListView debugPage(ExpertSystemMobileActivityGroup group) {
		Activity parameter = group.getLocalActivityManager().getCurrentActivity();
		// param_menu_item3 switches the pager to the debug page. The pager holds several list
		// views, so the right one is found by its first item, the first debug group name.
		parameter.findViewById(R.id.param_menu_item3).performClick();
		ShadowLooper.idleMainLooper();
		String first = parameter.getResources().getStringArray(R.array.debug_parameter_group_names)[0];
		ListView rows = find(parameter.findViewById(R.id.vPager), first);
		// Without layout the list has no child views, and getChildAt would return null.
		layout(rows);
		return rows;
	}

	/**
	 * Depth-first search that returns the first ListView whose item 0 equals first, or null if
	 * there is none.
	 */
	private static ListView find(View view, String first) {
		if (view instanceof ListView && ((ListView) view).getCount() > 0
				&& first.equals(((ListView) view).getItemAtPosition(0))) {
			return (ListView) view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			ListView found = find(((ViewGroup) view).getChildAt(i), first);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	private static void layout(View view) {
		view.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, 720, 1280);
	}

	private static CharSequence message(Dialog dialog) {
		return dialog == null ? null : ((TextView) dialog.findViewById(R.id.es_dialog_message)).getText();
	}

	/**
	 * Waits, without idling, until the board has answered the count-th operation code: a loading
	 * dialog's endless spin moves the looper clock at the next idle, past the reply timeout.
	 */
	private void answered(int count) throws InterruptedException {
		// Busy-waits up to 10 s for the operation log to reach count entries. It then waits 100 ms
		// more so the reply can be read.
		for (long end = System.currentTimeMillis() + 10000; board.operationLog.size() < count
				&& System.currentTimeMillis() < end;) {
			Thread.sleep(5);
		}
		Thread.sleep(100);
	}

	/** Idles the main looper while the board answers until the condition holds; fails after 10 s. */
	private static void until(BooleanSupplier condition) throws InterruptedException {
		// Sleeps before each idle so the board thread has time to answer. The condition is checked
		// only after idling.
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end;) {
			Thread.sleep(20);
			ShadowLooper.idleMainLooper();
			if (condition.getAsBoolean()) {
				return;
			}
		}
		throw new AssertionError("condition not met within 10 s");
	}
}
