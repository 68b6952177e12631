/*
 * Drives online help end to end under Robolectric, with the phone logged in as user a of a local
 * WebServer that holds four users. Each test reaches the contact list by connecting to the board
 * and tapping the Parameter tab's grid, then checks what the app sends to the server and what it
 * shows. openOnlineHelp creates the board, Bluetooth service and activity group that tearDown
 * later releases, and openChatWithWang also binds a WebSocketService so that replies can arrive as
 * signals. Most checks poll through waitFor because uploads and fetches finish on other threads.
 */
package com.talnoria.expertsystem.mobile.activities.parameter.ibl6.onlinehelp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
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
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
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
	/**
	 * Set by openOnlineHelp; current() and openChatWithWang read screens and started intents from
	 * it.
	 */
	private ExpertSystemMobileActivityGroup group;
	private ActivityController<ExpertSystemMobileActivityGroup> groupScreen;
	/**
	 * True once openChatWithWang has already paused and stopped the group, so tearDown does not
	 * stop it a second time.
	 */
	private boolean covered;

	@Before
	public void setUp() throws Exception {
		// A static field keeps whatever an earlier test left in it, so it is reset here before the
		// Parameter screen is built.
		ParameterActivity.mGroupPosition = 0;
		// Mounted storage lets the app create the chat folder and the files it records or
		// receives.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Application app = RuntimeEnvironment.getApplication();
		// Matches the "device-1" key registered with the server below, so the server treats this
		// phone as registered.
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
		// Granted up front so the picture, voice and storage paths run without stopping at a
		// permission prompt.
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA,
				Manifest.permission.RECORD_AUDIO);
		server = WebServer.start();
		server.registrations.put("device-1", new HashMap<>()); // this phone is a registered device
		// Each user gets the token "t" plus its id, which send() reuses to post as that user.
		user("a", "13800000001", "Me");
		user("b", "13800000002", "Expert B");
		user("c", "13800000003", "Stranger C");
		user("d", "13800000004", "Fitter D");
		// Logs the app in as user a with the token that user() gave a.
		app.getSharedPreferences("regist_code", 0).edit().putString("id", "a").putString("token", "ta").commit();
	}

	@After
	public void tearDown() throws Exception {
		// The socket service goes first, then the group, the Bluetooth link and finally the board,
		// each only if this test created it.
		if (socket != null) {
			socket.onDestroy();
		}
		if (groupScreen != null && !covered) {
			groupScreen.pause().stop(); // its screens stop listening for chat signals
		}
		if (service != null) {
			service.disconnect();
		}
		// Cleared so the next test's group does not pick up this test's Bluetooth service through
		// the static field.
		ReflectionHelpers.setStaticField(ExpertSystemMobileActivityGroup.class, "mBluetoothService", null);
		if (board != null) {
			board.close();
		}
	}

	/** Server contacts, the help desk and a stranger's unread message make the list; a contact is added. */
	@Test
	public void contactsListServerContactsDeskAndUnreadStrangerAndAddOne() throws Exception {
		// Help-desk entries are listed first, and the expected row "Desk|service" shows the name
		// joined with the post.
		server.chat.cs.add(JSON.parseObject("{\"id\":\"desk\",\"name\":\"Desk\",\"phone\":\"400\",\"post\":\"service\"}"));
		server.chat.contacts.put("a", JSON.parseArray("[{\"id\":\"b\",\"nick\":\"Wang\"}]"));
		// The message from c, who is not a contact, exists before the list opens and so arrives as
		// an unread message.
		send("c", "a", "are you there?");
		Activity contacts = openOnlineHelp();
		ListView list = contacts.findViewById(R.id.lv_numbers);
		WebServer.awaitReply(() -> names(list).equals("Desk|service,Stranger C,Wang"));
		assertEquals("Desk|service,Stranger C,Wang", names(list));
		assertEquals("[\"c\"]", contacts.getSharedPreferences("unread_msgs_table", 0).getString("unread_msgs", ""));
		// a's contacts go from one entry (b) to two, because the unread stranger c is stored on
		// the server as well.
		waitFor("contacts kept on the server", () -> server.chat.contacts.get("a").size() == 2);

		((EditText) contacts.findViewById(R.id.et_input)).setText("13800000004");
		// With a phone number typed, the call button opens a dialog asking for a nickname;
		// confirming it adds a third contact at index 2.
		contacts.findViewById(R.id.ib_call).performClick();
		ESDialog dialog = (ESDialog) ShadowDialog.getLatestDialog();
		((EditText) dialog.getView()).setText("Zhao");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("added", () -> server.chat.contacts.get("a").size() == 3);
		assertEquals("Zhao", server.chat.contacts.get("a").getJSONObject(2).getString("nick"));
		assertTrue(names(list).contains("Zhao"));
	}

	/** Text, a picture, a voice recording and a video go to the expert; the reply arrives by the websocket signal. */
	@Test
	public void chatSendsTextPictureVoiceAndVideoAndReceivesReplyBySignal() throws Exception {
		Activity chat = openChatWithWang();
		ListView talk = chat.findViewById(R.id.listview);

		((EditText) chat.findViewById(R.id.et_sendmessage)).setText("hello");
		chat.findViewById(R.id.btn_send).performClick();
		waitFor("sent", () -> server.chat.messages.size() == 1);
		// Status 1 on the first list item is waited for only after the server already holds the
		// message.
		waitFor("kept", () -> ((DataItem) talk.getAdapter().getItem(0)).getStatus() == 1);
		assertEquals("b", server.chat.messages.get(0).get("toUserId"));

		// The reply must wait for the websocket connection, or it could not arrive as a signal.
		waitFor("websocket", () -> server.chat.connected("a"));
		send("b", "a", "check F1-00");
		// The reply counts as the server's second message, so the picture below is the third.
		waitFor("reply by signal", () -> texts(talk).equals("hello,check F1-00"));

		// The more-dialog's second item, then the next dialog's first item, lead to a camera
		// request; the video further down uses the third item instead.
		chat.findViewById(R.id.ib_more).performClick();
		((ListView) ((ESDialog) ShadowDialog.getLatestDialog()).getView()).performItemClick(null, 1, 1);
		((ListView) ((ESDialog) ShadowDialog.getLatestDialog()).getView()).performItemClick(null, 0, 0);
		Intent camera = shadowOf(chat).getNextStartedActivityForResult().intent;
		// The camera is told where to write; the test writes five bytes there itself and returns
		// the same path as the result.
		String path = camera.getStringExtra("path");
		java.nio.file.Files.write(new File(path).toPath(), new byte[] {(byte) 0xFF, (byte) 0xD8, 1, 2, 3});
		shadowOf(chat).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("path", path));
		waitFor("picture", () -> server.chat.messages.size() == 3);
		// The uploaded file must be exactly the five bytes written, and its name the last path
		// segment.
		assertEquals(5, server.chat.files.get(server.chat.messages.get(2).get("id")).length);
		assertEquals(path.substring(path.lastIndexOf('/') + 1), server.chat.messages.get(2).get("fileName"));

		// Each read sleeps size/16 ms, because 8000 two-byte samples make 16000 bytes a second; a
		// 1600-byte read therefore takes 100 ms. It returns size, so the whole buffer counts as
		// read; an interrupt yields 0.
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() { // the microphone: silence, in real time
			@Override
			public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
				try {
					Thread.sleep(size / 16); // 8000 samples of 2 bytes a second
				} catch (InterruptedException e) {
					return 0;
				}
				return size;
			}
		});
		chat.findViewById(R.id.ib_mode_voice).performClick();
		View talkButton = chat.findViewById(R.id.ib_talk);
		talkButton.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		// Twelve steps of 100 ms advance both the wall clock and the main looper by 1.2 s, so the
		// recording thread and the UI timers see the same length.
		for (int held = 0; held < 12; held++) { // over a second, timed by the wall clock
			Thread.sleep(100);
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		}
		talkButton.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		waitFor("voice", () -> server.chat.messages.size() == 4);
		// The fourth message is the voice one, with type 0 and a file name ending in "_audio.aac".
		assertEquals(0, server.chat.messages.get(3).get("type"));
		assertTrue(((String) server.chat.messages.get(3).get("fileName")).endsWith("_audio.aac"));

		// The clip sits in the same folder as the picture.
		File video = new File(new File(path).getParentFile(), "clip.mp4");
		java.nio.file.Files.write(video.toPath(), new byte[] {0, 0, 0, 0x18, 'f', 't', 'y', 'p'});
		// Queries against the media store now resolve any content URI to this file, so the
		// returned URI below only has to look like a media entry.
		ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new MediaEntries(video.getPath()));
		chat.findViewById(R.id.ib_more).performClick();
		((ListView) ((ESDialog) ShadowDialog.getLatestDialog()).getView()).performItemClick(null, 2, 2);
		((ListView) ((ESDialog) ShadowDialog.getLatestDialog()).getView()).performItemClick(null, 0, 0);
		Intent recorder = shadowOf(chat).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, recorder.getAction());
		shadowOf(chat).receiveResult(recorder, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://media/external/video/media/7")));
		waitFor("video", () -> server.chat.messages.size() == 5);
		// The fifth message is the video, with type 4, and its upload holds the eight bytes
		// written.
		assertEquals(4, server.chat.messages.get(4).get("type"));
		assertEquals(8, server.chat.files.get(server.chat.messages.get(4).get("id")).length);
	}

	/** Holding the talk button while the chat's folder can take no file: nothing is recorded and nothing fails. */
	@Test
	public void talkingWhenTheRecordingCannotBeSavedFailsNothing() throws Exception {
		Activity chat = openChatWithWang();
		// mPath is private, so it is read by reflection; it names the folder the chat records
		// into.
		File folder = new File((String) ReflectionHelpers.getField(chat, "mPath"));
		for (File file : folder.listFiles()) {
			file.delete();
		}
		folder.delete();
		// An empty file now occupies the folder's path, so no recording can be created inside it.
		java.nio.file.Files.write(folder.toPath(), new byte[0]); // a file where the folder was
		List<Throwable> crashes = new ArrayList<>();
		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		// Every uncaught exception, from any thread including a recording one, is collected
		// instead of ending the run.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
		try {
			chat.findViewById(R.id.ib_mode_voice).performClick();
			View talkButton = chat.findViewById(R.id.ib_talk);
			talkButton.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
			// The sleeps give background threads time to fail before the handler is restored.
			Thread.sleep(300);
			ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
			talkButton.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
			Thread.sleep(200);
		} finally {
			// Restored in finally so later tests do not report crashes into this list.
			Thread.setDefaultUncaughtExceptionHandler(before);
		}
		assertEquals("[]", crashes.toString());
	}

	/** Contacts -> Wang: the chat, with the websocket service bound, in front of the group. */
	private Activity openChatWithWang() throws Exception {
		server.chat.contacts.put("a", JSON.parseArray("[{\"id\":\"b\",\"nick\":\"Wang\"}]"));
		// The bind request for WebSocketService is answered with this service's binder, so the
		// chat talks to this instance.
		socket = Robolectric.setupService(WebSocketService.class);
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, WebSocketService.class),
				new ComponentName(app, WebSocketService.class), socket.onBind(new Intent()));
		Activity contacts = openOnlineHelp();
		ListView list = contacts.findViewById(R.id.lv_numbers);
		// The only row must be the single contact, so row 0 opens that contact's chat.
		waitFor("contacts", () -> names(list).equals("Wang"));
		list.performItemClick(null, 0, 0);
		// The group starts the chat; the intent is taken from it and the chat is built separately,
		// because Robolectric does not launch it.
		Intent open = shadowOf(group).getNextStartedActivity();
		groupScreen.pause().stop(); // the chat covers the group
		covered = true;
		return Robolectric.buildActivity(ChatV2Activity.class, open).setup().get();
	}

	/** The phone's media store (the host's part): every entry is the one file it was given. */
	private static final class MediaEntries extends ContentProvider {
		/**
		 * Path returned by every query, whatever URI or selection was asked for.
		 */
		private final String file;

		MediaEntries(String file) {
			this.file = file;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// A single DATA column holding the file path, so each query yields exactly one row.
			MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.Video.Media.DATA});
			cursor.addRow(new Object[] {file});
			return cursor;
		}

		@Override
		public boolean onCreate() {
			// Returning true marks the provider as ready.
			return true;
		}

		@Override
		public String getType(Uri uri) {
			return "video/mp4";
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			// Writes are not needed here: insert gives no URI, and delete and update change zero
			// rows.
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	// --- helpers ----------------------------------------------------------------------------

	private void user(String id, String phone, String name) {
		Map<String, Object> u = new LinkedHashMap<>();
		u.put("id", id);
		u.put("phone", phone);
		u.put("name", name);
		u.put("token", "t" + id);
		// Long.MAX_VALUE as the expiry keeps the token valid for the whole run.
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
		// Calls the server's textMessage handler directly with the form, without going through
		// HTTP, signed with the sender's id and token.
		server.actions.get("v2/chatUpload!textMessage.action").answer(form);
	}

	/** Launcher, saved board address, Connect, the group, then the Parameter tab's first grid cell. */
	private Activity openOnlineHelp() throws Exception {
		board = new Board().install();
		// The Bluetooth service must exist before Host.connect drives the launcher to Connect.
		service = Host.startBluetoothService();
		Application app = RuntimeEnvironment.getApplication();
		// NetworkChangeService is created here, and its binder is returned for the group's bind
		// request.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, NetworkChangeService.class),
				new ComponentName(app, NetworkChangeService.class),
				Robolectric.setupService(NetworkChangeService.class).onBind(new Intent()));
		groupScreen = Host.connect(5000);
		group = groupScreen.get();
		// Runs 900 ms of the main looper's queued work so the group and the Parameter tab are
		// built before the grid is read.
		ShadowLooper.idleMainLooper(900, TimeUnit.MILLISECONDS);
		// mParamListView is a private static array of page views; page 0's grid holds the
		// online-help cell at position 0.
		java.lang.reflect.Field pages = ParameterActivity.class.getDeclaredField("mParamListView");
		pages.setAccessible(true);
		GridView grid = ((View[]) pages.get(null))[0].findViewById(R.id.gridview);
		grid.performItemClick(null, 0, 0);
		ShadowLooper.idleMainLooper();
		return current();
	}

	private Activity current() {
		// The group hosts its screens in a LocalActivityManager, so the screen shown is its
		// current activity.
		return group.getLocalActivityManager().getCurrentActivity();
	}

	private static String names(ListView list) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Each row is built through the adapter, so names can be read even from rows that are
			// not laid out; an empty list yields "".
			View row = list.getAdapter().getView(i, null, list);
			sb.append(i == 0 ? "" : ",").append(((TextView) row.findViewById(R.id.tv_name)).getText());
		}
		return sb.toString();
	}

	private static String texts(ListView list) {
		StringBuilder sb = new StringBuilder();
		// Checking for a null adapter lets waitFor poll before the chat has loaded, returning ""
		// until then.
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			sb.append(i == 0 ? "" : ",").append(((DataItem) list.getAdapter().getItem(i)).getText());
		}
		return sb.toString();
	}

	private static void waitFor(String what, BooleanSupplier done) throws InterruptedException {
		// The label given in what is the failure message when done is still false once awaitReply
		// returns.
		WebServer.awaitReply(done);
		assertTrue(what, done.getAsBoolean());
	}
}
