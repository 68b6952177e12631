/*
 * Runs the update check from the Help tab against a local WebServer. The test publishes release
 * 95, registers the device, resets the AutoUpdateApk singleton, and gives the phone a browser and
 * a bound NetworkChangeService. It then launches the app, taps the first help row and confirms,
 * and waits for the release notes to show in the dialog. A second confirm must open a chooser for
 * the server's download URL, and that URL must return the published bytes.
 */
package com.talnoria.expertsystem.mobile.autoupdate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.provider.Settings;
import android.widget.ListView;
import android.widget.TextView;

import com.talnoria.expertsystem.mobile.ExpertSystemMobileActivityGroup;
import com.talnoria.expertsystem.mobile.R;
import com.talnoria.expertsystem.mobile.host.Host;
import com.talnoria.expertsystem.mobile.host.WebServer;
import com.talnoria.expertsystem.mobile.service.NetworkChangeService;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** Help -> update: versionQuery finds the published release, its notes show, OK opens its download. */
@RunWith(RobolectricTestRunner.class)
public class AutoUpdateApkTest {

	@Test
	public void helpUpdateShowsReleaseNotesAndOpensDownload() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		WebServer server = WebServer.start();
		// Release 95 with its notes and a three-byte file.
		server.publish(95, "app-95.apk", "Faster fault list", new byte[] {1, 2, 3});
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-6");
		// The server finds this registration by the ANDROID_ID set just above.
		server.registrations.put("device-6", Collections.singletonMap("phone", "13600000006"));
		app.getSharedPreferences("regist_code", 0).edit().putString("regist_code", "0000099999").commit();
		// Clearing the static field makes AutoUpdateApk build a new instance in this test instead
		// of reusing one from an earlier test.
		Field single = AutoUpdateApk.class.getDeclaredField("aua"); // a fresh process
		single.setAccessible(true);
		single.set(null, null);
		// the phone: a browser, and binding reaches the app's NetworkChangeService
		ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Browser");
		// This filter lets an http VIEW intent resolve to the browser registered here.
		IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
		web.addCategory(Intent.CATEGORY_DEFAULT);
		web.addDataScheme("http");
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, web);
		NetworkChangeService service = Robolectric.setupService(NetworkChangeService.class);
		Intent bind = new Intent(app, NetworkChangeService.class);
		// Makes bindService for NetworkChangeService return the binder of the service set up
		// above.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(), service.onBind(bind));

		Host.startBluetoothService();
		Activity welcome = Host.launch().get();
		welcome.findViewById(R.id.welcome_free_look).performClick();
		// Builds the group from the intent WelcomeActivity started, which Robolectric does not
		// launch on its own.
		ActivityGroup group = Robolectric.buildActivity(ExpertSystemMobileActivityGroup.class,
				shadowOf(welcome).getNextStartedActivity()).setup().get();
		group.findViewById(R.id.iv_help).performClick();
		ShadowLooper.idleMainLooper(); // the bind to NetworkChangeService completes
		Activity help = group.getLocalActivityManager().getActivity(".activities.more.HelpActivity");
		ListView list = help.findViewById(R.id.helpListView);
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		ShadowDialog.getLatestDialog().findViewById(R.id.es_dialog_positiveButton).performClick();
		// Polls until the dialog's message shows the published release notes.
		WebServer.awaitReply(() -> "Faster fault list".equals(message()));

		ShadowDialog.getLatestDialog().findViewById(R.id.es_dialog_positiveButton).performClick();
		Intent chooser = shadowOf(app).getNextStartedActivity();
		// Activities started earlier come first in the queue, so intents are taken until the
		// chooser is reached.
		while (!Intent.ACTION_CHOOSER.equals(chooser.getAction())) { // skip the screens started before
			chooser = shadowOf(app).getNextStartedActivity();
		}
		String url = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getDataString();
		assertEquals(app.getString(R.string.web_url) + "fileDownload.action", url);
		// Fetches the URL and checks that its bytes match the published file.
		try (InputStream apk = new URL(url).openStream()) {
			assertArrayEquals(new byte[] {1, 2, 3}, apk.readAllBytes());
		}
	}

	private static String message() {
		TextView text = ShadowDialog.getLatestDialog().findViewById(R.id.es_dialog_message);
		// Null when the latest dialog has no message view.
		return text == null ? null : text.getText().toString();
	}
}
