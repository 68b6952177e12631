package com.talnoria.expertsystem.mobile.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;
import android.widget.TextView;

import com.talnoria.expertsystem.mobile.R;
import com.talnoria.expertsystem.mobile.WelcomeActivity;
import com.talnoria.expertsystem.mobile.host.WebServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginV2ActivityTest {

	private static final String PHONE = "13800000001";
	private WebServer server;

	/**
	 * Each test gets a fresh server and the same ANDROID_ID, device-1, before any screen is built.
	 */
	@Before
	public void setUp() throws Exception {
		server = WebServer.start();
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
				Settings.Secure.ANDROID_ID, "device-1");
	}

	private static void type(Activity a, int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
	}

	/**
	 * Returns null rather than failing when the screen started nothing, so callers can assert on
	 * it.
	 */
	private static String next(Activity a) {
		Intent intent = shadowOf(a).getNextStartedActivity();
		return intent == null ? null : intent.getComponent().getClassName();
	}

	/** Agreement -> login -> register with the code sent to the phone -> log in -> launcher. */
	@Test
	public void registerWithCaptchaThenLogInOpensLauncher() throws Exception {
		Activity agreement = Robolectric.setupActivity(AgreementV2Activity.class);
		agreement.findViewById(R.id.btn_agree).performClick();
		assertEquals(LoginV2Activity.class.getName(), next(agreement));
		register("secret1");
		Activity login = logIn(PHONE, "secret1");
		assertEquals(WelcomeActivity.class.getName(), next(login));
		// The company typed at registration, Lift Co, is expected back in the regist_code
		// preferences after login.
		assertEquals("Lift Co", login.getSharedPreferences("regist_code", 0).getString("company", null));
	}

	/** A wrong password is refused with the server's message; a reset by code sets a new one. */
	@Test
	public void wrongPasswordRefusedAndResetByCode() throws Exception {
		register("secret1");
		Activity login = logIn(PHONE, "secret2");
		// A refused login leaves the screen open; only a successful one finishes it.
		assertFalse(login.isFinishing());
		TextView toast = ShadowToast.getLatestToast().getView().findViewById(R.id.toast_message);
		assertEquals("wrong account or password", toast.getText().toString());

		Activity forget = Robolectric.setupActivity(ForgetPwdV2Activity.class);
		type(forget, R.id.forget_account_edit, PHONE);
		shadowOf(forget).setCurrentFocus(forget.findViewById(R.id.forget_account_edit));
		forget.findViewById(R.id.btn_get_forget_code).performClick();
		WebServer.awaitReply(() -> !forget.findViewById(R.id.btn_get_forget_code).isEnabled());
		type(forget, R.id.forget_code_edit, server.captchas.get(PHONE));
		type(forget, R.id.forget_pwd_edit, "secret2");
		type(forget, R.id.forget_re_pwd_edit, "secret2");
		forget.findViewById(R.id.forget_confirm).performClick();
		WebServer.awaitReply(forget::isFinishing);
		// Reaching WelcomeActivity with secret2 shows the reset replaced the registered secret1.
		assertEquals(WelcomeActivity.class.getName(), next(logIn(PHONE, "secret2")));
	}

	/**
	 * Registers PHONE with name Li and company Lift Co; the register screen must finish and start
	 * LoginV2Activity.
	 */
	private void register(String password) throws Exception {
		Activity register = Robolectric.setupActivity(RegisterV2Activity.class);
		type(register, R.id.register_account_edit, PHONE);
		shadowOf(register).setCurrentFocus(register.findViewById(R.id.register_account_edit));
		register.findViewById(R.id.btn_get_regist_code).performClick();
		WebServer.awaitReply(() -> !register.findViewById(R.id.btn_get_regist_code).isEnabled());
		type(register, R.id.register_code_edit, server.captchas.get(PHONE));
		type(register, R.id.register_pwd_edit, password);
		type(register, R.id.register_re_pwd_edit, password);
		type(register, R.id.register_name_edit, "Li");
		type(register, R.id.register_company_edit, "Lift Co");
		register.findViewById(R.id.register_confirm).performClick();
		WebServer.awaitReply(register::isFinishing);
		assertEquals(LoginV2Activity.class.getName(), next(register));
	}

	/** Password login; waits for the reply (the screen finishes on success). */
	private static Activity logIn(String account, String password) throws Exception {
		Activity login = Robolectric.setupActivity(LoginV2Activity.class);
		type(login, R.id.login_account_edit, account);
		type(login, R.id.login_code_edit, password);
		// Toasts are cleared first so a toast left by an earlier step cannot end the wait below
		// early.
		ShadowToast.reset();
		login.findViewById(R.id.btn_login_regist).performClick();
		// The wait ends on either a finish (success) or any toast (refusal), so callers check
		// which of the two happened.
		WebServer.awaitReply(() -> login.isFinishing() || ShadowToast.getLatestToast() != null);
		return login;
	}
}
