package com.talnoria.expertsystem.mobile.activities.parameter.ibl6.onlinehelp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.talnoria.expertsystem.mobile.ExpertSystemMobileActivityGroup;
import com.talnoria.expertsystem.mobile.R;
import com.talnoria.expertsystem.mobile.activities.parameter.ParameterActivity;
import com.talnoria.expertsystem.mobile.communication.bluetooth.BluetoothService;
import com.talnoria.expertsystem.mobile.dialog.ESDialog;
import com.talnoria.expertsystem.mobile.host.Board;
import com.talnoria.expertsystem.mobile.host.Host;
import com.talnoria.expertsystem.mobile.host.Push;
import com.talnoria.expertsystem.mobile.host.WebServer;
import com.talnoria.expertsystem.mobile.service.NetworkChangeService;
import com.talnoria.expertsystem.mobile.views.WheelWidgetView;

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
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Parameters and faults shared with the remote expert through the chat, with the board, web and
 * chat stand-ins: the board's data sent, a received parameter file opened and a value proposed,
 * a proposal written to the board, a received fault list opened.
 */
@RunWith(RobolectricTestRunner.class)
public class SharedDataTest {

	/** An elevator fault record: code 0x23 on floor 3, 2024-03-05 10:20:30. */
	private static final String FAULT = "23032403051020300096000000000000000000000000FFFF";

	private WebServer server;
	private Board board;
	private BluetoothService service;
	private ExpertSystemMobileActivityGroup group;
	private ActivityController<ExpertSystemMobileActivityGroup> groupScreen;
	private boolean covered;

	@Before
	public void setUp() throws Exception {
		ParameterActivity.mGroupPosition = 0;
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Application app = RuntimeEnvironment.getApplication();
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
		shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
		delete(new File(MsgHandlerV2.MSG_LIST_BASE_PATH)); // no chat history of an earlier test
		server = WebServer.start();
		server.registrations.put("device-1", new HashMap<>());
		user("a", "13800000001", "Fitter");
		user("b", "13800000002", "Expert");
		server.chat.contacts.put("a", JSON.parseArray("[{\"id\":\"b\",\"nick\":\"Wang\"}]"));
		app.getSharedPreferences("regist_code", 0).edit().putString("id", "a").putString("token", "ta").commit();
	}

	@After
	public void tearDown() throws Exception {
		if (groupScreen != null && !covered) {
			groupScreen.pause().stop();
		}
		if (service != null) {
			service.disconnect();
		}
		ReflectionHelpers.setStaticField(ExpertSystemMobileActivityGroup.class, "mBluetoothService", null);
		if (board != null) {
			board.close();
		}
	}

	/** Send parameter: every parameter and fault record is read from the board, uploaded and shown. */
	@Test
	public void sendsTheBoardsParametersAndFaultsToTheExpert() throws Exception {
		Activity chat = openChat(() -> {
			board.set(0xA060, 7, 2); // F2-02 door open hold time
			System.arraycopy(hex(FAULT), 0, board.memory, 0xF000, 24);
		});
		chat.findViewById(R.id.ib_more).performClick();
		pick(0);
		waitFor("uploaded", () -> server.chat.messages.size() == 1);
		Map<String, Object> sent = server.chat.messages.get(0);
		assertEquals(1, sent.get("type"));
		assertEquals("b", sent.get("toUserId"));
		String file = new String(server.chat.files.get(sent.get("id")), StandardCharsets.UTF_8);
		assertTrue(file.startsWith("F0-00,0A\n"));
		assertTrue(file.contains("\nF2-02,0700\n"));
		assertTrue(file.contains("\n###\n" + FAULT + "\n"));
		ListView talk = chat.findViewById(R.id.listview);
		waitFor("shown", () -> talk.getAdapter().getCount() == 1
				&& ((DataItem) talk.getAdapter().getItem(0)).getType() == 1);
	}

