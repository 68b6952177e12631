package com.talnoria.expertsystem.mobile.host;

import android.content.Context;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;

/**
 * A plain stand-in for the push service's delivery side, written for this app's tests: it
 * broadcasts to the app what the push client does on the phone when a custom message arrives
 * (cn.jpush.android.intent.MESSAGE_RECEIVED with MESSAGE, TITLE and EXTRA) and when the user opens
 * one of its notifications (NOTIFICATION_OPENED), addressed to the app's package and category.
 */
public final class Push {

	private Push() {
	}

	public static void message(String message, String title, String extras) {
		Intent intent = intent("cn.jpush.android.intent.MESSAGE_RECEIVED");
		intent.putExtra("cn.jpush.android.MESSAGE", message);
		intent.putExtra("cn.jpush.android.TITLE", title);
		intent.putExtra("cn.jpush.android.EXTRA", extras);
		RuntimeEnvironment.getApplication().sendBroadcast(intent);
	}

	public static void notificationOpened() {
		RuntimeEnvironment.getApplication().sendBroadcast(intent("cn.jpush.android.intent.NOTIFICATION_OPENED"));
	}

	private static Intent intent(String action) {
		Context app = RuntimeEnvironment.getApplication();
		Intent intent = new Intent(action);
		intent.setPackage(app.getPackageName());
		intent.addCategory(app.getPackageName());
		return intent;
	}
}
