/*
 * Android service that keeps one WebSocket connection open to a server address taken from the
 * web_url string resource plus a stored id, and reconnects after failures with a growing delay.
 * The WsListener callbacks report state changes as JSON objects whose data.code is 3 on connect, 1
 * on connect error and 2 on disconnect, passed through MyBinder to whatever SuccessfulCallback a
 * bound client has set. Each incoming text message posts an EventBus event, plays a sound chosen
 * by its type, and then either vibrates or shows a notification. The enableConnect flag, set true
 * in onDestroy and false by each initWebSocket, decides whether reconnect may schedule another
 * attempt.
 */
package com.talnoria.expertsystem.mobile.webSocket;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AsyncPlayer;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Vibrator;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.talnoria.expertsystem.mobile.R;
import com.talnoria.expertsystem.mobile.activities.parameter.ibl6.onlinehelp.ChatV2Activity;
import com.talnoria.expertsystem.mobile.common.CommonUtil;
import com.talnoria.expertsystem.mobile.common.util.DataUtil;
import com.talnoria.expertsystem.mobile.common.util.StringUtils;
import com.neovisionaries.ws.client.WebSocket;
import com.neovisionaries.ws.client.WebSocketAdapter;
import com.neovisionaries.ws.client.WebSocketException;
import com.neovisionaries.ws.client.WebSocketFactory;
import com.neovisionaries.ws.client.WebSocketFrame;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

/**
 * WebSocket接口封装.
 */
public class WebSocketService extends Service {
	/**
	 * Preferences file "regist_code", whose "id" entry is appended to the socket URL; it must be
	 * loaded before initWebSocket runs.
	 */
	private SharedPreferences sp;

	private static final String TAG = "WebSocketService";

	/**
	 * websocket对象
	 */
	private WebSocket ws = null;
	/**
	 * 连接地址
	 */
	private String url;
	/**
	 * 连接超时时间
	 */
	private static final int CONNECT_TIMEOUT = 5000;
	/**
	 * 发送包队列大小
	 */
	private static final int FRAME_QUEUE_SIZE = 5;
	/**
	 * Values of the "type" field in incoming message data; they pick the notification sound and
	 * text, and type 9 is handled as a literal in showNotificationOrShake.
	 */
	private static final int TYPE_AUDIO = 0;
	private static final int TYPE_PARAMETER = 1;
	private static final int TYPE_TROUBLE = 2;
	private static final int TYPE_IMAGE = 3;
	private static final int TYPE_VIDEO = 4;
	private static final int TYPE_CHANGEDPAR = 8;

	private MyBinder myBinder = new MyBinder();
	private WsStatus mStatus;// 连接状态
	/**
	 * When true, reconnect returns without scheduling anything.
	 */
	private boolean enableConnect;//主动断开连接，不需再重连
	private Handler mHandler = new Handler();
	/**
	 * Counts scheduled attempts since the last success; cancelReconnect resets it. Attempts 1 to 3
	 * wait 3000 ms, attempt 4 waits 3000*2 = 6000 ms, attempt 5 waits 9000 ms, and from attempt 22
	 * (3000*20) the wait stays at the 60000 ms cap.
	 */
	private int reconnectCount = 0;// 重连次数
	private long minInterval = 3000;// 重连最小时间
	private long maxInterval = 60000;// 重连最大时间
	private AsyncPlayer asyncPlayer;

	/**
	 * 构造函数
	 */
	public WebSocketService() {
	}

	/**
	 * @return the mStatus
	 */
	public WsStatus getStatus() {
		return mStatus;
	}

	/**
	 * @param mStatus the mStatus to set
	 */
	public void setStatus(WsStatus mStatus) {
		this.mStatus = mStatus;
	}

	/**
	 * @return the enableConnect
	 */
	public boolean isEnableConnect() {
		return enableConnect;
	}

	/**
	 * @param enableConnect the enableConnect to set
	 */
	public void setEnableConnect(boolean enableConnect) {
		this.enableConnect = enableConnect;
	}

