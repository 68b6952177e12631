package com.talnoria.expertsystem.mobile.common;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;

import com.talnoria.expertsystem.mobile.R;
import com.talnoria.expertsystem.mobile.common.util.closure.IClosure;
import com.talnoria.expertsystem.mobile.common.util.net.HttpConnector;
import com.talnoria.expertsystem.mobile.common.util.net.HttpMethod;
import com.talnoria.expertsystem.mobile.common.util.net.HttpWebAction;
import com.talnoria.expertsystem.mobile.common.util.net.processor.BaseProcessor;
import com.talnoria.expertsystem.mobile.communication.bluetooth.BluetoothService;
import com.talnoria.expertsystem.mobile.dialog.ESDialog;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.conn.params.ConnRoutePNames;

public class CommonUtil {

	private static final String TAG = "CommonUtil";

	/**
	 * True when the service exists and holds a board connection.
	 */
	public static boolean isBluetoothService(BluetoothService service) {
		return service != null && service.isConnected();
	}

	/**
	 * True when the active network is connected.
	 */
	public static boolean isNetworkConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * For a connectivity broadcast: true unless it reports that no network is left.
	 */
	public static boolean isNetworkConnected(Intent intent) {
		return !intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
	}

	/**
	 * True when there is an active network that is available, even if it is still connecting.
	 */
	public static boolean isConnectAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isAvailable();
	}

	/**
	 * Tells the user the network is unavailable and offers the system network settings.
	 */
	public static void setNetworkMethod(final Context context) {
		final ESDialog dialog = new ESDialog(context);
		dialog.setTitle(R.string.es_dlg_prompt);
		dialog.setMessage(R.string.common_network_unavailable);
		dialog.setPositiveButton(R.string.setting_btn_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface d, int which) {
				context.startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
				dialog.dismiss();
			}
		});
		dialog.setNegativeButton(R.string.setting_btn_cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface d, int which) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	/**
	 * Dismisses the dialog if it is showing; null is allowed.
	 */
	public static void closeDialog(Dialog dialog) {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
	}

	/**
	 * Package information of the installed app; callers read its versionName. Null if it cannot
	 * be read.
	 */
	public static PackageInfo getAppVersionName(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Message for a failed server request: without a network it says so; otherwise it is
	 * defaultMessage, followed by the server's reason in brackets when there is one.
	 */
	public static String setHttpExceptionMessage(Context context, String reason, String defaultMessage) {
		if (!isNetworkConnected(context)) {
			return context.getString(R.string.common_network_unavailable);
		}
		if (TextUtils.isEmpty(reason)) {
			return defaultMessage;
		}
		return defaultMessage + " (" + reason + ")";
	}

	/**
	 * Routes the client through the system's HTTP proxy when one is set (http.proxyHost and
	 * http.proxyPort); without one the client connects directly.
	 */
	public static void setHttpClientWapProxy(HttpClient httpClient, Context context) {
		String host = System.getProperty("http.proxyHost");
		if (TextUtils.isEmpty(host)) {
			return;
		}
		int port = 80;
		String portText = System.getProperty("http.proxyPort");
		if (!TextUtils.isEmpty(portText)) {
			port = Integer.parseInt(portText);
		}
		Logger.d(TAG, "proxy " + host + ":" + port);
		httpClient.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, new HttpHost(host, port));
	}

	/**
	 * Asks the server whether this device may use the app (enableQuery). The JSON reply reaches
	 * handler as message what; its "msg" is "success", "fail" or "no exist". Nothing is sent
	 * without a network.
	 */
	public static void checkUserPermission(final Context context, Handler handler, int what) {
		if (!isNetworkConnected(context)) {
			return;
		}
		int versionCode = 0;
		try {
			versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("regInfo.deviceId", Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
		params.put("regInfo.currentVersion", versionCode);
		String url = context.getString(R.string.web_url) + HttpWebAction.ACTION_ENABLE_QUERY;
		HttpConnector.asyncConnect(HttpMethod.POST, url, params, handler, what, BaseProcessor.class,
				new IClosure<HttpResponse>() {
					@Override
					public void doWith(HttpResponse response) {
						Logger.d(TAG, setHttpExceptionMessage(context, response.getStatusLine().getReasonPhrase(),
								context.getString(R.string.common_user_permission_check_failure)));
					}
				});
	}
}
