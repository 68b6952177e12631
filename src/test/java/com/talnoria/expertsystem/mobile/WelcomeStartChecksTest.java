/*
 * Tests the requests WelcomeActivity.onStart sends to a WebServer that each test starts. A device
 * id the server has not registered makes the launcher start LoginActivity and finish. A device
 * registered under its ANDROID_ID gets the permission value "enable", has its phone stored in the
 * regist_code preferences, and has hasPermission reset to "0". WebServer.awaitReply keeps checking
 * a condition while the server answers, so the asserts run after the replies are handled.
 */
package com.talnoria.expertsystem.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.provider.Settings;

import com.talnoria.expertsystem.mobile.common.util.PrefUtil;
import com.talnoria.expertsystem.mobile.host.Host;
import com.talnoria.expertsystem.mobile.host.WebServer;
import com.talnoria.expertsystem.mobile.login.LoginActivity;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** WelcomeActivity.onStart asks the server for user info, the enable check and BL6 permission. */
@RunWith(RobolectricTestRunner.class)
public class WelcomeStartChecksTest {

	@Test
	public void unregisteredDeviceIsSentToLogin() throws Exception {
		WebServer.start();
		Host.startBluetoothService();
		Activity welcome = Host.launch().get();
		// Finishing comes with the redirect to login, so it marks that the reply was handled.
		WebServer.awaitReply(welcome::isFinishing);
		assertEquals(LoginActivity.class.getName(), shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());
	}

	/** The BL6 permission is asked alongside; a finished screen takes no reply, so it is checked here. */
	@Test
	public void registeredDeviceIsEnabledItsPhoneKeptAndBl6PermissionCleared() throws Exception {
		WebServer server = WebServer.start();
		// The device id is what the server looks up, so it is set to the key of the registration
		// added below.
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "device-3");
		server.registrations.put("device-3", Collections.singletonMap("phone", "13700000003"));
		PrefUtil prefs = PrefUtil.getInstance(RuntimeEnvironment.getApplication());
		// Preset to "1", so that "0" afterwards can only come from the BL6 permission reply.
		prefs.set("hasPermission", "1");
		Host.startBluetoothService();
		Activity welcome = Host.launch().get();
		// Waits until all three updates are present, because they come from separate replies that
		// may arrive in any order.
		WebServer.awaitReply(() -> "enable".equals(welcome.getSharedPreferences("user_permission", 0).getString("permission", null))
				&& welcome.getSharedPreferences("regist_code", 0).contains("phone") && "0".equals(prefs.get("hasPermission")));
		assertEquals("13700000003", welcome.getSharedPreferences("regist_code", 0).getString("phone", null));
		assertEquals("0", prefs.get("hasPermission"));
		assertFalse(welcome.isFinishing());
	}
}