	class WsListener extends WebSocketAdapter {
		@Override
		public void onTextMessage(WebSocket websocket, String text) throws Exception {
			super.onTextMessage(websocket, text);
			// The message is expected to carry a "data" object, because both playerMarkVoice and
			// showNotificationOrShake read its "type" field.
			Log.w(TAG, "接收消息--" + text);
			JSONObject json = JSON.parseObject(text);
			json.put("code", 4);
			// 触发事件
			EventBus.getDefault().post("dealTalkMsg");
			
			JSONObject data = json.getJSONObject("data");
			//播放提示音
			playerMarkVoice(data.getInteger("type"));
			//在线交流界面，震动
			showNotificationOrShake(data);
		}

		@Override
		public void onConnected(WebSocket websocket, Map<String, List<String>> headers) throws Exception {
			super.onConnected(websocket, headers);
			Log.w(TAG, "WebSocketAdapter 连接成功");
			// The code-3 object is both handed to the bound callback and sent back to the server,
			// and cancelReconnect then drops any pending attempt and resets the counter.
			myBinder.setResult("连接状态:连接成功");
			JSONObject values = new JSONObject();
			JSONObject data = new JSONObject();
			data.put("code", 3);
			values.put("data", data);
			myBinder.handleStatus(values);
			websocket.sendText(values.toJSONString());
			setStatus(WsStatus.CONNECT_SUCCESS);
			cancelReconnect();
		}

		@Override
		public void onConnectError(WebSocket websocket, WebSocketException exception) throws Exception {
			super.onConnectError(websocket, exception);
			Log.w(TAG, "WebSocketAdapter 连接错误--" + exception.getMessage());
			myBinder.setResult("连接状态:连接错误");
			myBinder.setJson("");
			JSONObject values = new JSONObject();
			JSONObject data = new JSONObject();
			data.put("code", 1);
			values.put("data", data);
			myBinder.handleStatus(values);
			ws.recreate(100);
			// Status must leave CONNECTING before reconnect is called, because reconnect schedules
			// nothing while the status is CONNECTING.
			setStatus(WsStatus.CONNECT_FAIL);
			reconnect();
		}

		@Override
		public void onDisconnected(WebSocket websocket, WebSocketFrame serverCloseFrame, WebSocketFrame clientCloseFrame,
								   boolean closedByServer) throws Exception {
			super.onDisconnected(websocket, serverCloseFrame, clientCloseFrame, closedByServer);
			Log.w(TAG, "WebSocketAdapter 断开连接");
			myBinder.setResult("连接状态:断开连接");
			JSONObject values = new JSONObject();
			JSONObject data = new JSONObject();
			data.put("code", 2);
			values.put("data", data);
			myBinder.handleStatus(values);
			//断开连接而重新构造该对象
			ws.recreate();
			// Same ordering as in onConnectError, so that reconnect is not blocked by a CONNECTING
			// status.
			setStatus(WsStatus.CONNECT_FAIL);
			reconnect();
		}
	}

