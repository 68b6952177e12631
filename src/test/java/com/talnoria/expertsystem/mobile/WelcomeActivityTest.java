package com.talnoria.expertsystem.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.Button;

import com.talnoria.expertsystem.mobile.common.util.PrefUtil;
import com.talnoria.expertsystem.mobile.communication.bluetooth.BluetoothService;
import com.talnoria.expertsystem.mobile.host.Board;
import com.talnoria.expertsystem.mobile.host.Host;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest {

	private Board board;

	@After
	public void tearDown() throws Exception {
		if (board != null) {
			board.close();
		}
	}

	@Test
	public void launcherShowsConnectFreeLookAndSearch() throws Exception {
		Host.startBluetoothService();
		Activity welcome = Host.launch().get();
		assertEquals(WelcomeActivity.class, welcome.getClass());
		Button connect = welcome.findViewById(R.id.welcome_connect_bluetooth);
		assertEquals(View.VISIBLE, connect.getVisibility());
		assertTrue(connect.isEnabled());
		assertEquals(View.VISIBLE, welcome.findViewById(R.id.welcome_free_look).getVisibility());
		assertEquals(View.VISIBLE, welcome.findViewById(R.id.welcome_config).getVisibility());
	}

	@Test
	public void connectWithSavedAddressOpensTheGroup() throws Exception {
		board = new Board().install();
		BluetoothService service = Host.startBluetoothService();
		Activity welcome = Host.launch().get();
		PrefUtil.getInstance(welcome).set("BT_MAC_ADDRESS", "00:11:22:33:44:55");
		welcome.findViewById(R.id.welcome_connect_bluetooth).performClick();
		Host.waitForStartedActivity(welcome, ExpertSystemMobileActivityGroup.class, 5000);
		assertTrue(service.isConnected());
	}

	@Test
	public void refusedConnectionReenablesConnect() throws Exception {
		BluetoothService service = Host.startBluetoothService();
		Activity welcome = Host.launch().get();
		PrefUtil.getInstance(welcome).set("BT_MAC_ADDRESS", "00:11:22:33:44:55");
		Button connect = welcome.findViewById(R.id.welcome_connect_bluetooth);
		connect.performClick();
		for (int i = 0; i < 200 && !connect.isEnabled(); i++) {
			Thread.sleep(10);
			ShadowLooper.idleMainLooper();
		}
		assertTrue(connect.isEnabled());
		assertFalse(service.isConnected());
		assertEquals(welcome.getString(R.string.common_connect_fail), ShadowToast.getTextOfLatestToast());
	}
}