	/**
	 * A received parameter file opens in the pager; a value out of range is not proposed, a valid
	 * one is kept in the changed-parameter file and sent back to the sender.
	 */
	@Test
	public void receivedParametersOpenAndAProposedValueIsSentBack() throws Exception {
		Activity chat = openChat(() -> receive(1, "p_parameter.bpb", "F0-00,0A\nF1-00,AF00\nF2-00,1400\nF2-02,0500\n###\n"));
		Activity pager = open(chat, 0, ParErrPagerV2.class);
		ExpandableListView list = pager.findViewById(android.R.id.list);
		waitFor("loaded", () -> list.getExpandableListAdapter() != null);
		list.expandGroup(2);
		list.performItemClick(null, 4, 0); // F0, F1, F2: F2-00, F2-02
		Intent edit = shadowOf(pager).getNextStartedActivityForResult().intent;
		assertEquals("F2-02", edit.getStringExtra("code"));
		assertEquals("5", edit.getStringExtra("value"));

		File changed = new File(edit.getStringExtra("path") + "_f");
		ParSettingActivity setting = Robolectric.buildActivity(ParSettingActivity.class, edit).setup().get();
		confirm(setting, 9, 9); // 99 s is beyond F2-02's 1 ~ 60
		assertFalse(changed.exists());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(setting).getResultCode());
		setting = Robolectric.buildActivity(ParSettingActivity.class, edit).setup().get();
		confirm(setting, 1, 2);
		assertEquals("F2-02,0C00\n", new String(Files.readAllBytes(changed.toPath()), StandardCharsets.UTF_8));
		shadowOf(pager).receiveResult(edit, shadowOf(setting).getResultCode(), shadowOf(setting).getResultIntent());
		View row = list.getExpandableListAdapter().getChildView(2, 1, false, null, list);
		assertEquals("12", ((TextView) row.findViewById(R.id.listview_item_currentvalue_text)).getText().toString());