	private void initWebSocket() {
		url = "ws://" + getString(R.string.web_url).replace("http://","") + "ws/websocket/";
		try {
			Log.w(TAG, "发起连接--" + url+sp.getString("id", ""));
			// connectAsynchronously returns at once, and the outcome arrives only through the new
			// WsListener; each call replaces ws with a fresh socket. If createSocket throws, ws
			// keeps its previous value.
			ws = new WebSocketFactory().createSocket(url+sp.getString("id", ""), CONNECT_TIMEOUT)
				.setFrameQueueSize(FRAME_QUEUE_SIZE)
				.setMissingCloseFrameAllowed(false)
				.addListener(new WsListener())
				.connectAsynchronously();
			Log.w(TAG, "init 初始化WebSocket");
			// Re-enables reconnects for the new socket, undoing a true value set in onDestroy.
			setEnableConnect(false);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	//第一次 启动后台服务时 调用---  在onBind()方法调用前发生
	public void onCreate() {
		super.onCreate();
		// sp has to be assigned before initWebSocket, which reads the id from it.
		sp = getSharedPreferences("regist_code", Context.MODE_PRIVATE);
		initWebSocket();
		setStatus(WsStatus.CONNECTING);
		Log.i(TAG, "onCreate");
	}

	//每次 startservice(intent)---执行 此方法调用
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Keeps the default Service restart behaviour; the connection itself is started in
		// onCreate, not here.
		return super.onStartCommand(intent, flags, startId);
	}

	//绑定应用-服务 ---后台服务---- 在onCreate()方法调用后发生
	@Override
	public IBinder onBind(Intent arg0) {
		Log.i(TAG, "onBind");
		// Every bound client gets this same binder, so the client that last calls
		// setSuccessfulCallback receives all status updates.
		return myBinder;
	}

	@Override
	public void onDestroy() {
		Log.i(TAG, "onDestroy");
		// Pending attempts are cancelled and reconnects are disabled before disconnecting, so the
		// onDisconnected callback that follows schedules nothing.
		cancelReconnect();
		setEnableConnect(true);
		ws.disconnect();
		super.onDestroy();
	}


	/**
	 * Leaves enableConnect unchanged, so the resulting onDisconnected still schedules a reconnect
	 * unless the flag is already true.
	 */
	public void disconnect() {
		if (ws != null) {
			ws.disconnect();
		}
	}

	public void reconnect() {
		// Without a network, the counter resets and no attempt is queued, so the next attempt only
		// happens after another callback calls reconnect.
		if (!CommonUtil.isNetworkConnected(this)) {
			reconnectCount = 0;
			Log.w(TAG, "重连失败--网络不可用");
			return;
		}
		if (isEnableConnect()) return;
		if (ws != null && !ws.isOpen() && getStatus() != WsStatus.CONNECTING) {
			reconnectCount++;
			// Marking CONNECTING here stops duplicate scheduling until a listener callback sets
			// SUCCESS or FAIL.
			setStatus(WsStatus.CONNECTING);
			long reconnectTime = minInterval;
			if (reconnectCount > 3) {
				reconnectTime = minInterval * (reconnectCount-2);
				if ( reconnectTime > maxInterval) {
					reconnectTime = maxInterval;
				}
			}
			Log.w(TAG, "准备开始第" + reconnectCount + "次重连,重连间隔:" + reconnectTime);
			mHandler.postDelayed(mReconnectTask, reconnectTime);
		}
	}

	private void cancelReconnect() {
		reconnectCount = 0;
		mHandler.removeCallbacks(mReconnectTask);
	}

	/**
	 * Runs on the handler's looper and builds a brand-new socket through initWebSocket instead of
	 * reopening ws.
	 */
	private Runnable mReconnectTask = new Runnable() {
		@Override
		public void run() {
			initWebSocket();
		}
	};

	/**
	 * 播放提示音
	 *
	 * @param type
	 */
	private void playerMarkVoice(Integer type) {
		// A single player is created lazily and stopped before each sound, so a new message
		// interrupts the previous tone.
		if (asyncPlayer == null) {
			asyncPlayer = new AsyncPlayer("play");
		}
		asyncPlayer.stop();
		String pkgName = "android.resource://" + getPackageName() + "/";

		Log.w(TAG, "播放音频--" + type);
		// A missing type falls through to the default ring sound; types 1 and 8 share the
		// parameter sound, and types 0 and 2 also get the ring.
		if (type == null) {
			type = -1;
		}
		Uri uri;
		switch (type) {
			case TYPE_VIDEO:
				uri = Uri.parse(pkgName + R.raw.video);
				break;
			case TYPE_IMAGE:
				uri = Uri.parse(pkgName + R.raw.photo);
				break;
			case TYPE_PARAMETER:
			case TYPE_CHANGEDPAR:
				uri = Uri.parse(pkgName + R.raw.parameter);
				break;
			default:
				uri = Uri.parse(pkgName + R.raw.ring);
				break;

		}
		// The AudioAttributes overload of AsyncPlayer.play exists from API 23; older devices pass
		// the music stream type instead.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			AudioAttributes attr = new AudioAttributes.Builder()
				.setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
				.setUsage(AudioAttributes.USAGE_MEDIA)
				.build();
			asyncPlayer.play(this, uri, false, attr);
		} else {
			asyncPlayer.play(this, uri, false, AudioManager.STREAM_MUSIC);
		}
	}

