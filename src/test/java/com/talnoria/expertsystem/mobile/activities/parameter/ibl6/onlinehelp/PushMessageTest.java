/*
 * Feeds push messages into the app with Push.message and checks how they are handled. A general
 * message posts a notification that opens AlertActivity, while an online-help message is
 * broadcast, recorded in shared preferences and opens ChatActivity. A second test pairs that chat
 * with a local WebServer, and a third calls MyReceiver and MsgHandler directly to check unread
 * ordering and history paging. latest() reads the newest notification and texts() flattens a chat
 * list for comparison.
 */
package com.talnoria.expertsystem.mobile.activities.parameter.ibl6.onlinehelp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.talnoria.expertsystem.mobile.AlertActivity;
import com.talnoria.expertsystem.mobile.MyReceiver;
import com.talnoria.expertsystem.mobile.R;
import com.talnoria.expertsystem.mobile.host.Push;
import com.talnoria.expertsystem.mobile.host.WebServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Push messages through the app's receiver, and the message rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class PushMessageTest {

	private Application app;

	@Before
	public void setUp() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		app = RuntimeEnvironment.getApplication();
		// Gives every media source a 200 ms length and no preparation delay, so the shadow player
		// can play the sounds a push triggers.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(200, 0)); // sounds play
	}

	/** A general message: notification -> AlertActivity; an online-help one: stored, counted, chat opens. */
	@Test
	public void generalMessageAlertsAndOnlineHelpMessageIsStoredCountedAndOpensTheChat() {
		Push.message("Lift 3 service due", "Notice", "{\"k\":1}");
		ShadowLooper.idleMainLooper();
		// The notification's content PendingIntent holds the intent that opens the alert screen.
		Intent alert = shadowOf(latest().contentIntent).getSavedIntent();
		Activity screen = Robolectric.buildActivity(AlertActivity.class, alert).setup().get();
		assertEquals("Lift 3 service due", ((TextView) screen.findViewById(R.id.tv_message)).getText().toString());
		assertEquals("Notice", ((TextView) screen.findViewById(R.id.tv_title)).getText().toString());

		List<String> announced = new ArrayList<>();
		// Collects the action of each "receive_online_help" broadcast, to prove that exactly one
		// was sent.
		app.registerReceiver(new android.content.BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				announced.add(intent.getAction());
			}
		}, new android.content.IntentFilter("receive_online_help"));
		Push.message("ONLINE_HELP", null, "{\"TYPE\":9,\"TIME\":\"10:00\",\"NAME\":\"Desk\",\"SENDER_PHONE\":\"400\","
				+ "\"DATA\":{\"fileSize\":0,\"id\":\"m1\",\"receiver\":\"me\",\"sender\":\"Desk\",\"senderPhone\":\"400\","
				+ "\"type\":9,\"timestamp\":\"2026-01-01 10:00\",\"text\":\"call me\",\"my\":\"0\"}}");
		ShadowLooper.idleMainLooper();
		assertEquals("[receive_online_help]", announced.toString());
		// The sender's phone goes into unread_numbers, and "phone-name" into number_list.
		assertEquals("400", app.getSharedPreferences("unread_numbers", 0).getString("unread_numbers", ""));
		assertEquals("400-Desk", app.getSharedPreferences("number_list", 0).getString("numbers", ""));
		Intent open = shadowOf(latest().contentIntent).getSavedIntent();
		assertEquals(ChatActivity.class.getName(), app.getPackageManager().resolveActivity(open, 0).activityInfo.name);
		Activity chat = Robolectric.buildActivity(ChatActivity.class, open).setup().get();
		ListView talk = chat.findViewById(R.id.listview);
		assertEquals("call me", ((DataItem) talk.getAdapter().getItem(0)).getText());
		// isComMeg marks the item as incoming, not sent by this phone.
		assertTrue(((DataItem) talk.getAdapter().getItem(0)).isComMeg());
		// Opening the chat clears the sender from the unread list.
		assertEquals("", app.getSharedPreferences("unread_numbers", 0).getString("unread_numbers", ""));
	}

	/** The chat an online-help push opens sends text to the sender's phone and fetches the sender's messages on return. */
	@Test
	public void olderChatSendsTextToTheSendersPhoneAndFetchesItsMessages() throws Exception {
		WebServer server = WebServer.start();
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
		server.registrations.put("device-1", Collections.singletonMap("phone", "13800000001"));
		// device-2 is the device through which the desk's reply is later posted.
		server.registrations.put("device-2", Collections.singletonMap("phone", "600")); // the help desk's phone
		Push.message("ONLINE_HELP", null, "{\"TYPE\":9,\"TIME\":\"10:00\",\"NAME\":\"Desk 2\",\"SENDER_PHONE\":\"600\","
				+ "\"DATA\":{\"fileSize\":0,\"id\":\"m1\",\"receiver\":\"13800000001\",\"sender\":\"Desk 2\",\"senderPhone\":\"600\","
				+ "\"type\":9,\"timestamp\":\"2026-01-01 10:00\",\"text\":\"call me\",\"my\":\"0\"}}");
		ShadowLooper.idleMainLooper();
		ActivityController<ChatActivity> screen = Robolectric.buildActivity(ChatActivity.class,
				shadowOf(latest().contentIntent).getSavedIntent()).setup();
		Activity chat = screen.get();
		((EditText) chat.findViewById(R.id.et_sendmessage)).setText("on my way");
		chat.findViewById(R.id.btn_send).performClick();
		ListView talk = chat.findViewById(R.id.listview);
		// Waits for both the screen and the server, because sending finishes on another thread.
		WebServer.awaitReply(() -> texts(talk).contains("on my way") && server.chat.chat.size() == 1);
		// The message goes to the sender's phone, and this phone's registered number is the
		// senderPhone.
		assertEquals("600", server.chat.chat.get(0).get("receiver"));
		assertEquals("13800000001", server.chat.chat.get(0).get("senderPhone"));

		HttpURLConnection desk = (HttpURLConnection) new URL(app.getString(R.string.web_url) + "dataUpload.action").openConnection();
		desk.setDoOutput(true);
		desk.getOutputStream().write("type=9&deviceId=device-2&phone=13800000001&text=thanks&appVersion=9.4.3A&phoneType=android".getBytes(StandardCharsets.UTF_8));
		// The desk's reply is posted over real HTTP to the server, which must answer with
		// "success".
		assertTrue(new String(desk.getInputStream().readAllBytes(), StandardCharsets.UTF_8).contains("success"));
		// Pausing and resuming makes the chat fetch its messages again, and that fetch brings in
		// the reply.
		screen.pause().resume();
		WebServer.awaitReply(() -> texts(talk).contains("thanks"));
		assertTrue(texts(talk).contains("on my way"));
	}

	private static String texts(ListView list) {
		// Idles first so queued adapter updates land. Every entry is preceded by a comma, so an
		// empty list gives "" and callers match with contains.
		ShadowLooper.idleMainLooper();
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			sb.append(',').append(((DataItem) list.getAdapter().getItem(i)).getText());
		}
		return sb.toString();
	}

	/** Unread senders: each once, the latest last; history pages of 20 newest first, ids kept once. */
	@Test
	public void unreadCountingAndMessageHistoryRules() {
		MyReceiver receiver = new MyReceiver();
		for (String phone : new String[] {"1", "2", "1", "3"}) {
			// Adding 1, 2, 1, 3 moves the repeated 1 to the back after 2, giving "2,1,3".
			receiver.addUnreadNumberToSP(app, phone);
		}
		assertEquals("2,1,3", app.getSharedPreferences("unread_numbers", 0).getString("unread_numbers", ""));

		MsgHandler history = new MsgHandler("500");
		for (int i = 0; i < 45; i++) {
			// Ids 0 to 44 are all new, so each append succeeds; even ids are incoming.
			assertTrue(history.append(item(String.valueOf(i), i % 2 == 0)));
		}
		// Id 7 is already stored, so the append is refused.
		assertFalse(history.append(item("7", true)));
		// Page 1 holds the 20 newest in ascending order, ids 25 to 44; 44 is even and so incoming,
		// 43 is odd.
		List<DataItem> page = history.list(1, new ArrayList<>());
		assertEquals(20, page.size());
		assertEquals("25", page.get(0).getId());
		assertEquals("44", page.get(19).getId());
		assertTrue(page.get(19).isComMeg());
		assertFalse(page.get(18).isComMeg());
		// A fresh handler for the same phone reads the stored history. Page 3 holds ids 0 to 4,
		// which go ahead of the 20 ids already in the list, making 25 (45 = 20 + 20 + 5).
		page = new MsgHandler("500").list(3, page);
		assertEquals(25, page.size());
		assertEquals("0", page.get(0).getId());
		// Page 4 is past the end, so the list stays at 25.
		assertEquals(25, history.list(4, page).size());
	}

	private static DataItem item(String id, boolean incoming) {
		DataItem item = new DataItem();
		item.setId(id);
		item.setType(9);
		item.setText("t" + id);
		item.setFileName("nofile");
		item.setUpdateTime("now");
		item.setReceiver("me");
		item.setSender("Desk");
		item.setSenderPhone("500");
		item.setVersion("1");
		item.setPhoneType("android");
		item.setComMeg(incoming);
		return item;
	}

	private Notification latest() {
		List<Notification> all = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
				.getAllNotifications();
		// Notifications are listed in the order they were posted, so the last one is the newest.
		return all.get(all.size() - 1);
	}
}
