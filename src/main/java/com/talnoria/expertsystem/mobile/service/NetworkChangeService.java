/*
 * Runs as a bound service that links the auto-update component and usage tracking to the app's
 * screens and notifications. On start it sets up HttpConnector, asks for a user permission check
 * whose reply arrives on mHandler, and gets the AutoUpdateApk and AppUsageStats singletons. It
 * observes AutoUpdateApk, and update turns each notification string into a toast, a confirm dialog
 * or a system notification. A screen that binds through LocalBinder calls checkUpdatesManually,
 * supplying the progress dialog and context that the manual-update branches need. onDestroy
 * unhooks the observer and stops both background loops.
 */
package com.talnoria.expertsystem.mobile.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

import com.talnoria.expertsystem.mobile.R;
import com.talnoria.expertsystem.mobile.autoupdate.AutoUpdateApk;
import com.talnoria.expertsystem.mobile.common.CommonUtil;
import com.talnoria.expertsystem.mobile.common.Logger;
import com.talnoria.expertsystem.mobile.common.util.net.HttpConnector;
import com.talnoria.expertsystem.mobile.dialog.ESDialog;

import java.io.IOException;
import java.io.InputStream;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONException;
import org.json.JSONObject;

public class NetworkChangeService extends Service implements Observer {

	private static final String TAG = "NetworkChangeService";
	
	private ESDialog mProgressDialog = null;
	private Context mContext;
	private ESDialog mDialogConfirm = null;
	private Toast mToast;
	private TextView mToastTextView;
	
	/**
	 * Shared AutoUpdateApk singleton; both onCreate and onStartCommand fill it only when null, so
	 * the observer is added once per service instance.
	 */
	private AutoUpdateApk aua;
	/**
	 * Created on the first onStartCommand; getInstance starts its polling loop.
	 */
	private AppUsageStats mUsageStat;
    private final IBinder mBinder = new LocalBinder();
	
	/**
	 * Returned from onBind so a bound client gets this service object and can call
	 * checkUpdatesManually directly.
	 */
	public class LocalBinder extends Binder {
	        public NetworkChangeService getService() {
	            return NetworkChangeService.this;
	        }
	    }
	
