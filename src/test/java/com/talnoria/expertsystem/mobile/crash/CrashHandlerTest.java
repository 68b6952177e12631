/*
 * Throws an uncaught exception on a new thread, which must leave exactly one crash file. A
 * connectivity broadcast then triggers the upload to a local WebServer, and the test waits until
 * the file is deleted. Finally it checks the device id and crash text in the record the server
 * stored.
 */
package com.talnoria.expertsystem.mobile.crash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.provider.Settings;

import com.talnoria.expertsystem.mobile.common.FilePath;
import com.talnoria.expertsystem.mobile.host.WebServer;

import java.io.File;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/** A crash is saved to a file; the next connectivity broadcast uploads it and deletes it. */
@RunWith(RobolectricTestRunner.class)
public class CrashHandlerTest {

	@Test
	public void crashFileIsUploadedWhenNetworkComesAndThenDeleted() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		WebServer server = WebServer.start();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-5");
		// Old crash files are deleted first so the count below sees only this crash.
		File dir = new File(FilePath.SDCARD + FilePath.EXPERT_SYSTEM_MOBILE + "crash/");
		File[] old = dir.listFiles();
		for (int i = 0; old != null && i < old.length; i++) {
			old[i].delete();
		}

		Thread crashing = new Thread(() -> {
			throw new IllegalStateException("boom");
		});
		crashing.start();
		// The uncaught-exception handler runs on the dying thread, so join returns only after the
		// file is written.
		crashing.join();
		File[] files = dir.listFiles();
		assertEquals(1, files.length);

		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		WebServer.awaitReply(() -> !files[0].exists());
		// The server keys each crash record by the uploaded file's name.
		Map<String, String> record = server.crashes.get(files[0].getName());
		assertEquals("device-5", record.get("deviceId"));
		assertTrue(record.get("crashInfo").contains("IllegalStateException: boom"));
	}
}
