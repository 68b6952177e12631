package com.talnoria.expertsystem.mobile.activities.parameter.ibl6.onlinehelp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.talnoria.expertsystem.mobile.ExpertSystemMobileActivityGroup;
import com.talnoria.expertsystem.mobile.R;
import com.talnoria.expertsystem.mobile.activities.parameter.ParameterActivity;
import com.talnoria.expertsystem.mobile.base.BaseActivity;
import com.talnoria.expertsystem.mobile.common.Definition;
import com.talnoria.expertsystem.mobile.common.util.PrefUtil;
import com.talnoria.expertsystem.mobile.communication.bluetooth.BluetoothService;
import com.talnoria.expertsystem.mobile.crash.CrashApplication;
import com.talnoria.expertsystem.mobile.dialog.ESDialog;
import com.talnoria.expertsystem.mobile.host.Board;
import com.talnoria.expertsystem.mobile.host.Host;
import com.talnoria.expertsystem.mobile.host.WebServer;
import com.talnoria.expertsystem.mobile.service.NetworkChangeService;
import com.talnoria.expertsystem.mobile.webSocket.WebSocketService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Online help reached from the Parameter tab's first grid cell with the web, chat and push
 * stand-ins: contacts, chat over the websocket signal, shared parameters, push messages.
 */
@RunWith(RobolectricTestRunner.class)
public class OnlineHelpTest {

	private WebServer server;
	private Board board;
	private BluetoothService service;
	private WebSocketService socket;
	private ExpertSystemMobileActivityGroup group;
	private ActivityController<ExpertSystemMobileActivityGroup> groupScreen;
	private boolean covered;

	@Before
	public void setUp() throws Exception {
		ExpertSystemMobileActivityGroup.clearPermission();
		BaseActivity.clearPath();
		CrashApplication.CUR_PASSWORD = "";
		Definition.keyVersion = -1;
		Definition.customerNumber = -1;
		ParameterActivity.mGroupPosition = 0;
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Application app = RuntimeEnvironment.getApplication();
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
		server = WebServer.start();
		server.registrations.put("device-1", new HashMap<>()); // this phone is a registered device
		user("a", "13800000001", "Me");
		user("b", "13800000002", "Expert B");
		user("c", "13800000003", "Stranger C");
		user("d", "13800000004", "Fitter D");
		app.getSharedPreferences("regist_code", 0).edit().putString("id", "a").putString("token", "ta").commit();
	}

	@After
	public void tearDown() throws Exception {
		if (socket != null) {
			socket.onDestroy();
		}
		if (groupScreen != null && !covered) {
			groupScreen.pause().stop(); // its screens stop listening for chat signals
		}
		if (service != null) {
			service.disconnect();
		}
		ReflectionHelpers.setStaticField(ExpertSystemMobileActivityGroup.class, "mBluetoothService", null);
		if (board != null) {
			board.close();
		}
	}

	/** Server contacts, the help desk and a stranger's unread message make the list; a contact is added. */
	@Test
	public void contactsListServerContactsDeskAndUnreadStrangerAndAddOne() throws Exception {
		server.chat.cs.add(JSON.parseObject("{\"id\":\"desk\",\"name\":\"Desk\",\"phone\":\"400\",\"post\":\"service\"}"));
		server.chat.contacts.put("a", JSON.parseArray("[{\"id\":\"b\",\"nick\":\"Wang\"}]"));
		send("c", "a", "are you there?");
		Activity contacts = openOnlineHelp();
		ListView list = contacts.findViewById(R.id.lv_numbers);
		WebServer.awaitReply(() -> names(list).equals("Desk|service,Stranger C,Wang"));
		assertEquals("Desk|service,Stranger C,Wang", names(list));
		assertEquals("[\"c\"]", contacts.getSharedPreferences("unread_msgs_table", 0).getString("unread_msgs", ""));
		waitFor("contacts kept on the server", () -> server.chat.contacts.get("a").size() == 2);

		((EditText) contacts.findViewById(R.id.et_input)).setText("13800000004");
		contacts.findViewById(R.id.ib_call).performClick();
		ESDialog dialog = (ESDialog) ShadowDialog.getLatestDialog();
		((EditText) dialog.getView()).setText("Zhao");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("added", () -> server.chat.contacts.get("a").size() == 3);
		assertEquals("Zhao", server.chat.contacts.get("a").getJSONObject(2).getString("nick"));
		assertTrue(names(list).contains("Zhao"));
	}

