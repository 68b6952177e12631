package com.talnoria.expertsystem.mobile.login;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.provider.Settings;
import android.widget.TextView;

import com.talnoria.expertsystem.mobile.R;
import com.talnoria.expertsystem.mobile.WelcomeActivity;
import com.talnoria.expertsystem.mobile.common.Definition;
import com.talnoria.expertsystem.mobile.host.WebServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The old sign-up: a device the server does not know registers (with an SMS code in Chinese). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "zh-rCN")
public class LoginActivityTest {

	/**
	 * Definition's language fields are static and keep the Chinese setting across tests, so they
	 * are set back to English after each one.
	 */
	@After
	public void englishAgain() {
		Definition.IS_CHINESE = false;
		Definition.LANGUAGE_TAG = "EN";
	}

	@Test
	public void unknownDeviceRegistersWithCodeThenOpensLauncher() throws Exception {
		WebServer server = WebServer.start();
		Activity login = Robolectric.setupActivity(LoginActivity.class);
		// The ANDROID_ID is set before the click, so device-2 is the key the registration is
		// checked under at the end.
		Settings.Secure.putString(login.getContentResolver(), Settings.Secure.ANDROID_ID, "device-2");
		login.findViewById(R.id.btn_register).performClick();
		WebServer.awaitReply(login::isFinishing);
		assertEquals(RegisterActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());

		Activity register = Robolectric.setupActivity(RegisterActivity.class);
		((TextView) register.findViewById(R.id.et_user_name)).setText("Wang");
		((TextView) register.findViewById(R.id.et_user_phone)).setText("13900000002");
		register.findViewById(R.id.btn_get_checkcode).performClick();
		// The code button turning disabled is the sign that the code request was answered and
		// server.captchas holds the code.
		WebServer.awaitReply(() -> !register.findViewById(R.id.btn_get_checkcode).isEnabled());
		((TextView) register.findViewById(R.id.et_user_checkcode)).setText(server.captchas.get("13900000002"));
		register.findViewById(R.id.btn_register).performClick();
		WebServer.awaitReply(register::isFinishing);
		assertEquals(WelcomeActivity.class.getName(), shadowOf(register).getNextStartedActivity().getComponent().getClassName());
		assertEquals("Wang", server.registrations.get("device-2").get("name"));
	}
}
