package com.talnoria.expertsystem.mobile;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningTaskInfo;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.Log;

import com.talnoria.expertsystem.mobile.activities.parameter.ibl6.onlinehelp.ChatActivity;
import com.talnoria.expertsystem.mobile.activities.parameter.ibl6.onlinehelp.DataItem;
import com.talnoria.expertsystem.mobile.activities.parameter.ibl6.onlinehelp.MsgHandler;
import com.talnoria.expertsystem.mobile.common.ExampleUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 自定义接收器
 */
public class MyReceiver extends BroadcastReceiver {
	private static final String TAG = "MyReceiver";

	private MsgHandler mMsgHandler = null;

	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle bundle = intent.getExtras();
		Log.e(TAG, "onReceive");
		if ("cn.jpush.android.intent.REGISTRATION".equals(intent.getAction())) {
			String regId = bundle.getString("cn.jpush.android.REGISTRATION_ID");
			Log.d(TAG, "接收Registration Id : " + regId);
			context.sendBroadcast(new Intent("MESSAGE_REGISTRATION_ID"));
		} else if ("cn.jpush.android.intent.MESSAGE_RECEIVED".equals(intent.getAction())) {
			Log.d(TAG, "接收到推送下来的自定义消息: " + bundle.getString("cn.jpush.android.MESSAGE"));
			processCustomMessage(context, bundle);
		} else if ("cn.jpush.android.intent.NOTIFICATION_RECEIVED".equals(intent.getAction())) {
			Log.d(TAG, "接收到推送下来的通知");
			int notifactionId = bundle.getInt("cn.jpush.android.NOTIFICATION_ID");
			Log.d(TAG, "接收到推送下来的通知的ID: " + notifactionId);
		} else if ("cn.jpush.android.intent.NOTIFICATION_OPENED".equals(intent.getAction())) {
			Log.d(TAG, "用户点击打开了通知");
			if (isTopActivity(context)) {
				context.sendBroadcast(new Intent("go_to_online_help"));
			} else {
				Intent i = new Intent(context, WelcomeActivity.class);
				i.putExtra("FROM", 1);
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(i);
			}

		} else if ("cn.jpush.android.intent.ACTION_RICHPUSH_CALLBACK".equals(intent.getAction())) {
			Log.d(TAG, "用户收到到RICH PUSH CALLBACK: " + bundle.getString("cn.jpush.android.EXTRA"));

		} else {
			Log.d(TAG, "Unhandled intent - " + intent.getAction());
		}
	}
	private MediaPlayer createLocalMp3(Context context, int push_type) {
		MediaPlayer mp;
		switch (push_type) {
		case TYPE_PARAMETER:
		case TYPE_CHANGEDPAR:
			mp = MediaPlayer.create(context, R.raw.msg_param);
			break;
		case TYPE_AUDIO:
		case TYPE_TROUBLE:
			mp = MediaPlayer.create(context, R.raw.ring);
			break;
		case TYPE_IMAGE:
			mp = MediaPlayer.create(context, R.raw.msg_pic);
			break;
		case TYPE_VIDEO:
			mp = MediaPlayer.create(context, R.raw.msg_video);
			break;
		default:
			mp = MediaPlayer.create(context, R.raw.ring);
			break;
		}
		mp.start();
		return mp;
	}
	private boolean isTopActivity(Context context) {
		ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
		List<RunningTaskInfo> runningTaskInfos = am.getRunningTasks(1);
		if (runningTaskInfos.size() > 0) {
			String topActivity = runningTaskInfos.get(0).topActivity.getPackageName();
			if (context.getPackageName().equals(topActivity)) {
				return true;
			}
		}
		return false;
	}
	// broadcast the received custom message
	private void processCustomMessage(Context context, Bundle bundle) {
		String message = bundle.getString("cn.jpush.android.MESSAGE");
		String extras = bundle.getString("cn.jpush.android.EXTRA");
		Intent msgIntent = new Intent("com.talnoria.expertsystem.mobile.MESSAGE_RECEIVED_ACTION");
		msgIntent.putExtra("message", message);
		if (!ExampleUtil.isEmpty(extras)) {
			try {
				JSONObject extraJson = new JSONObject(extras);
				if (null != extraJson && extraJson.length() > 0) {
					if ("ONLINE_HELP".equals(message)) {
						int push_type = extraJson.getInt("TYPE");
						showNotification(context, extraJson.getString("TIME"), push_type, bundle);
						createLocalMp3(context, push_type);
					} else {
						String title = bundle.getString("cn.jpush.android.TITLE");
						showMsgNotification(context, title, message);
						msgIntent.putExtra("title", title);
						createLocalMp3(context, 9999);
					}
					msgIntent.putExtra("extras", extras);
				}
			} catch (JSONException e) {
			}
		}
		context.sendBroadcast(msgIntent);
	}
	private void showMsgNotification(Context context, String title, String msg) {
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Intent intent = new Intent();
		intent.setClass(context, AlertActivity.class);
		intent.putExtra("title", title);
		intent.putExtra("message", msg);
		PendingIntent pi = PendingIntent.getActivity(context, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		Resources resources = context.getResources();
		Bitmap img = null;
		img = BitmapFactory.decodeStream(resources.openRawResource(R.drawable.ic_iecs));
		Notification notify = builder(context, manager)
				.setContentTitle(title)
				.setContentText(msg)
				.setSmallIcon(R.drawable.ic_iecs)
				.setLargeIcon(img)
				.setContentIntent(pi)
				.setAutoCancel(true)
				.setLights(0xff0000ff, 0, 1)
				.build();
		manager.notify(0, notify);
	}

	/** From Android 8 a notification shows only in a channel. */
	private static Notification.Builder builder(Context context, NotificationManager manager) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
			return new Notification.Builder(context);
		}
		manager.createNotificationChannel(new NotificationChannel("push", context.getString(R.string.app_name),
				NotificationManager.IMPORTANCE_DEFAULT));
		return new Notification.Builder(context, "push");
	}

	private static final int TYPE_AUDIO =0;
	private static final int TYPE_PARAMETER =1;
	private static final int TYPE_TROUBLE   =2;
	private static final int TYPE_IMAGE     =3;
	private static final int TYPE_VIDEO     =4;
	private static final int TYPE_CHANGEDPAR = 8;
	private void showNotification(Context context, String time, int push_type, Bundle bundle) {
		CharSequence contentText;
		switch (push_type) {
		case TYPE_AUDIO:
			contentText = context.getString(R.string.audio);
			break;
		case TYPE_PARAMETER:
			contentText = context.getString(R.string.parameter);
			break;
		case TYPE_TROUBLE:
			contentText = context.getString(R.string.parameter);
			break;
		case TYPE_IMAGE:
			contentText = context.getString(R.string.image);
			break;
		case TYPE_VIDEO:
			contentText = context.getString(R.string.video);
			break;
		case TYPE_CHANGEDPAR:
			contentText = context.getString(R.string.changedpar);
			break;
		default:
			contentText = null;
			break;
		}
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notice = new Notification(R.drawable.ic_iecs, context.getText(R.string.app_name),
				System.currentTimeMillis());
		notice.flags |= Notification.FLAG_AUTO_CANCEL;
		notice.flags |= Notification.FLAG_SHOW_LIGHTS;
		notice.defaults = Notification.DEFAULT_VIBRATE;
		notice.defaults = Notification.DEFAULT_ALL;
		notice.ledARGB = 0xff0000ff;
		notice.ledOnMS = 1;
		notice.ledOffMS = 0;
		String phone = null;
		String cName = null;
		String extrasJson = bundle.getString("cn.jpush.android.EXTRA");
		try {
			JSONObject extrasJO = new JSONObject(extrasJson);
			if (null != extrasJO && extrasJO.length() > 0) {
				cName = extrasJO.getString("NAME");
				phone = extrasJO.getString("SENDER_PHONE");
				mMsgHandler = new MsgHandler(phone);
				DataItem item = new DataItem();
				if (!extrasJO.isNull("APP_VERSION")) {
					item.setVersion(extrasJO.getString("APP_VERSION"));
				}
				if (!extrasJO.isNull("PHONE_TYPE")) {
					item.setPhoneType(extrasJO.getString("PHONE_TYPE"));
				}
				JSONObject dataJO = extrasJO.getJSONObject("DATA");
				// type 9 is a plain text message
				if (9 == push_type) {
					contentText = dataJO.getString("text");
				}
				item.setFileSize(dataJO.getInt("fileSize"));
				item.setId(dataJO.getString("id"));
				item.setReceiver(dataJO.getString("receiver"));
				item.setSender(dataJO.getString("sender"));
				item.setSenderPhone(dataJO.getString("senderPhone"));
				item.setType(dataJO.getInt("type"));
				item.setUpdateTime(dataJO.getString("timestamp"));
				if (9 == push_type) {
					item.setFileName("nofile");
				} else {
					item.setFileName(dataJO.getString("fileName"));
				}
				if (dataJO.getInt("type") == 9) {
					item.setText(dataJO.getString("text"));
				} else {
					item.setText(item.getFileSize() /1000 + "KB");
				}
				if (dataJO.getString("my").equals("0")) {
					item.setComMeg(true);
				} else {
					item.setComMeg(false);
				}
				mMsgHandler.append(item);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if (TextUtils.isEmpty(cName)) {
			return;
		}
		String pTemp = phone + "-" + cName;
		SharedPreferences sp = context.getSharedPreferences("number_list", Context.MODE_PRIVATE);
		String phoneNumbers = sp.getString("numbers", null);
		boolean isContain = false;
		if (null != phoneNumbers) {
			String[] strUserInfos = phoneNumbers.split("_");
			for (int i = 0; i < strUserInfos.length; i++) {
				String[] splits = strUserInfos[i].split("-");
				if (splits[0].equals(phone)) {
					pTemp = phone + "-" + strUserInfos[i].split("-")[1];
					isContain = true;
					break;
				}
			}
			if (isContain) {
				phoneNumbers = pTemp + "_" + phoneNumbers.replace(pTemp + "_", "").replace("_" + pTemp, "").replace(pTemp, "");
			} else {
				phoneNumbers = pTemp + "_" + phoneNumbers;
			}
		} else {
			phoneNumbers = pTemp;
		}
		Editor editor = sp.edit();
		editor.putString("numbers", phoneNumbers);
		editor.commit();
		String chatParter = pTemp;
		if (phone.equals(ChatActivity.CHAT_NUM)) {
			Vibrator vibrator = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);
			vibrator.vibrate(300);
		} else {
			Intent notificationIntent = new Intent();
			notificationIntent.setAction("android.onlinehelp.Chart");
			notificationIntent.setPackage(context.getPackageName());
			notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			notificationIntent.putExtra("value", chatParter);
			PendingIntent contentIntent = PendingIntent.getActivity(
					context,
					0,
					notificationIntent,
					android.app.PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
					);
			CharSequence contentTitle = context.getString(R.string.hava_push_time) + ": " + time;
			Bitmap img = null;
			Resources res = context.getResources();
			int DEFAULT_ALL = 0x0ff0000f;
			img = BitmapFactory.decodeStream(res.openRawResource(R.drawable.ic_iecs));
			Notification notify = builder(context, manager)
					.setContentTitle(contentTitle)
					.setContentText(contentText)
					.setSmallIcon(R.drawable.ic_iecs)
					.setLargeIcon(img)
					.setContentIntent(contentIntent)
					.setAutoCancel(true)
					.setLights(DEFAULT_ALL, 300, 300)
					.build();
			manager.notify(0, notify);
		}
		addUnreadNumberToSP(context, phone);
		Intent intent = new Intent("receive_online_help");
		context.sendBroadcast(intent);
	}
	public void addUnreadNumberToSP(Context context, String num) {
		SharedPreferences sp = context.getSharedPreferences("unread_numbers", Context.MODE_PRIVATE);
		String oldNums = sp.getString("unread_numbers", "");
		String numStrs[] = oldNums.split(",");   
		String tempNum = "";
		ArrayList<String> numList = new ArrayList<String>();
		boolean flag = false;
		for (int i = 0; i < numStrs.length; i++) {
			if (numStrs[i].equals(num)) {
				tempNum = numStrs[i];
				numList.remove(numStrs[i]);
				flag = true;
			} else {
				numList.add(numStrs[i]);
			}
		}
		if (!flag) {
			String newNums;
			if (oldNums.equals("")) {
				newNums = num;
			} else {
				newNums = oldNums + "," + num;
			}
			sp.edit().putString("unread_numbers", newNums).commit();
		} else {
			numList.add(tempNum);
			String newNums = "";
			for (int i = 0; i < numList.size(); i++) {
				if (newNums.equals("")) {
					newNums = numList.get(i);
				} else {
					newNums = newNums + "," + numList.get(i);
				}
			}
			sp.edit().putString("unread_numbers", newNums).commit();
		}
	}
}