		choose(chat, 2); // send the changed parameters
		waitFor("sent back", () -> server.chat.messages.size() == 2);
		assertEquals(8, server.chat.messages.get(1).get("type"));
		assertEquals("F2-02,0C00\n", new String(server.chat.files.get(server.chat.messages.get(1).get("id")),
				StandardCharsets.UTF_8));
	}

	/** A blank line in a received parameter file is passed over; the parameters after it are shown. */
	@Test
	public void receivedParametersWithABlankLineOpen() throws Exception {
		Activity chat = openChat(() -> receive(1, "p_parameter.bpb", "F0-00,0A\n\nF2-02,0500\n###\n"));
		Activity pager = open(chat, 0, ParErrPagerV2.class);
		ExpandableListView list = pager.findViewById(android.R.id.list);
		waitFor("loaded", () -> list.getExpandableListAdapter() != null);
		assertEquals(2, list.getExpandableListAdapter().getGroupCount());
		assertEquals("F2-02", ((String[]) list.getExpandableListAdapter().getChild(1, 0))[0]);
	}

	/** The expert's changed parameters are written to the board from the chat. */
	@Test
	public void proposedValuesAreWrittenToTheBoard() throws Exception {
		Activity chat = openChat(() -> receive(8, "p_parameter.bpb_f", "F2-02,0C00\nF1-00,AF00\n"));
		board.set(0xA028, 150, 2);
		choose(chat, 1); // write to the board
		ESDialog sure = (ESDialog) ShadowDialog.getLatestDialog();
		sure.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("downloaded", () -> ShadowDialog.getLatestDialog() != sure);
		((ESDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("written", () -> board.get(0xA060, 2) == 12 && board.get(0xA028, 2) == 175);
	}

	/** A received fault list opens on the pager's second page, and a record opens its details. */
	@Test
	public void receivedFaultListOpensARecordsDetails() throws Exception {
		Activity chat = openChat(() -> receive(1, "p_parameter.bpb", "F0-00,0A\n###\n" + FAULT + "\n"));
		Activity pager = open(chat, 0, ParErrPagerV2.class);
		pager.findViewById(R.id.param_menu_item1).performClick();
		ListView faults = pager.findViewById(R.id.trouble_list_1);
		assertEquals(1, faults.getAdapter().getCount());
		faults.performItemClick(null, 0, 0);
		Intent open = shadowOf(pager).getNextStartedActivity();
		assertEquals(ErrInfoActivity.class.getName(), open.getComponent().getClassName());
		Activity info = Robolectric.buildActivity(ErrInfoActivity.class, open).setup().get();
		ShadowLooper.idleMainLooper();
		assertEquals("2024-03-05 10:20:30", ((TextView) info.findViewById(R.id.tv_time)).getText().toString().replace("\n", " "));
		assertNotNull(((TextView) info.findViewById(R.id.tv_code)).getText());
	}

	/** Opening a push notification while the group is shown brings up online help. */
	@Test
	public void groupOpensOnlineHelpWhenANotificationIsOpened() throws Exception {
		connect();
		Push.notificationOpened();
		ShadowLooper.idleMainLooper();
		assertEquals(OnlineSendV2Activity.class, current().getClass());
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

	/** The expert b sends this user a file message, as b's app would. */
	private void receive(int type, String fileName, String content) {
		Map<String, Object> m = new LinkedHashMap<>();
		m.put("id", "90");
		m.put("fromUserId", "b");
		m.put("toUserId", "a");
		m.put("type", type);
		m.put("fileName", fileName);
		m.put("fileSize", content.length());
		m.put("appVersion", "9.4.3A");
		m.put("phoneType", "android");
		m.put("updateTime", "2026-01-01 10:00:00");
		server.chat.files.put("90", content.getBytes(StandardCharsets.UTF_8));
		server.chat.messages.add(m);
	}

	/** Launcher, saved board address, Connect: the group on the Parameter tab. */
	private void connect() throws Exception {
		board = new Board().install();
		service = Host.startBluetoothService();
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, NetworkChangeService.class),
				new ComponentName(app, NetworkChangeService.class),
				Robolectric.setupService(NetworkChangeService.class).onBind(new Intent()));
		groupScreen = Host.connect(5000);
		group = groupScreen.get();
		ShadowLooper.idleMainLooper(900, TimeUnit.MILLISECONDS);
	}

	/** Online help (Parameter tab, first cell), the contact list, then the chat with the expert. */
	private Activity openChat(Runnable before) throws Exception {
		connect();
		java.lang.reflect.Field pages = ParameterActivity.class.getDeclaredField("mParamListView");
		pages.setAccessible(true);
		((View[]) pages.get(null))[0].<GridView>findViewById(R.id.gridview).performItemClick(null, 0, 0);
		ShadowLooper.idleMainLooper();
		ListView contacts = current().findViewById(R.id.lv_numbers);
		waitFor("contacts", () -> contacts.getAdapter() != null && contacts.getAdapter().getCount() == 1);
		before.run();
		contacts.performItemClick(null, 0, 0);
		Intent open = shadowOf(group).getNextStartedActivity();
		groupScreen.pause().stop(); // the chat covers the group
		covered = true;
		Activity chat = Robolectric.buildActivity(ChatV2Activity.class, open).setup().get();
		ListView talk = chat.findViewById(R.id.listview);
		waitFor("chat", () -> talk.getAdapter().getCount() == (server.chat.messages.isEmpty() ? 0 : 1));
		return chat;
	}

	/** Taps the chat's first message and picks the option at position. */
	private static void choose(Activity chat, int position) {
		ListView talk = chat.findViewById(R.id.listview);
		talk.getAdapter().getView(0, null, talk).findViewById(R.id.rl_content).performClick();
		pick(position);
	}

	/** Picks the item at position of the list dialog shown. */
	private static void pick(int position) {
		ListView items = (ListView) ((ESDialog) ShadowDialog.getLatestDialog()).getView();
		items.performItemClick(items.getAdapter().getView(position, null, items), position, position);
	}

	/** Picks the option, confirms the download and returns the screen that opens the file. */
	private Activity open(Activity chat, int position, Class<? extends Activity> type) throws Exception {
		choose(chat, position);
		((ESDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Intent[] started = new Intent[1];
		waitFor("opened", () -> {
			for (Intent next; started[0] == null && (next = shadowOf(chat).getNextStartedActivity()) != null; ) {
				started[0] = next.getComponent() != null && next.getComponent().getClassName().equals(type.getName()) ? next : null;
			}
			return started[0] != null;
		});
		Activity screen = Robolectric.buildActivity(type, started[0]).setup().get();
		ShadowLooper.idleMainLooper();
		return screen;
	}

	/** Turns the setting screen's wheels to the digits and confirms. */
	private static void confirm(ParSettingActivity setting, int... digits) {
		WheelWidgetView wheels = (WheelWidgetView) ((FrameLayout) setting.findViewById(R.id.final_root)).getChildAt(0);
		for (int i = 0; i < digits.length; i++) {
			wheels.getWheelViews()[i].setCurrentItem(digits[i], false);
		}
		((ViewGroup) wheels.getChildAt(wheels.getChildCount() - 1)).getChildAt(1).performClick();
	}

	private Activity current() {
		return group.getLocalActivityManager().getCurrentActivity();
	}

	private static void delete(File file) {
		File[] children = file.listFiles();
		for (int i = 0; children != null && i < children.length; i++) {
			delete(children[i]);
		}
		file.delete();
	}

	private static byte[] hex(String s) {
		byte[] b = new byte[s.length() / 2];
		for (int i = 0; i < b.length; i++) {
			b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
		}
		return b;
	}

	private static void waitFor(String what, BooleanSupplier done) throws InterruptedException {
		WebServer.awaitReply(done);
		assertTrue(what, done.getAsBoolean());
	}
}
