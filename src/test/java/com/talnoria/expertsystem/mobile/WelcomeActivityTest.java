/*
 * Robolectric tests of the launcher screen: Host starts the BluetoothService and launches the
 * screen, and a Board answers as the controller, over Bluetooth after install() or over TCP after
 * listen(port). Each test clicks, long-clicks or searches, then idles the main looper while the
 * connect or scan completes on other threads. It then checks the service's connection state, the
 * latest toast, the saved preference or the activity that was started. tearDown stops the service
 * after every test and closes a board only if the test created one.
 */
package com.talnoria.expertsystem.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.talnoria.expertsystem.mobile.common.Definition;
import com.talnoria.expertsystem.mobile.common.util.PrefUtil;
import com.talnoria.expertsystem.mobile.communication.bluetooth.BluetoothService;
import com.talnoria.expertsystem.mobile.host.Board;
import com.talnoria.expertsystem.mobile.host.Host;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest {

	/**
	 * Set only by tests that need a board to answer; the other tests leave it null, which is why
	 * tearDown checks it.
	 */
	private Board board;

	@After
	public void tearDown() throws Exception {
		// Runs after every test, even one that failed, so the next test starts its own service.
		Host.stopBluetoothService();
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
		// The connect click reads this saved address, so it must be stored before the click. It is
		// stored after launch because PrefUtil is reached through the launched activity.
		PrefUtil.getInstance(welcome).set("BT_MAC_ADDRESS", "00:11:22:33:44:55");
		welcome.findViewById(R.id.welcome_connect_bluetooth).performClick();
		// Waits up to 5000 ms for the launcher to start the group activity, which follows only a
		// successful connection.
		Host.waitForStartedActivity(welcome, ExpertSystemMobileActivityGroup.class, 5000);
		assertTrue(service.isConnected());
	}

	@Test
	public void refusedConnectionReenablesConnect() throws Exception {
		// No Board is installed in this test, so the attempt to the saved address is refused.
		BluetoothService service = Host.startBluetoothService();
		Activity welcome = Host.launch().get();
		PrefUtil.getInstance(welcome).set("BT_MAC_ADDRESS", "00:11:22:33:44:55");
		Button connect = welcome.findViewById(R.id.welcome_connect_bluetooth);
		connect.performClick();
		// The button is disabled while the attempt runs. This polls up to 200 times, 10 ms apart
		// (about 2 s), idling the main looper each round so the posted failure handling can
		// re-enable it.
		for (int i = 0; i < 200 && !connect.isEnabled(); i++) {
			Thread.sleep(10);
			ShadowLooper.idleMainLooper();
		}
		assertTrue(connect.isEnabled());
		assertFalse(service.isConnected());
		assertEquals(welcome.getString(R.string.common_connect_fail), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void longPressConnectsOverWifiAndOpensTheGroup() throws Exception {
		BluetoothService service = Host.startBluetoothService();
		String address = service.getString(R.string.board_wifi_address);
		// The port is the text after the first colon of the board_wifi_address string; for example
		// "host:8000" gives 8000.
		board = new Board().listen(Integer.parseInt(address.substring(address.indexOf(':') + 1)));
		// The version key is set to 0x21 in 4 bytes so that the value loaded into
		// Definition.keyVersion can be told apart from its prior value.
		board.set(Board.KEY_VERSION, 0x21, 4);
		Activity welcome = Host.launch().get();
		welcome.findViewById(R.id.welcome_connect_bluetooth).performLongClick();
		Intent group = Host.waitForStartedActivity(welcome, ExpertSystemMobileActivityGroup.class, 5000);
		// waitForStartedActivity returns only the intent, so the group is built and set up from
		// it; that runs its startup, which sends the first request.
		Robolectric.buildActivity(ExpertSystemMobileActivityGroup.class, group).setup();
		// the group's first request (the password version) is answered over TCP
		for (int i = 0; i < 300 && Definition.keyVersion != 0x21; i++) {
			Thread.sleep(10);
			ShadowLooper.idleMainLooper();
		}
		assertEquals(0x21, Definition.keyVersion);
		assertTrue(service.isConnected());
	}

	@Test
	public void refusedWifiConnectionStaysOnTheLauncher() throws Exception {
		BluetoothService service = Host.startBluetoothService(); // nothing listens at the Wi-Fi address
		Activity welcome = Host.launch().get();
		// Clears anything queued at launch, so the null check at the end sees only what the long
		// press started.
		shadowOf(welcome).clearNextStartedActivities();
		welcome.findViewById(R.id.welcome_connect_bluetooth).performLongClick();
		// Checked without idling the looper: the refused Wi-Fi connection shows this toast before
		// performLongClick returns.
		assertEquals("WiFi连接错误", ShadowToast.getTextOfLatestToast());
		assertFalse(service.isConnected());
		assertNull(shadowOf(welcome).getNextStartedActivity());
	}

	@Test
	public void searchListsBoardsAndATapSavesTheChoice() throws Exception {
		Host.startBluetoothService();
		Activity welcome = Host.launch().get();
		ListView list = welcome.findViewById(R.id.welcome_device_list);
		// First search: the LE scan finds nothing, and classic discovery reports one board.
		search(welcome, null, device("00:11:22:33:44:01", "BOLUTEK-1"));
		assertEquals(1, list.getCount());
		// a second search, in which the board answers the LE scan and a phone answers discovery
		search(welcome, device("00:11:22:33:44:02", "BOLUTEK-2"), device("00:11:22:33:44:03", "Phone"));
		// Still one row after two devices were reported: the first search's board is gone, and the
		// tap below shows that the one row is the board found by the LE scan.
		assertEquals(1, list.getCount());
		// The ListView creates no child views until it is measured and laid out; without this,
		// getChildAt(0) would be null.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		list.performItemClick(list.getChildAt(0), 0, 0);
		// A board found by the LE scan is saved with the prefix "CC41_" before its address.
		assertEquals("CC41_00:11:22:33:44:02", PrefUtil.getInstance(welcome).get("BT_MAC_ADDRESS"));
		TextView message = ShadowDialog.getLatestDialog().findViewById(R.id.es_dialog_message);
		assertEquals(welcome.getString(R.string.common_config_success), message.getText().toString());
	}

	/** Taps search; the LE scan (5 s) reports le, then classic discovery reports classic. */
	private static void search(Activity welcome, BluetoothDevice le, BluetoothDevice classic) {
		// Under Robolectric this is the shadowed adapter, so the test can reach the LE callback
		// and the discovery state.
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		// The search button starts an LE scan. getSingleLeScanCallback below fails unless exactly
		// one scan callback is registered.
		welcome.findViewById(R.id.welcome_config).performClick();
		if (le != null) {
			shadowOf(adapter).getSingleLeScanCallback().onLeScan(le, -60, new byte[0]);
		}
		// Moving the main looper on by 5 s ends the LE scan, and the screen must then have started
		// classic discovery.
		ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
		assertTrue(adapter.isDiscovering());
		welcome.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, classic));
		// Discovery is cancelled and its finished broadcast is sent by hand, because the shadow
		// adapter sends no broadcast of its own.
		adapter.cancelDiscovery();
		welcome.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
		// Runs the work posted by the broadcasts, so the list is complete when search returns.
		ShadowLooper.idleMainLooper();
	}

	private static BluetoothDevice device(String address, String name) {
		// A shadow device with the given address and a visible name, as the screen's receivers get
		// it from a scan.
		BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
		shadowOf(device).setName(name);
		return device;
	}
}
