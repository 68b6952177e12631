/*
 * Drives the Help tab end to end under Robolectric. freeLook walks from the launcher into the tab
 * group without a board, with a NetworkChangeService binder registered for the bind. tap, pick and
 * text are the shared steps, and other test classes reuse them. Each test opens a help menu row
 * and checks what it starts: the manual in one of two PDF screens chosen by SDK level, the monitor
 * web page, Bluetooth settings, or account cancellation against the local WebServer. The menu's
 * row count follows the hasPermission preference, so tests that depend on it start the WebServer
 * first and wait for its reply.
 */
package com.talnoria.expertsystem.mobile.activities.more;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.talnoria.expertsystem.mobile.ExpertSystemMobileActivityGroup;
import com.talnoria.expertsystem.mobile.R;
import com.talnoria.expertsystem.mobile.WelcomeActivity;
import com.talnoria.expertsystem.mobile.common.util.PrefUtil;
import com.talnoria.expertsystem.mobile.host.Host;
import com.talnoria.expertsystem.mobile.host.WebServer;
import com.talnoria.expertsystem.mobile.pdfviewer.HorizontalListView;
import com.talnoria.expertsystem.mobile.pdfviewer.util.PdfReader;
import com.talnoria.expertsystem.mobile.service.NetworkChangeService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HelpTabTest {

	/** Launcher -> free look: the group without a board; binding reaches NetworkChangeService. */
	public static ExpertSystemMobileActivityGroup freeLook() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Intent bind = new Intent(app, NetworkChangeService.class);
		// Answers a bind to NetworkChangeService with the binder of a service set up right here,
		// so the group's bindService call resolves under Robolectric.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(),
				Robolectric.setupService(NetworkChangeService.class).onBind(bind));
		Host.startBluetoothService();
		Activity welcome = Host.launch().get();
		// The free-look button starts the group without any board connection.
		welcome.findViewById(R.id.welcome_free_look).performClick();
		// Robolectric only records started activities, so the test waits up to 5000 ms for the
		// group's intent and then builds the group from it by hand.
		Intent intent = Host.waitForStartedActivity(welcome, ExpertSystemMobileActivityGroup.class, 5000);
		return Robolectric.buildActivity(ExpertSystemMobileActivityGroup.class, intent).setup().get();
	}

	/** Taps a tab (or any view of the group) and returns the screen then shown. */
	public static Activity tap(ExpertSystemMobileActivityGroup group, int id) {
		// Works for any view id in the group, not only tab icons.
		group.findViewById(id).performClick();
		// Runs the click's queued main-looper work, so the local activity manager has switched
		// screens before the current activity is read.
		ShadowLooper.idleMainLooper();
		return group.getLocalActivityManager().getCurrentActivity();
	}

	/** Taps row position of the screen's list. */
	public static void pick(Activity screen, int listId, int position) {
		ListView list = screen.findViewById(listId);
		// Builds a real row view from the adapter so the item click listener receives it; the
		// position is passed as both position and id.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		ShadowLooper.idleMainLooper();
	}

	static String text(Activity a, int id) {
		// Fails with a ClassCastException if the id is not a TextView.
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void menuHasTheActivationEntryOnlyWithPermission() throws Exception {
		// The server must be running before the group starts so the permission request gets a
		// reply; awaitReply blocks until the preference reads "0".
		WebServer.start();
		ExpertSystemMobileActivityGroup group = freeLook();
		WebServer.awaitReply(() -> "0".equals(PrefUtil.getInstance(group).get("hasPermission")));
		Activity help = tap(group, R.id.iv_help);
		// Without permission the menu has 6 rows. Setting hasPermission to "1" and tapping again
		// rebuilds it with 7 rows, with the activation entry at index 2.
		assertEquals(6, ((ListView) help.findViewById(R.id.helpListView)).getAdapter().getCount());
		PrefUtil.getInstance(group).set("hasPermission", "1");
		help = tap(group, R.id.iv_help);
		ListView list = help.findViewById(R.id.helpListView);
		assertEquals(7, list.getAdapter().getCount());
		assertEquals(help.getString(R.string.help_ibl6_active), list.getAdapter().getItem(2));
	}

	/** SDK 35: the guide opens in PdfJsActivity, page by page with previous, next and jump. */
	@Test
	public void manualTurnsPagesAndJumps() throws Exception {
		Activity help = tap(freeLook(), R.id.iv_help);
		// Row 1 of the help menu is the manual.
		pick(help, R.id.helpListView, 1);
		// The help screen runs inside the group, so the start is recorded on its parent activity,
		// not on the help screen itself.
		Intent intent = shadowOf(help.getParent()).getNextStartedActivity();
		assertEquals(PdfJsActivity.class.getName(), intent.getComponent().getClassName());
		Activity pdf = Robolectric.buildActivity(PdfJsActivity.class, intent).setup().get();
		ShadowLooper.idleMainLooper();
		// The test manual has three pages: the count shows "/3", the current page starts at 1, and
		// previous is disabled on the first page.
		assertEquals("/3", text(pdf, R.id.pdf_page_count));
		assertEquals("1", text(pdf, R.id.pdf_page_current));
		assertFalse(pdf.findViewById(R.id.pdf_prev).isEnabled());
		pdf.findViewById(R.id.pdf_next).performClick();
		assertEquals("2", text(pdf, R.id.pdf_page_current));
		((TextView) pdf.findViewById(R.id.pdf_page_current)).setText("9");
		// A jump to 9 on a three-page document is clamped to the last page, 3, which also disables
		// next.
		pdf.findViewById(R.id.pdf_page_jump).performClick();
		assertEquals("3", text(pdf, R.id.pdf_page_current));
		assertFalse(pdf.findViewById(R.id.pdf_next).isEnabled());
	}

	/** SDK 27 and older: PdfViewerActivity, whose search lists the hit pages and opens the first. */
	@Test
	public void olderPhonesSearchTheManual() throws Exception {
		Activity help = tap(freeLook(), R.id.iv_help);
		int sdk = Build.VERSION.SDK_INT;
		// Forces SDK_INT to 27 (O_MR1) only for the tap that chooses the viewer. The finally block
		// restores it so later code and tests see the real level even if the tap throws.
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.O_MR1);
		try {
			pick(help, R.id.helpListView, 1);
		} finally {
			ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
		}
		Intent intent = shadowOf(help.getParent()).getNextStartedActivity();
		assertEquals(PdfViewerActivity.class.getName(), intent.getComponent().getClassName());
		Activity pdf = Robolectric.buildActivity(PdfViewerActivity.class, intent).setup().get();
		ShadowLooper.idleMainLooper();
		((TextView) pdf.findViewById(R.id.search_text)).setText("FAULT");
		pdf.findViewById(R.id.btn_search).performClick();
		assertEquals(View.VISIBLE, pdf.findViewById(R.id.pdf_search_box).getVisibility());
		assertEquals(2, ((HorizontalListView) pdf.findViewById(R.id.hrListView)).getAdapter().getCount());
		((TextView) pdf.findViewById(R.id.search_text)).setText("pinch");
		pdf.findViewById(R.id.btn_search).performClick();
		assertEquals("3", text(pdf, R.id.pdf_page_current));
		((TextView) pdf.findViewById(R.id.search_text)).setText("escalator");
		pdf.findViewById(R.id.btn_search).performClick();
		assertEquals(View.GONE, pdf.findViewById(R.id.pdf_search_box).getVisibility());
		assertEquals(pdf.getString(R.string.no_results), ShadowToast.getTextOfLatestToast());
	}

	/** Hit pages in order with their counts, case-insensitive, words split by TJ spacing found. */
	@Test
	public void pdfReaderFindsHitPages() throws Exception {
		Activity pdf = Robolectric.setupActivity(PdfJsActivity.class);
		// The document is set statically, so every PdfReader created afterwards searches this
		// file.
		PdfReader.setDocument(new File(pdf.getCacheDir(), "BL6_EN.pdf"));
		// Surrounding spaces and case are ignored: "  BOARD " gives three hits. The first hit is
		// on page 1 with a 1 at index 2; the second hit has a 0 there.
		List<int[]> hits = new PdfReader().getPageByKeyword("  BOARD ");
		assertEquals(3, hits.size());
		assertEquals(1, hits.get(0)[0]);
		assertEquals(1, hits.get(0)[2]);
		assertEquals(0, hits.get(1)[2]);
		List<int[]> password = new PdfReader().getPageByKeyword("password");
		assertEquals(3, password.size());
		assertEquals(6, password.get(2)[1]);
		// A phrase split by TJ spacing in the PDF still counts as one hit.
		assertEquals(1, new PdfReader().getPageByKeyword("hoistway learning").size());
		assertEquals(3, new PdfReader().getPageByKeyword("swipe sideways").get(0)[0]);
		assertTrue(new PdfReader().getPageByKeyword("escalator").isEmpty());
	}

	@Test
	public void elevatorMonitorLoadsThePageOfTheWebServer() throws Exception {
		ExpertSystemMobileActivityGroup group = freeLook();
		Activity help = tap(group, R.id.iv_help);
		// Row 4 opens the monitor inside the group, so it becomes the current local activity.
		pick(help, R.id.helpListView, 4);
		Activity monitor = group.getLocalActivityManager().getCurrentActivity();
		WebView web = monitor.findViewById(R.id.wei_web_view);
		// The URL is the web_url string resource with mobileMonitor.action appended.
		assertEquals(monitor.getString(R.string.web_url) + "mobileMonitor.action", shadowOf(web).getLastLoadedUrl());
	}

	@Test
	public void bluetoothSettingsKeepOnlyAWellFormedAddress() throws Exception {
		ExpertSystemMobileActivityGroup group = freeLook();
		// Opens the settings screen through the group instead of through a help row, so it runs as
		// the group's current local activity.
		group.launchNewActivityWithoutPermission(new Intent(group, BluetoothSettingActivity.class));
		ShadowLooper.idleMainLooper();
		Activity settings = group.getLocalActivityManager().getCurrentActivity();
		settings.findViewById(R.id.bt_connect_direct).performClick();
		int[] fields = {R.id.bt_mode_c_mac_0, R.id.bt_mode_c_mac_1, R.id.bt_mode_c_mac_2,
				R.id.bt_mode_c_mac_3, R.id.bt_mode_c_mac_4, R.id.bt_mode_c_mac_5};
		// Lowercase "0a" in all six fields is saved upper-cased and colon-joined. The connect type
		// becomes "2" for the direct mode chosen above.
		for (int i = 0; i < 6; i++) {
			((TextView) settings.findViewById(fields[i])).setText("0a");
		}
		settings.findViewById(R.id.bt_setting_save).performClick();
		PrefUtil pref = PrefUtil.getInstance(settings);
		assertEquals("0A:0A:0A:0A:0A:0A", pref.get("BT_MAC_ADDRESS"));
		assertEquals("2", pref.get("BT_CONNECT_TYPE"));
		((TextView) settings.findViewById(fields[5])).setText("G1");
		settings.findViewById(R.id.bt_setting_save).performClick();
		assertEquals(settings.getString(R.string.bluetooth_setting_save_fail_by_wrong_mac), ShadowToast.getTextOfLatestToast());
		assertEquals("0A:0A:0A:0A:0A:0A", pref.get("BT_MAC_ADDRESS"));
	}

	@Test
	public void cancelAccountClearsLocalDataAndReturnsToTheLauncher() throws Exception {
		WebServer server = WebServer.start();
		// Fixes ANDROID_ID so the server sees device-9. Registering an empty map under that id
		// lets the cancellation succeed.
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "device-9");
		server.registrations.put("device-9", new java.util.HashMap<>());
		ExpertSystemMobileActivityGroup group = freeLook();
		group.getSharedPreferences("regist_code", 0).edit().putString("name", "Li").commit();
		Activity help = tap(group, R.id.iv_help);
		pick(help, R.id.helpListView, 5);
		// Confirming the dialog removes the server entry and clears the regist_code preferences,
		// then returns to WelcomeActivity within 5000 ms.
		ShadowDialog.getLatestDialog().findViewById(R.id.es_dialog_positiveButton).performClick();
		Host.waitForStartedActivity(group, WelcomeActivity.class, 5000);
		assertTrue(server.registrations.isEmpty());
		assertNull(group.getSharedPreferences("regist_code", 0).getString("name", null));
	}

	@Test
	public void aCancelTheServerRefusesKeepsLocalData() throws Exception {
		WebServer.start();
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "device-9");
		ExpertSystemMobileActivityGroup group = freeLook(); // device-9 is not registered on the server
		group.getSharedPreferences("regist_code", 0).edit().putString("name", "Li").commit();
		pick(tap(group, R.id.iv_help), R.id.helpListView, 5);
		ShadowDialog.getLatestDialog().findViewById(R.id.es_dialog_positiveButton).performClick();
		// The server refuses the cancel, so the test waits for the failure toast and then checks
		// that the saved name is kept.
		WebServer.awaitReply(() -> "注销失败".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("注销失败", ShadowToast.getTextOfLatestToast());
		assertEquals("Li", group.getSharedPreferences("regist_code", 0).getString("name", null));
	}
}
