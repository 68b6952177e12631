/*
 * Tests the activation screen reached through the Help tab of a group connected to a Board.
 * openActivation starts the WebServer, installs the board with a base number at 0x6220, and grants
 * fine location. It also binds NetworkChangeService, connects, grants the permission after the
 * server's answer, and turns GPS on. The tests cover one-key activation refused by the server, a
 * typed driver code refused by the board, and base number errors that leave the inputs enabled.
 * They check that the board's 4 bytes at 0x83E0 still read 0 and that reopening leaves a single
 * location listener. tearDown closes the board that every test creates.
 */
package com.talnoria.expertsystem.mobile.activities.more;

import static com.talnoria.expertsystem.mobile.activities.more.HelpTabTest.pick;
import static com.talnoria.expertsystem.mobile.activities.more.HelpTabTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.widget.EditText;
import android.widget.RadioButton;

import com.talnoria.expertsystem.mobile.ExpertSystemMobileActivityGroup;
import com.talnoria.expertsystem.mobile.R;
import com.talnoria.expertsystem.mobile.common.util.PrefUtil;
import com.talnoria.expertsystem.mobile.host.Board;
import com.talnoria.expertsystem.mobile.host.Host;
import com.talnoria.expertsystem.mobile.host.WebServer;
import com.talnoria.expertsystem.mobile.service.NetworkChangeService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ActiveActivityTest {

	/**
	 * Board addresses: the base number is read from 0x6220, and the 4 bytes at 0x83E0 are checked
	 * after each attempt.
	 */
	private static final int DRIVER_BASE_NUMBER = 0x6220, DRIVER_CODE = 0x83E0;
	private Board board;

	@After
	public void tearDown() throws Exception {
		// Each test calls openActivation, which always sets board.
		board.close();
	}

	/** Connected group -> Help -> activation: status and base number read, the server refuses, nothing is written. */
	@Test
	public void oneKeyActivationAsksTheServerWithTheLocationAndIsRefused() throws Exception {
		Activity active = openActivation();
		// The shadow location manager lets the test send GPS fixes into the screen.
		ShadowLocationManager gps = shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE));
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(31.2);
		here.setLongitude(121.4);
		ShadowToast.reset();
		active.findViewById(R.id.btn_active).performClick();
		String refused = active.getString(R.string.no_permission);
		WebServer.awaitReply(() -> { // the phone's clock runs on and the GPS keeps fixing
			// Each poll moves the clock on by 20 ms and sends the location again with the current
			// time, so the screen keeps getting fresh fixes.
			ShadowSystemClock.advanceBy(Duration.ofMillis(20));
			here.setTime(System.currentTimeMillis());
			here.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
			gps.simulateLocation(here);
			return refused.equals(ShadowToast.getTextOfLatestToast());
		});
		assertEquals(refused, ShadowToast.getTextOfLatestToast());
		// Zero here shows that the refused activation wrote no driver code.
		assertEquals(0, board.get(DRIVER_CODE, 4));
	}

	/** Step mode on the driver board: the code typed in is written to 0x83E0, and the board refuses it. */
	@Test
	public void aDriverCodeTypedInIsRefused() throws Exception {
		Activity active = openActivation();
		((RadioButton) active.findViewById(R.id.seg1)).setChecked(true);
		((EditText) active.findViewById(R.id.tv_info)).setText("12345678");
		ShadowToast.reset();
		active.findViewById(R.id.btn_active).performClick();
		String failed = active.getString(R.string.ibl6_active_fail);
		WebServer.awaitReply(() -> failed.equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(failed, ShadowToast.getTextOfLatestToast());
		assertEquals(0, board.get(DRIVER_CODE, 4));
	}

	/** Step mode, calculate: a base number that is not a number, then one with no location fix in ten seconds, leave the inputs usable. */
	@Test
	public void aBaseNumberThatFailsLeavesTheInputsUsable() throws Exception {
		Activity active = openActivation();
		((RadioButton) active.findViewById(R.id.seg1)).setChecked(true);
		EditText input = active.findViewById(R.id.et_input);
		// "12a4" is not a number: it is refused at once with a toast and the inputs stay enabled.
		input.setText("12a4");
		active.findViewById(R.id.btn_calc).performClick();
		assertEquals(active.getString(R.string.ibl6_pls_input_right_basenumber), ShadowToast.getTextOfLatestToast());
		assertTrue(input.isEnabled() && active.findViewById(R.id.btn_calc).isEnabled());

		input.setText("12345678"); // no GPS fix arrives
		active.findViewById(R.id.btn_calc).performClick();
		// A valid base number disables the input while the screen waits for a location fix. None
		// arrives in this test, so the attempt ends in a failure toast and the inputs are enabled
		// again.
		assertFalse(input.isEnabled());
		String failed = active.getString(R.string.ibl6_active_fail);
		WebServer.awaitReply(() -> failed.equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(failed, ShadowToast.getTextOfLatestToast());
		assertTrue(input.isEnabled() && active.findViewById(R.id.btn_calc).isEnabled());
	}

	/** The activation screen opened again: the location updates of the one it replaced have ended. */
	@Test
	public void aClosedActivationScreenStopsItsLocationUpdates() throws Exception {
		Activity active = openActivation();
		// Reopens activation from Help row 2 through the group. Exactly one listener afterwards
		// means the screen it replaced removed its own.
		pick(tap((ExpertSystemMobileActivityGroup) active.getParent(), R.id.iv_help), R.id.helpListView, 2);
		ShadowLocationManager gps = shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE));
		assertEquals(1, gps.getLocationUpdateListeners().size());
	}

	/** Connected group, its permission answered by the server and then granted, GPS on -> Help -> activation. */
	private Activity openActivation() throws Exception {
		WebServer.start();
		board = new Board().install();
		// The base number the screen reads in 4 bytes.
		board.set(DRIVER_BASE_NUMBER, 12345678, 4);
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		// Binding NetworkChangeService returns the binder of a service built by Robolectric, so
		// the group's bind succeeds.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, NetworkChangeService.class),
				new ComponentName(app, NetworkChangeService.class),
				Robolectric.setupService(NetworkChangeService.class).onBind(new Intent()));
		Host.startBluetoothService();
		ExpertSystemMobileActivityGroup group = Host.connect(5000).get();
		// Waits for the server's answer, stored as "0", then sets "1" so the screen treats the
		// permission as granted.
		WebServer.awaitReply(() -> "0".equals(PrefUtil.getInstance(group).get("hasPermission")));
		PrefUtil.getInstance(group).set("hasPermission", "1");
		ShadowLocationManager gps = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
		// Both the location setting and the GPS provider are turned on, so the screen can ask for
		// fixes.
		gps.setLocationEnabled(true);
		gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		// Row 2 of the Help list opens the activation screen.
		pick(tap(group, R.id.iv_help), R.id.helpListView, 2);
		Activity active = group.getLocalActivityManager().getCurrentActivity();
		assertEquals(ActiveActivity.class, active.getClass());
		return active;
	}
}