	/** Text and a picture go to the expert; the expert's reply arrives by the websocket signal. */
	@Test
	public void chatSendsTextAndPictureAndReceivesReplyBySignal() throws Exception {
		server.chat.contacts.put("a", JSON.parseArray("[{\"id\":\"b\",\"nick\":\"Wang\"}]"));
		socket = Robolectric.setupService(WebSocketService.class);
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, WebSocketService.class),
				new ComponentName(app, WebSocketService.class), socket.onBind(new Intent()));
		Activity contacts = openOnlineHelp();
		ListView list = contacts.findViewById(R.id.lv_numbers);
		waitFor("contacts", () -> names(list).equals("Wang"));
		list.performItemClick(null, 0, 0);
		Intent open = shadowOf(group).getNextStartedActivity();
		groupScreen.pause().stop(); // the chat covers the group
		covered = true;
		Activity chat = Robolectric.buildActivity(ChatV2Activity.class, open).setup().get();
		ListView talk = chat.findViewById(R.id.listview);

		((EditText) chat.findViewById(R.id.et_sendmessage)).setText("hello");
		chat.findViewById(R.id.btn_send).performClick();
		waitFor("sent", () -> server.chat.messages.size() == 1);
		waitFor("kept", () -> ((DataItem) talk.getAdapter().getItem(0)).getStatus() == 1);
		assertEquals("b", server.chat.messages.get(0).get("toUserId"));

		waitFor("websocket", () -> server.chat.connected("a"));
		send("b", "a", "check F1-00");
		waitFor("reply by signal", () -> texts(talk).equals("hello,check F1-00"));

		chat.findViewById(R.id.ib_more).performClick();
		((ListView) ((ESDialog) ShadowDialog.getLatestDialog()).getView()).performItemClick(null, 1, 1);
		((ListView) ((ESDialog) ShadowDialog.getLatestDialog()).getView()).performItemClick(null, 0, 0);
		Intent camera = shadowOf(chat).getNextStartedActivityForResult().intent;
		String path = camera.getStringExtra("path");
		java.nio.file.Files.write(new File(path).toPath(), new byte[] {(byte) 0xFF, (byte) 0xD8, 1, 2, 3});
		shadowOf(chat).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("path", path));
		waitFor("picture", () -> server.chat.messages.size() == 3);
		assertEquals(5, server.chat.files.get(server.chat.messages.get(2).get("id")).length);
		assertEquals(path.substring(path.lastIndexOf('/') + 1), server.chat.messages.get(2).get("fileName"));
	}

	// --- helpers ----------------------------------------------------------------------------

	private void user(String id, String phone, String name) {
		Map<String, Object> u = new LinkedHashMap<>();
		u.put("id", id);
		u.put("phone", phone);
		u.put("name", name);
		u.put("token", "t" + id);
		u.put("expireTime", Long.MAX_VALUE);
		server.users.put(id, u);
	}

	/** The user from sends a text to the user to, as that user's app would. */
	private void send(String from, String to, String text) throws Exception {
		Map<String, String> form = new HashMap<>();
		form.put("regInfo.id", from);
		form.put("regInfo.token", "t" + from);
		form.put("toUserId", to);
		form.put("type", "9");
		form.put("text", text);
		server.actions.get("v2/chatUpload!textMessage.action").answer(form);
	}

	/** Launcher, saved board address, Connect, the group, then the Parameter tab's first grid cell. */
	private Activity openOnlineHelp() throws Exception {
		board = new Board().install();
		service = Host.startBluetoothService();
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, NetworkChangeService.class),
				new ComponentName(app, NetworkChangeService.class),
				Robolectric.setupService(NetworkChangeService.class).onBind(new Intent()));
		Activity welcome = Host.launch().get();
		PrefUtil.getInstance(welcome).set("BT_MAC_ADDRESS", "00:11:22:33:44:55");
		welcome.findViewById(R.id.welcome_connect_bluetooth).performClick();
		Intent intent = Host.waitForStartedActivity(welcome, ExpertSystemMobileActivityGroup.class, 5000);
		groupScreen = Robolectric.buildActivity(ExpertSystemMobileActivityGroup.class, intent).setup();
		group = groupScreen.get();
		ShadowLooper.idleMainLooper(900, TimeUnit.MILLISECONDS);
		java.lang.reflect.Field pages = ParameterActivity.class.getDeclaredField("mParamListView");
		pages.setAccessible(true);
		GridView grid = ((View[]) pages.get(null))[0].findViewById(R.id.gridview);
		grid.performItemClick(null, 0, 0);
		ShadowLooper.idleMainLooper();
		return current();
	}

	private Activity current() {
		return group.getLocalActivityManager().getCurrentActivity();
	}

	private static String names(ListView list) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			sb.append(i == 0 ? "" : ",").append(((TextView) row.findViewById(R.id.tv_name)).getText());
		}
		return sb.toString();
	}

	private static String texts(ListView list) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			sb.append(i == 0 ? "" : ",").append(((DataItem) list.getAdapter().getItem(i)).getText());
		}
		return sb.toString();
	}

	private static void waitFor(String what, BooleanSupplier done) throws InterruptedException {
		WebServer.awaitReply(done);
		assertTrue(what, done.getAsBoolean());
	}
}
