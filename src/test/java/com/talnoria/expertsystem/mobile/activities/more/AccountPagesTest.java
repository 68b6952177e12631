package com.talnoria.expertsystem.mobile.activities.more;

import static com.talnoria.expertsystem.mobile.activities.more.HelpTabTest.freeLook;
import static com.talnoria.expertsystem.mobile.activities.more.HelpTabTest.pick;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.TextView;

import com.talnoria.expertsystem.mobile.ExpertSystemMobileActivityGroup;
import com.talnoria.expertsystem.mobile.R;
import com.talnoria.expertsystem.mobile.host.WebServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.LinkedHashMap;
import java.util.Map;

/** The account pages, signed in against the web server stand-in, inside the free-look group. */
@RunWith(RobolectricTestRunner.class)
public class AccountPagesTest {

	private WebServer server;
	private ExpertSystemMobileActivityGroup group;
	/**
	 * The same map object is held by the server, so the changes the server accepts can be read
	 * back from it here.
	 */
	private final Map<String, Object> user = new LinkedHashMap<>();

	@Before
	public void signIn() throws Exception {
		server = WebServer.start();
		group = freeLook();
		user.put("id", "u1");
		user.put("phone", "13800000001");
		user.put("email", "li@example.com");
		user.put("password", "secret1");
		user.put("name", "Li");
		user.put("token", "t1");
		// The expiry time is set one minute after the current time.
		user.put("expireTime", System.currentTimeMillis() + 60000);
		server.users.put("u1", user);
		// The pages read the signed-in user from these preferences. commit writes them before the
		// test goes on.
		SharedPreferences.Editor prefs = group.getSharedPreferences("regist_code", 0).edit();
		for (String key : new String[] {"id", "token", "phone", "email", "name"}) {
			prefs.putString(key, (String) user.get(key));
		}
		prefs.commit();
	}

	/** Account safety -> row: the page the group then shows. */
	private Activity open(int row) {
		// The account safety page is launched into the group without the permission check, then
		// row 0 to 3 opens info, password, phone or email.
		group.launchNewActivityWithoutPermission(new Intent(group, HelpAccountSafeV2Activity.class));
		ShadowLooper.idleMainLooper();
		pick(group.getLocalActivityManager().getCurrentActivity(), R.id.accountSafeListView, row);
		Activity page = group.getLocalActivityManager().getCurrentActivity();
		// Clears toasts from opening, so the next toast() reads only what the test causes.
		ShadowToast.reset();
		return page;
	}

	private static void type(Activity a, int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
	}

	private static String toast() {
		// Toasts use their own layout, so the text is read from its toast_message view rather than
		// from the toast itself.
		return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_message)).getText().toString();
	}

	@Test
	public void userInfoNeedsANameAndSavesIt() throws Exception {
		Activity info = open(0);
		// A name of spaces only is refused like an empty one.
		type(info, R.id.help_userinfo_name_edit, "  ");
		info.findViewById(R.id.help_userinfo_comfirm).performClick();
		assertEquals(info.getString(R.string.login_input_name), toast());
		type(info, R.id.help_userinfo_name_edit, "Wang");
		type(info, R.id.help_userinfo_company_edit, "Lift Co");
		info.findViewById(R.id.help_userinfo_comfirm).performClick();
		// The name reaches the preferences only after the server accepts the update, so this waits
		// for the reply.
		WebServer.awaitReply(() -> "Wang".equals(info.getSharedPreferences("regist_code", 0).getString("name", null)));
		assertEquals("Lift Co", user.get("company"));
	}

	@Test
	public void passwordChangesOnlyWithMatchingPasswordsOfThreeToFifteen() throws Exception {
		Activity page = open(1);
		shadowOf(page).setCurrentFocus(page.findViewById(R.id.change_pwd_code_edit));
		page.findViewById(R.id.btn_get_change_pwd_code).performClick();
		// The button is disabled once the code request is answered, which marks the code as sent.
		WebServer.awaitReply(() -> !page.findViewById(R.id.btn_get_change_pwd_code).isEnabled());
		// The server keeps the code it sent, keyed by phone number.
		type(page, R.id.change_pwd_code_edit, server.captchas.get("13800000001"));
		// Cases: passwords that differ; a 2-character password; a 16-character password. The last
		// two are outside 3 to 15 and get the length message.
		String[][] refused = {{"abcd", "abce", page.getString(R.string.shared_input_re_pwd_mark)},
				{"ab", "ab", page.getString(R.string.account_info_pwd_mark)},
				{"a234567890123456", "a234567890123456", page.getString(R.string.account_info_pwd_mark)}};
		for (String[] r : refused) {
			type(page, R.id.change_pwd_pwd_edit, r[0]);
			type(page, R.id.change_pwd_re_pwd_edit, r[1]);
			page.findViewById(R.id.change_pwd_comfirm).performClick();
			assertEquals(r[2], toast());
		}
		// Surrounding spaces are trimmed: " secret2 " matches "secret2" and is stored as
		// "secret2".
		type(page, R.id.change_pwd_pwd_edit, " secret2 ");
		type(page, R.id.change_pwd_re_pwd_edit, "secret2");
		page.findViewById(R.id.change_pwd_comfirm).performClick();
		WebServer.awaitReply(() -> "secret2".equals(user.get("password")));
		assertEquals("secret2", user.get("password"));
	}

	@Test
	public void phoneChangesByTheCodeSentToTheNewOne() throws Exception {
		Activity page = open(2);
		shadowOf(page).setCurrentFocus(page.findViewById(R.id.change_phone_new_edit));
		type(page, R.id.change_phone_new_edit, "13800000001");
		page.findViewById(R.id.btn_change_phone_get_checkcode).performClick();
		// The current phone is refused on the page itself, and no code is requested for it.
		assertEquals(page.getString(R.string.bind_phone_binded), toast());
		type(page, R.id.change_phone_new_edit, "13900000002");
		page.findViewById(R.id.btn_change_phone_get_checkcode).performClick();
		WebServer.awaitReply(() -> server.captchas.containsKey("13900000002"));
		page.findViewById(R.id.btn_change_phone_confirm).performClick();
		// Confirming without a code is refused before any request is sent.
		assertEquals(page.getString(R.string.shared_input_checkcode), toast());
		type(page, R.id.change_pheone_checkcode_edit, server.captchas.get("13900000002"));
		page.findViewById(R.id.btn_change_phone_confirm).performClick();
		WebServer.awaitReply(() -> "13900000002".equals(page.getSharedPreferences("regist_code", 0).getString("phone", null)));
		assertEquals("13900000002", user.get("phone"));
	}

	@Test
	public void emailChangesByTheCodeSentToTheNewAddress() throws Exception {
		Activity page = open(3);
		shadowOf(page).setCurrentFocus(page.getWindow().getDecorView());
		type(page, R.id.change_email_new_edit, "wang@example.com");
		page.findViewById(R.id.btn_change_email_get_checkcode).performClick();
		WebServer.awaitReply(() -> server.captchas.containsKey("wang@example.com"));
		// The email page uses the same code field id as the phone page.
		type(page, R.id.change_pheone_checkcode_edit, server.captchas.get("wang@example.com"));
		page.findViewById(R.id.btn_change_email_confirm).performClick();
		WebServer.awaitReply(() -> "wang@example.com".equals(user.get("email")));
		assertEquals("wang@example.com", user.get("email"));
	}
}
