/*
 * Checks HttpUtilV2.dealRespondCode against reply texts in turn. A 200 reply is accepted. A 1001
 * reply is refused and the server's msg is toasted. A null reply is refused with a fixed toast. A
 * 1002 reply opens a dialog whose positive button removes the stored token and sends the user to
 * LoginV2Activity.
 */
package com.talnoria.expertsystem.mobile.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.widget.TextView;

import com.talnoria.expertsystem.mobile.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The V2 reply codes every V2 caller relies on: 200 done, 1002 login expired, others refused. */
@RunWith(RobolectricTestRunner.class)
public class HttpUtilV2Test {

	@Test
	public void dealRespondCodeAcceptsOnly200AndSignsOutOn1002() {
		// AgreementV2Activity serves only as a live screen to toast on, to hold the preferences
		// and to start the next activity from.
		Activity screen = Robolectric.setupActivity(AgreementV2Activity.class);
		HttpUtilV2 util = HttpUtilV2.getInstance();
		assertTrue(util.dealRespondCode(screen, "{\"code\":200,\"msg\":\"success\"}"));
		assertFalse(util.dealRespondCode(screen, "{\"code\":1001,\"msg\":\"wrong verification code\"}"));
		assertEquals("wrong verification code", toast());
		assertFalse(util.dealRespondCode(screen, null));
		assertEquals("回复数据为空", toast());

		SharedPreferences account = screen.getSharedPreferences("regist_code", 0);
		// The token is stored first so that its removal after the 1002 dialog can be seen.
		account.edit().putString("token", "t1").commit();
		assertFalse(util.dealRespondCode(screen, "{\"code\":1002,\"msg\":\"login expired\"}"));
		ShadowDialog.getLatestDialog().findViewById(R.id.es_dialog_positiveButton).performClick();
		assertFalse(account.contains("token"));
		assertEquals(LoginV2Activity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		assertTrue(screen.isFinishing());
	}

	/**
	 * Reads the latest toast through its custom layout's toast_message view, so each assert sees
	 * the toast of the call just before it.
	 */
	private static String toast() {
		return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_message)).getText().toString();
	}
}