	/**
	 * 状态栏显示，震动
	 *
	 * @param data
	 */
	private void showNotificationOrShake(JSONObject data) {
		// Types 0-4 and 8 map to string resources and type 9 uses the message's "msg" text; any
		// other type leaves content null.
		Integer type = data.getInteger("type");
		if (type == null) {
			type = -1;
		}
		String fromUserId = data.getString("fromUserId");
		String content = null;
		switch (type) {
			case TYPE_AUDIO:
				content = getString(R.string.audio);
				break;
			case TYPE_PARAMETER:
			case TYPE_TROUBLE:
				content = getString(R.string.parameter);
				break;
			case TYPE_IMAGE:
				content = getString(R.string.image);
				break;
			case TYPE_VIDEO:
				content = getString(R.string.video);
				break;
			case TYPE_CHANGEDPAR:
				content = getString(R.string.changedpar);
				break;
			case 9:
				content = data.getString("msg");
				break;
		}
		// Vibrates for 300 ms when the sender is the person open in the chat screen; otherwise it
		// shows a status-bar notification.
		if (ChatV2Activity.talkPerson != null && StringUtils.isEquals(fromUserId, ChatV2Activity.talkPerson.getString("id"))) {
			Vibrator vib = (Vibrator) getSystemService(VIBRATOR_SERVICE);
			vib.vibrate(300);
		} else {
			showNotification(content);
		}
	}

	private void showNotification(String content) {
		NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		Intent intent = new Intent();
		// The intent carries no target, and pi is attached only in the Android O and later branch.
		PendingIntent pi = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		String title = getString(R.string.hava_push_time) + ": " + DataUtil.formatTime(System.currentTimeMillis(),
																							 "yyyy-MM-dd HH:mm:ss");
		Bitmap bm = BitmapFactory.decodeResource(getResources(), R.drawable.ic_iecs);

		Notification notification;
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
			Notification.Builder builder = new Notification.Builder(this).setContentTitle(title).setContentText(content)
				.setSmallIcon(R.drawable.ic_iecs)
				.setLargeIcon(bm)
				.setAutoCancel(true)
				.setLights(0x0ff0000f, 300, 300);
			notification = builder.build();
			// Notification id 0 is used every time, so each new message replaces the one shown
			// before.
			manager.notify(0, notification);
		} else {
			notification = new Notification.Builder(this, "chat").setContentTitle(title).setContentText(content)
				.setSmallIcon(R.drawable.ic_iecs)
				.setContentIntent(pi)
				.setAutoCancel(true)
				.setLights(0x0ff0000f, 300, 300)
				.setLargeIcon(bm)
				.build();
			// The channel must exist before notify on O and later; creating it again with the same
			// id does not add a duplicate.
			manager.createNotificationChannel(new NotificationChannel("chat", "聊天消息", NotificationManager.IMPORTANCE_DEFAULT));
			manager.notify(0, notification);
		}
	}


	/**
	 * 连接状态回调
	 */
	public class MyBinder extends Binder {
		/**
		 * result holds the latest readable status text and json is only cleared on connect error;
		 * successfulCallback is supplied by the bound client.
		 */
		private String result;
		private String json;
		private SuccessfulCallback successfulCallback;

		public void setResult(String result) {
			this.result = result;
		}

		public String getResult() {
			return result;
		}

		public void setJson(String json) {
			this.json = json;
		}

		public String getJson() {
			return json;

		}

		public void setSuccessfulCallback(SuccessfulCallback successfulCallback) {
			this.successfulCallback = successfulCallback;
		}

		//提供调用动态改变回调函数的成功的方法
		public void handleStatus(JSONObject values) {
			// the socket may connect before the binding screen has set its callback
			if (successfulCallback != null) {
				// Status objects sent while no callback is set are dropped, not queued.
				successfulCallback.success(values);
			}
		}
	}


	/**
	 * CONNECTING is set in onCreate and for each scheduled reconnect, CONNECT_SUCCESS in
	 * onConnected, and CONNECT_FAIL on connect error or disconnect.
	 */
	public enum WsStatus {
		CONNECT_SUCCESS, CONNECT_FAIL, CONNECTING
	}

}