	@Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }
	
	@Override
	public void onCreate() {
		super.onCreate();
		Logger.d(TAG, "onCreate start");
		
		if (aua == null) {
			Logger.d(TAG, "AutoUpdateApk thread start to run!");
			
			aua = AutoUpdateApk.getInstance(this.getApplicationContext());
			aua.addObserver(this);
		}
		
		Logger.d(TAG, "onCreate end");
	}

	@Override
	public void onDestroy() {
		Logger.d(TAG, "onDestroy start");
		// unregister broadcast
		super.onDestroy();
		// Unregisters the receiver, the observer and the update thread, so the singleton no longer
		// calls into this destroyed service.
		if (aua != null) {
			aua.unregisterConnectivityReceiver();
			aua.deleteObserver(this);
			aua.removeUpdateThread();
		}
		if (mUsageStat != null) {
			// Ends the usage polling and drops that singleton, so a later start builds a fresh
			// one.
			mUsageStat.removeUsageStatsThread();
		}
		Logger.d(TAG, "onDestroy end");
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Logger.d(TAG, "onStartCommand start");
		
		// Initialised before the permission check and before AppUsageStats, whose submissions go
		// through HttpConnector.
		HttpConnector.init(this);

        // user check
        CommonUtil.checkUserPermission(this, mHandler, 4);
        
		// Also done here because the service may be started with aua still unset.
		if (aua == null) {
			aua = AutoUpdateApk.getInstance(this.getApplicationContext());
			aua.addObserver(this);
		}
		
		if (mUsageStat == null) {
			Logger.d(TAG, "AutoUpdateApk thread start to run!");
			mUsageStat = AppUsageStats.getInstance(this.getApplicationContext());
		}
		
		Logger.d(TAG, "onStartCommand end");
		
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * The data is cast to String, so observers of this class must only be notified with strings.
	 * Branches that dismiss mProgressDialog only act while a manual check's dialog is showing; the
	 * two "auto" branches post notifications instead. Example: "autoupdate_no_update" after a
	 * manual check closes the dialog and toasts the no-update text, but after a background check
	 * does nothing.
	 */
	@Override
	public void update(Observable observable, Object data) {
		String notifyMsg = (String) data;

		if (notifyMsg.equalsIgnoreCase("autoupdate_no_update")) {
			Logger.d(TAG, "There isn't an update available.");
			// no update
			if (mProgressDialog != null && mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
				displayToast(getString(R.string.update_apk_no_update));
			}
		} else if (notifyMsg.equalsIgnoreCase("autoupdate_got_update")) {
			// got update
			Logger.d(TAG, "There's an update available!");
			if (mProgressDialog != null && mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
				
				displayToast(getString(R.string.update_apk_download_finished));
			}
		} else if (notifyMsg.equalsIgnoreCase("autoupdate_update_error")) {
			// update apk fail
			Logger.d(TAG, "update apk fail.");
			if (mProgressDialog != null && mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
				
				displayToast(getString(R.string.update_apk_download_failue));
			}
		} else if (notifyMsg.equalsIgnoreCase("autoupdate_have_update_dialoge_manually")) {
			// manually update confirm
			Logger.d(TAG, "manually update confirm.");
			if (mProgressDialog != null && mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
				
				// Reached only when mProgressDialog is showing, which means checkUpdatesManually
				// has also set mContext for the dialog.
				showNoticeDialog(notifyMsg);
			}
		} else if (notifyMsg.equalsIgnoreCase("autoupdate_have_update_dialoge_auto")) {
			// auto update confirm
			Logger.d(TAG, "auto update confirm.");
			startDownloadNotification();
		} else if (notifyMsg.equalsIgnoreCase("autoupdate_not_download_apk_manually")) {
			// had download new version apk and do not need to download again
			Logger.d(TAG, "new version apk is exist,do not download apk.");
			if (mProgressDialog != null && mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
				
				showNoticeDialog(notifyMsg);
			}
		} else if (notifyMsg.equalsIgnoreCase("autoupdate_not_download_apk_auto")) {
			// had download new version apk and do not need to download again
			Logger.d(TAG, "new version apk is exist,do not download apk.");
			startInstallNotification();
		}
	}

	/**
	 * Must run before a manual update result arrives: it supplies the dialog update dismisses and
	 * the context showNoticeDialog builds on.
	 */
	public void checkUpdatesManually(Context context, ESDialog dialog) {
		mProgressDialog = dialog;
		mContext = context;
		
		if (aua != null) {
			aua.checkUpdatesManually();
		}
	}
	
	/**
	 * Reuses one Toast, so a new message replaces the text of any pending one rather than queuing
	 * another.
	 */
	protected void displayToast(String msg) {
		if (mToast == null) {
			mToast = Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT);
		} else {
			mToast.setText(msg);
		}
		
		mToast.setGravity(Gravity.CENTER, 0, 0);
		mToast.show();
	}
	
	/**
	 * Opens the downloaded APK file with the package installer; the new-task flag is needed when
	 * starting an activity from a Service context.
	 */
	private void startInstallApk() {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.parse("file://" + aua.getApkFilePath()),
					"application/vnd.android.package-archive");
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}
	
	/**
	 * Clears this app's notifications, then posts one whose tap opens the downloaded APK for
	 * install.
	 */
	private void startInstallNotification() {
		NotificationManager mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		mNM.cancelAll();
		String title = getString(R.string.update_apk_auto_notification_title);
		String text = getString(R.string.update_apk_notification_content_text);

		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.parse("file://" + aua.getApkFilePath()),
					"application/vnd.android.package-archive");

		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);

		Resources res = getResources();
		// The raw icon is decoded into a bitmap for the large icon, and the stream is closed
		// whether or not decoding succeeded.
		InputStream is = res.openRawResource(R.drawable.ic_iecs);

		Bitmap bitmap = BitmapFactory.decodeStream(is);
		try {
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		// The title string's resource id doubles as the notification id, so a repeat post replaces
		// the earlier one.
		mNM.notify(R.string.update_apk_auto_notification_title, new Notification.Builder(
				this).setContentTitle(title).setContentText(text)
				.setSmallIcon(R.drawable.ic_iecs).setLargeIcon(bitmap).setContentIntent(contentIntent)
				.setAutoCancel(true).setLights(0x0ff0000f, 300, 300).build());
	}
	
	/**
	 * Posts a notification whose tap brings the launcher activity forward with an "auto update"
	 * extra naming the auto-update message.
	 */
	private void startDownloadNotification() {
		NotificationManager mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		mNM.cancelAll();
		String title = getString(R.string.update_apk_auto_notification_title);
		String text = getString(R.string.update_apk_auto_notification_content).replace("-LF-", "\n");

		try {
			// The activity is found by name at run time; if the class is missing, the catch below
			// prints the trace and no notification is posted.
			Intent intent = new Intent(this, Class.forName("com.talnoria.expertsystem.mobile.WelcomeActivity"));
			intent.setAction(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_LAUNCHER);
			// Brought-to-front and single-top reuse an existing instance instead of stacking a new
			// one.
			intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT
					| Intent.FLAG_ACTIVITY_SINGLE_TOP);
			intent.putExtra("auto update", "autoupdate_have_update_dialoge_auto");

			PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent,
					PendingIntent.FLAG_UPDATE_CURRENT);

			Resources res = getResources();
			InputStream is = res.openRawResource(R.drawable.ic_iecs);

			Bitmap bitmap = BitmapFactory.decodeStream(is);
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			mNM.notify(R.string.update_apk_notification_content_title, new Notification.Builder(
					this).setContentTitle(title).setContentText(text)
					.setSmallIcon(R.drawable.ic_iecs).setLargeIcon(bitmap).setContentIntent(contentIntent)
					.setAutoCancel(true).setLights(0x0ff0000f, 300, 300).build());
		} catch (ClassNotFoundException e1) {
			e1.printStackTrace();
		}
	}
	
	/**
	 * The confirm button acts on the message that opened the dialog: an APK already on disk is
	 * installed, otherwise a download starts.
	 */
	private void showNoticeDialog(final String msg) {
		mDialogConfirm = new ESDialog(mContext);
		mDialogConfirm.setTitle(getString(R.string.update_apk_confirm_title));

		// The body text is the update remark held by AutoUpdateApk.
		mDialogConfirm.setMessage(aua.getUpdateRemark());

		mDialogConfirm.setPositiveButton(R.string.update_apk_remark_dialog_btn_ok,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (msg.equalsIgnoreCase("autoupdate_not_download_apk_manually")) {
							startInstallApk();
						} else if (msg.equalsIgnoreCase("autoupdate_have_update_dialoge_manually")) {
							aua.downloadApk(mContext);
						}
					}
				});

		mDialogConfirm.setNeutralButton(R.string.update_apk_remark_dialog_btn_cancel,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The field is cleared on cancel so a later dialog starts fresh.
						mDialogConfirm.dismiss();
						mDialogConfirm = null;
					}
				});

		mDialogConfirm.show();
	}
	
	private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // What 4 matches the code passed to checkUserPermission in onStartCommand; other
            // messages are ignored.
            if(msg.what == 4) {
                try {
                    // Expects msg.obj to be a JSON string with a "msg" key. A parse error or
                    // missing key is printed and leaves the stored permission unchanged.
                    JSONObject jsonObj = new JSONObject((String) msg.obj);
                    String task_status = jsonObj.getString("msg");
                    
                    SharedPreferences sharedPre = getSharedPreferences("user_permission", Context.MODE_PRIVATE);

                    // Only "fail" disables: it broadcasts the permission action and stores
                    // "disable", while any other value stores "enable".
                    if ("fail".equals(task_status)) {
                    	Intent intent = new Intent();
                    	intent.setAction("com.talnoria.expertsystem.mobile.USER_PERMISSION");
                    	sendBroadcast(intent);
                    	sharedPre.edit().putString("permission", "disable").commit();
                    } else {
                    	sharedPre.edit().putString("permission", "enable").commit();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    };
}
