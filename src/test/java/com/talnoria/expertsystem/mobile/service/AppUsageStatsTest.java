package com.talnoria.expertsystem.mobile.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.provider.Settings;

import com.talnoria.expertsystem.mobile.WelcomeActivity;
import com.talnoria.expertsystem.mobile.host.Host;
import com.talnoria.expertsystem.mobile.host.WebServer;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** WelcomeActivity.onStart sends the stored usage counts to usageLog.action. */
@RunWith(RobolectricTestRunner.class)
public class AppUsageStatsTest {

	private WebServer server;
	private SharedPreferences usage;

	/**
	 * AppUsageStats.stats and WelcomeActivity.mUsageStat are static and would outlive a test, so
	 * both are nulled as a new process would have them.
	 */
	@Before
	public void setUp() throws Exception {
		// a fresh process: the counters are static singletons
		for (Field f : new Field[] {AppUsageStats.class.getDeclaredField("stats"), WelcomeActivity.class.getDeclaredField("mUsageStat")}) {
			f.setAccessible(true);
			f.set(null, null);
		}
		server = WebServer.start();
		usage = RuntimeEnvironment.getApplication().getSharedPreferences("usage_stats", 0);
		// With 3 launches and 5000 of launch time stored, the server is expected to get {3, 5000,
		// 0}.
		usage.edit().putLong("launch_count", 3).putLong("launch_time", 5000).commit();
	}

	private void launchAs(String device) throws Exception {
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, device);
		Host.startBluetoothService();
		Host.launch();
	}

	@Test
	public void countsAreSentAndClearedOnSuccess() throws Exception {
		launchAs("device-4");
		// The launch_count key disappearing marks a successful upload that cleared the counts.
		WebServer.awaitReply(() -> !usage.contains("launch_count"));
		assertArrayEquals(new long[] {3, 5000, 0}, server.usage.get("device-4"));
	}

	@Test
	public void failedCountsAreKeptForTheNextStart() throws Exception {
		// Waits until bluetooth_time is stored, a sign the launch has run, before checking that
		// the counts were kept.
		launchAs("");
		WebServer.awaitReply(() -> usage.contains("bluetooth_time"));
		assertEquals(3, usage.getLong("launch_count", 0));
		assertEquals(5000, usage.getLong("launch_time", 0));
		assertTrue(server.usage.isEmpty());
	}
}
