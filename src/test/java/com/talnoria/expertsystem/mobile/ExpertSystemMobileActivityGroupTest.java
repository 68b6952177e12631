/*
 * Robolectric tests open the tab group from the launcher, once in free look and otherwise after
 * connecting to a Board, then idle the main looper until the screens show what the board sent.
 * BaseActivity keeps the status data in a static field, so setUp gives each test a fresh
 * ElevatorStatusData. tearDown stops the Bluetooth service and closes the board after every test.
 * The heartbeat and firmware tests write their board data before connect(), so the first answers
 * already carry it. Small helpers read texts and drawable resource ids, and waitFor caps every
 * poll so that a condition which never holds fails an assertion.
 */
package com.talnoria.expertsystem.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.talnoria.expertsystem.mobile.activities.error.ErrorActivity;
import com.talnoria.expertsystem.mobile.activities.more.HelpActivity;
import com.talnoria.expertsystem.mobile.activities.parameter.ParameterActivity;
import com.talnoria.expertsystem.mobile.activities.selfstudy.SelfstudyActivity;
import com.talnoria.expertsystem.mobile.activities.selfstudy.SelfstudyRunningActivity;
import com.talnoria.expertsystem.mobile.activities.setting.ConfigurationActivity;
import com.talnoria.expertsystem.mobile.base.BaseActivity;
import com.talnoria.expertsystem.mobile.common.Definition;
import com.talnoria.expertsystem.mobile.common.util.PrefUtil;
import com.talnoria.expertsystem.mobile.data.ElevatorStatusData;
import com.talnoria.expertsystem.mobile.data.Pattern;
import com.talnoria.expertsystem.mobile.dialog.ESDialog;
import com.talnoria.expertsystem.mobile.host.Board;
import com.talnoria.expertsystem.mobile.host.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/** The tab group as the launcher opens it: free look, and connected to the board stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ExpertSystemMobileActivityGroupTest {

	private final Board board = new Board();

	@Before
	public void setUp() {
		BaseActivity.mElevatorStatusData = new ElevatorStatusData();
	}

	@After
	public void tearDown() throws Exception {
		Host.stopBluetoothService();
		board.close();
	}

	@Test
	public void freeLookOpensEveryTabWithoutABoard() throws Exception {
		// board.install() is not called here, so no board answers and the info bar keeps the
		// unconnected text checked below.
		Host.startBluetoothService();
		Activity welcome = Host.launch().get();
		welcome.findViewById(R.id.welcome_free_look).performClick();
		ExpertSystemMobileActivityGroup group = open(
				Host.waitForStartedActivity(welcome, ExpertSystemMobileActivityGroup.class, 1000));
		assertEquals(welcome.getString(R.string.info_bar_bluetooth_unconnect), text(group, R.id.info_mode));
		// tabs and screens are parallel arrays: clicking the i-th tab must leave the i-th activity
		// current.
		int[] tabs = {R.id.iv_selfstudy, R.id.iv_error, R.id.iv_setting, R.id.iv_help, R.id.iv_parameter};
		Class<?>[] screens = {SelfstudyActivity.class, ErrorActivity.class, ConfigurationActivity.class,
				HelpActivity.class, ParameterActivity.class};
		for (int i = 0; i < tabs.length; i++) {
			group.findViewById(tabs[i]).performClick();
			// The local activity manager only switches screens once the posted work has run, so
			// the looper is idled before each check.
			ShadowLooper.idleMainLooper();
			assertEquals(screens[i], group.getLocalActivityManager().getCurrentActivity().getClass());
		}
	}

	@Test
	public void heartbeatFillsTheInfoBarAndMarksAFault() throws Exception {
		// 1.50 m/s up, floor 3; automatic, in service, full load, door locked
		System.arraycopy(new byte[] {(byte) 150, 0, 3, 0x4B, 0x01}, 0, board.status, 0, 5);
		ExpertSystemMobileActivityGroup group = connect();
		// The status arrives asynchronously, so the first field is polled and the later assertions
		// rely on it having arrived; the speed byte 150 is shown as 1.50.
		waitFor(() -> text(group, R.id.info_floor).equals(" 3" + group.getString(R.string.info_bar_floor_name)));
		assertEquals(group.getString(R.string.debugtool_auto), text(group, R.id.info_mode));
		assertEquals(" 1.50m/s", text(group, R.id.info_speed));
		assertEquals(View.VISIBLE, group.findViewById(R.id.info_speed_arrow_up).getVisibility());
		assertEquals(View.GONE, group.findViewById(R.id.info_speed_arrow_down).getVisibility());
		assertEquals(" " + group.getString(R.string.debugtool_door_locked), text(group, R.id.info_door_status));
		assertEquals(" " + group.getString(R.string.debugtool_fullload), text(group, R.id.info_car_status));
		assertEquals(R.drawable.ic_error, drawable(group, R.id.iv_error));

		// The status bytes are changed in place on a live connection, so only a later heartbeat
		// can bring the new values.
		board.status[3] |= 0x04; // fault flag, code 5
		board.status[6] = 5;
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS); // next heartbeat
		waitFor(() -> drawable(group, R.id.iv_error) == R.drawable.ic_error_mark);
		// The toast ends with "ER" plus the code written to byte 6, so 5 gives "ER5".
		assertEquals(group.getString(R.string.error_info) + "ER5", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void firmwareVersionChoosesThePattern() throws Exception {
		board.set(0xC038, 1031234567L, 4); // family 103
		ExpertSystemMobileActivityGroup group = connect();
		PrefUtil pref = PrefUtil.getInstance(group);
		// Right after connecting, MU_V6 is the stored pattern; the firmware-based choice only
		// comes with the later reads.
		assertEquals(Pattern.MU_V6, pref.get("pattern"));
		waitFor(() -> Definition.customerNumber >= 0);
		// At most 30 rounds of 100 ms of looper time give 3 s, twice the 1.5 s delay, and each
		// round sleeps 20 ms so the board thread can answer.
		for (int i = 0; i < 30 && !Pattern.NS01.equals(pref.get("pattern")); i++) { // the reads go at 1.5 s
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
			Thread.sleep(20);
		}
		assertEquals(Pattern.NS01, pref.get("pattern"));
	}

	@Test
	public void protectedScreenOpensOnlyForTheRightPassword() throws Exception {
		ExpertSystemMobileActivityGroup group = connect();
		// The tap is delayed until both the customer number and the raw status have come in over
		// the connection.
		waitFor(() -> Definition.customerNumber >= 0 && BaseActivity.mElevatorStatusData.getRawData() != null);
		group.findViewById(R.id.iv_selfstudy).performClick();
		ShadowLooper.idleMainLooper();

		// A wrong password must only raise the toast and leave the self-study list current.
		enterPassword(group, "11111111");
		waitFor(() -> group.getString(R.string.parameter_setting_password_dialog_wrongword)
				.equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(SelfstudyActivity.class, group.getLocalActivityManager().getCurrentActivity().getClass());

		enterPassword(group, "88888888");
		waitFor(() -> group.getLocalActivityManager().getCurrentActivity() instanceof SelfstudyRunningActivity);
		assertEquals(0, ExpertSystemMobileActivityGroup.PERMISSION);
	}

	/** Taps the first learning run on the self-study tab and answers the password dialog. */
	private static void enterPassword(ExpertSystemMobileActivityGroup group, String password) {
		ListView list = group.getLocalActivityManager().getCurrentActivity().findViewById(R.id.selfstudyListView);
		list.performItemClick(null, 0, 0);
		// Relies on the item click opening an ESDialog whose view is an EditText; any other dialog
		// makes these casts throw.
		ESDialog dialog = (ESDialog) ShadowDialog.getLatestDialog();
		((EditText) dialog.getView()).setText(password);
		dialog.findViewById(R.id.es_dialog_positiveButton).performClick();
	}

	/** Connects from the launcher with a saved address, as a technician does, and opens the group. */
	private ExpertSystemMobileActivityGroup connect() throws Exception {
		board.install();
		Host.startBluetoothService();
		return Host.connect(5000).get();
	}

	private static ExpertSystemMobileActivityGroup open(Intent intent) {
		return Robolectric.buildActivity(ExpertSystemMobileActivityGroup.class, intent).setup().get();
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static int drawable(Activity activity, int id) {
		// Drawables are compared by the resource id they were built from, not by their pixels.
		return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	/** Idles the main looper (the board answers on its own thread) until the condition holds. */
	private static void waitFor(Callable<Boolean> condition) throws Exception {
		// 300 rounds of 10 ms cap the wait at about 3 s of real time; the last check repeats the
		// condition so a timeout fails the assertion.
		for (int i = 0; i < 300 && !condition.call(); i++) {
			Thread.sleep(10);
			ShadowLooper.idleMainLooper();
		}
		assertTrue(condition.call());
	}
}
