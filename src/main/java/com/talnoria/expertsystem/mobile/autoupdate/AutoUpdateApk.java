/*
 * Checks an update server for a newer build of the app, tells registered observers about each
 * stage through string events, and can fetch and open the new APK for installation. getInstance
 * builds one shared instance; its constructor registers a connectivity receiver, which runs a
 * check whenever the network comes up and then arms an hourly timer. checkUpdateTask posts the
 * version query on a background thread and writes the five reply fields into mResult.
 * isDownloadApk, DownloadApkThread and mDownloadHandler then read that array. Shared preferences
 * hold the last check time, the downloaded file name and an install timestamp, so these survive
 * restarts.
 */
package com.talnoria.expertsystem.mobile.autoupdate;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.talnoria.expertsystem.mobile.R;
import com.talnoria.expertsystem.mobile.common.CommonUtil;
import com.talnoria.expertsystem.mobile.common.FilePath;
import com.talnoria.expertsystem.mobile.common.Logger;
import com.talnoria.expertsystem.mobile.dialog.ESDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Observable;
import java.util.Set;
import java.util.zip.CRC32;
import java.util.zip.Checksum;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * 自动更新
 *
 */
public class AutoUpdateApk extends Observable {


    /**
     * Observer event sent when a check starts; every event in this list reaches observers as the
     * argument of update(Observable, Object).
     */
    public static final String AUTOUPDATE_CHECKING = "autoupdate_checking";

    public static final String AUTOUPDATE_NO_UPDATE = "autoupdate_no_update";

    public static final String AUTOUPDATE_UPDATE_ERROR = "autoupdate_update_error";

    public static final String AUTOUPDATE_GOT_UPDATE = "autoupdate_got_update";

    /**
     * Sent from raise_notification once a downloaded file name is stored, just before the
     * installer is opened.
     */
    public static final String AUTOUPDATE_HAVE_UPDATE = "autoupdate_have_update";
    public static final String AUTOUPDATE_HAVE_UPDATE_DIALOGE_MANUALLY = "autoupdate_have_update_dialoge_manually";
    public static final String AUTOUPDATE_HAVE_UPDATE_DIALOGE_AUTO = "autoupdate_have_update_dialoge_auto";

    /**
     * Sent when the server reports an update but isDownloadApk decides no download is needed; the
     * MANUALLY/AUTO suffix tells whether checkUpdatesManually started the check.
     */
    public static final String AUTOUPDATE_NOT_DOWNLOAD_APK_MANUALLY = "autoupdate_not_download_apk_manually";
    public static final String AUTOUPDATE_NOT_DOWNLOAD_APK_AUTO = "autoupdate_not_download_apk_auto";

    private static final String TAG = "AutoUpdateApk";

    /**
     * Built from the web_url resource in the constructor; downloadApk opens it in a browser.
     */
    private final String DOWNLOAD_URL;
    /**
     * Preference key for the downloaded APK's file name; it is cleared together with SILENT_FAILED
     * once setupVariables sees a newer install.
     */
    protected final String UPDATE_FILE = "update_file";
    protected final String SILENT_FAILED = "silent_failed";
    public final String ANDROID_PACKAGE = "application/vnd.android.package-archive";
    public static final long MINUTES = 60 * 1000; // 1 minutes in milliseconds.
    public static final long HOURS = 60 * 60 * 1000; // 1 hour in milliseconds.
    public static final long DAYS = 24 * 60 * 60 * 1000; // 1 day in milliseconds.
    /**
     * 4 hours = 14,400,000 ms; a non-forced check runs only after this long since last_update.
     */
    private long UPDATE_INTERVAL = 4 * HOURS;
    private static int NOTIFICATION_FLAGS = 48;
    private final String MD5_TIME = "md5_time";
    /**
     * Base notification id; setupVariables adds the package name's CRC32 to it, and the int sum
     * may wrap.
     */
    private int NOTIFICATION_ID = 0xbeef;
    private final long WAKEUP_INTERVAL = 1 * HOURS; // 1 hour in milliseconds, delay between periodic update checks.
    /**
     * Static, so allowed hours are shared by every instance and survive removeUpdateThread.
     */
    private static ArrayList<ScheduleEntry> schedule = new ArrayList<ScheduleEntry>();
    private Context mContext = null;
    private static AutoUpdateApk aua = null;
    private static int appIcon = android.R.drawable.ic_popup_reminder; // use default nag icon.

    private static String appName;
    private SharedPreferences mPreferences;
    /**
     * Reply fields, by index: 0 isUpdate flag, 1 download URL, 2 file name, 3 remark, 4 server
     * versionCode.
     */
    private final String[] mResult = new String[5];
    private static int versionCode = 0;
    private static String device_id;
    private static String packageName;
    /**
     * Set by checkUpdates before the task starts and read on the background thread to choose
     * between the MANUALLY and AUTO events.
     */
    private boolean mForce = false;
    private final String LAST_UPDATE_KEY = "last_update";
    /**
     * In-memory copy of the LAST_UPDATE_KEY preference, compared with the clock in checkUpdates.
     */
    private long last_update = 0;
    private static boolean mobile_updates = false;
    private boolean cancelUpdate = false;
    private ESDialog downloadDialog;
    private String updateRemark;
    private int progress;
    private static final int DOWNLOADING = 1;
    private static final int DOWNLOAD_FINISH =2;
    /**
     * Set only by downloadNewVersionApk; raise_notification starts the installer from it below API
     * 24.
     */
    private Context mViewContext;

    /**
     * Created without a Looper argument, so it binds to the creating thread's looper; events
     * posted from the background task are delivered to observers on that thread.
     */
    private final Handler msgChangedHandler = new Handler() {
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case WHAT_AUTOUPDATE_NO_UPDATE:
                    setChanged();
                    notifyObservers(AUTOUPDATE_NO_UPDATE);
                    break;
                case WHAT_AUTOUPDATE_UPDATE_ERROR:
                    setChanged();
                    notifyObservers(AUTOUPDATE_UPDATE_ERROR);
                    break;
                case WHAT_AUTOUPDATE_HAVE_UPDATE_DIALOGE_MANUALLY:
                    setChanged();
                    notifyObservers(AUTOUPDATE_HAVE_UPDATE_DIALOGE_MANUALLY);
                    break;
                case WHAT_AUTOUPDATE_HAVE_UPDATE_DIALOGE_AUTO:
                    setChanged();
                    notifyObservers(AUTOUPDATE_HAVE_UPDATE_DIALOGE_AUTO);
                    break;
                case WHAT_AUTOUPDATE_NOT_DOWNLOAD_APK_MANUALLY:
                    setChanged();
                    notifyObservers(AUTOUPDATE_NOT_DOWNLOAD_APK_MANUALLY);
                    break;
                case WHAT_AUTOUPDATE_NOT_DOWNLOAD_APK_AUTO:
                    setChanged();
                    notifyObservers(AUTOUPDATE_NOT_DOWNLOAD_APK_AUTO);
                    break;
                default:
                    break;
            }
        }

    };

    private final static int WHAT_AUTOUPDATE_NO_UPDATE = 1;
    private final static int WHAT_AUTOUPDATE_UPDATE_ERROR = 2;
    private final static int WHAT_AUTOUPDATE_HAVE_UPDATE_DIALOGE_MANUALLY = 3;
    private final static int WHAT_AUTOUPDATE_HAVE_UPDATE_DIALOGE_AUTO = 4;
    private final static int WHAT_AUTOUPDATE_NOT_DOWNLOAD_APK_MANUALLY = 5;
    private final static int WHAT_AUTOUPDATE_NOT_DOWNLOAD_APK_AUTO = 6;

    private static final Handler updateHandler = new Handler();
    /**
     * Hourly wakeup; checkUpdates(false) still applies UPDATE_INTERVAL, so with the default only
     * about every fourth wakeup sends a request. Removing pending callbacks before reposting keeps
     * this runnable's own chain to one pending post.
     */
    private final Runnable periodicUpdate = new Runnable() {
        @Override
        public void run() {
            Logger.d(TAG, "=== periodicUpdate == " + System.currentTimeMillis());
            checkUpdates(false);
            updateHandler.removeCallbacks(periodicUpdate);
            updateHandler.postDelayed(this, WAKEUP_INTERVAL);
        }
    };

    /**
     * Runs a check at once when connectivity is reported as connected, then schedules the periodic
     * runnable; on disconnect the pending periodic run is dropped.
     */
    private final BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            NetworkInfo currentNetworkInfo = (NetworkInfo) intent
                    .getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
            if (currentNetworkInfo.isConnected()) {
                checkUpdates(false);
                updateHandler.postDelayed(periodicUpdate, UPDATE_INTERVAL);
                Logger.d(TAG, "currentNetworkInfo isConnected. ");
            } else {
                Logger.d(TAG, "currentNetworkInfo isn't be Connected() ");
                updateHandler.removeCallbacks(periodicUpdate);
            }
        }
    };

    /**
     * Sets the download URL and default remark before setupVariables, which may register the
     * connectivity receiver.
     */
    private AutoUpdateApk(Context context) {
        this.mContext = context;
        DOWNLOAD_URL = context.getString(R.string.web_url) + "fileDownload.action";
        updateRemark=context.getString(R.string.update_apk_default_remark);
        setupVariables();
    }

    /**
     * The Context passed on the first call is kept; later calls return the same instance and
     * ignore their argument until removeUpdateThread clears it.
     */
    public static AutoUpdateApk getInstance(Context context) {

        if (aua == null) {
            aua = new AutoUpdateApk(context);
        }
        return aua;
    }

    public static void setIcon(int iconResourceId) {
        appIcon = iconResourceId;
    }

    public static void setName(String name) {
        appName = name;
    }

    public static void setNotificationFlags(int flags) {
        NOTIFICATION_FLAGS = flags;
    }

    /**
     * Accepts only values strictly above one hour: 3,600,001 ms is stored, while exactly 3,600,000
     * ms is rejected and logged.
     */
    public void setUpdateInterval(long update_interval) {
        if (update_interval > HOURS) {
            this.UPDATE_INTERVAL = update_interval;
        } else {
            Logger.d(TAG, "update interval is too short (less than 1 hour)");
        }
    }

    public static void disableMobileUpdates() {
        mobile_updates = false;
    }

    public static void enableMobileUpdates() {
        mobile_updates = true;
    }

    /**
     * Observers get AUTOUPDATE_CHECKING here and again from checkUpdates, because forcing skips
     * the interval and schedule tests.
     */
    public void checkUpdatesManually() {
        setChanged();
        notifyObservers(AUTOUPDATE_CHECKING);

        checkUpdates(true);

    }

    /**
     * unregisterReceiver throws IllegalArgumentException when the receiver was never registered,
     * e.g. when setupVariables found no registration code or missing permissions; that case is
     * only logged.
     */
    public void unregisterConnectivityReceiver() {
        if (connectivityReceiver != null) {
            try {
                mContext.unregisterReceiver(connectivityReceiver);
            } catch (IllegalArgumentException e) {
                Logger.d(TAG, "connectivity receiver was not registered");
            }
        }
    }

    public void clearSchedule() {
        schedule.clear();
    }

    /**
     * Hours are 0–23 and form the half-open range [start_hour, end_hour); see checkSchedule.
     */
    public void addSchedule(int start_hour, int end_hour) {
        schedule.add(new ScheduleEntry(start_hour, end_hour));
    }

    /**
     * Stops the periodic runnable and drops the singleton so the next getInstance builds a new
     * one; the connectivity receiver is left registered and is removed only by
     * unregisterConnectivityReceiver.
     */
    public void removeUpdateThread() {
        updateHandler.removeCallbacks(periodicUpdate);
        if (aua == this) {
            aua = null;
        }
    }

    /**
     * 下载安装
     */
    public void downloadApk(Context context) {
        // Hands DOWNLOAD_URL to a browser chooser; the download itself then happens outside this
        // class.
        Logger.d(TAG, "got a package from update server");
        openBrowser(context, DOWNLOAD_URL);
    }

    private void openBrowser(Context context, String url) {
        final Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        String downloadUrl = url;
        intent.setData(Uri.parse(downloadUrl));
        // resolveActivity returns null when no app handles the URL, which would otherwise make
        // startActivity throw; a toast is shown instead.
        if (intent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(Intent.createChooser(intent, "请选择浏览器"));
        } else {
            Toast.makeText(context.getApplicationContext(), "链接错误或无浏览器", Toast.LENGTH_SHORT).show();
        }

    }

    public String getUpdateRemark() {
        return updateRemark;
    }

    /**
     * 获取apk下载路径
     */
    public String getApkFilePath() {
        // The name comes from the UPDATE_FILE preference, so this depends on setupVariables having
        // set mPreferences; with no name stored the path ends at the directory.
        return FilePath.SDCARD + "/电梯专家/Download/" + File.separator + mPreferences.getString("update_file", "");
    }

    /**
     * Everything below runs only when a registration code is stored; otherwise mPreferences,
     * package name and device id stay unset and no receiver is registered.
     */
    private void setupVariables() {
        Log.i(TAG, "setupVariables start1");
        String registCode = mContext.getSharedPreferences("regist_code", Context.MODE_PRIVATE).getString("regist_code", null);
        if (!TextUtils.isEmpty(registCode)) {
            Log.i(TAG, "setupVariables start2");

            String app_id = mContext.getPackageName();
            packageName = mContext.getPackageName();
            mPreferences = mContext.getSharedPreferences(app_id + "_AutoUpdateApk",
                    Context.MODE_PRIVATE);
            device_id = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
            // Restores the last check time so the 4-hour gap holds across restarts.
            last_update = mPreferences.getLong(LAST_UPDATE_KEY, 0);
            NOTIFICATION_ID += crc32(app_id);

            // 获取app icon 与 lable
            ApplicationInfo app = mContext.getApplicationInfo();
            if (app.icon != 0) {
                appIcon = app.icon;
            } else {
                Logger.d(TAG, "unable to find application icon");
            }
            if (app.labelRes != 0) {
                appName = mContext.getString(app.labelRes);
            } else {
                Logger.d(TAG, "unable to find application label");
            }

            // 如果安装包比上次记录的时间新，则删除旧的更新文件
            final File appFile = new File(app.sourceDir);
            // If the installed APK is newer than the stored MD5_TIME, an install happened since
            // the last download was recorded, so the timestamp is refreshed and the recorded
            // update file is deleted.
            if (appFile.lastModified() > mPreferences.getLong(MD5_TIME, 0)) {
                mPreferences.edit().putLong(MD5_TIME, System.currentTimeMillis())
                        .commit();
                String apk_filename = mPreferences.getString(UPDATE_FILE, "");
                if (apk_filename.length() > 0) {
                    final File destFile = new File(mContext.getFilesDir()
                            .getAbsolutePath()
                            + File.separator
                            + apk_filename);
                    // The preference entries are removed only if the delete succeeds, so a file
                    // that could not be deleted keeps its record.
                    if (destFile.delete()) {

                        mPreferences.edit().remove(UPDATE_FILE)
                                .remove(SILENT_FAILED).commit();
                    }
                }
            }

            // haveInternetPermissions also stores versionCode, which the update request later
            // sends.
            if (haveInternetPermissions()) {
                // 设置网络监听，如果网络连接成功，则检查是否需要更新
                mContext.registerReceiver(connectivityReceiver, new IntentFilter(
                        ConnectivityManager.CONNECTIVITY_ACTION));
            }
        }
    }

    /**
     * If current time/hour is between start_hour and end_hour hours, return true
     */
    private boolean checkSchedule() {
        // An empty schedule allows checks at any hour.
        if (schedule.size() == 0) {
            return true;
        }

        Calendar c = Calendar.getInstance();
        int current_hour = c.get(Calendar.HOUR_OF_DAY);
        for (ScheduleEntry s : schedule) {
            // Half-open test: entry (9, 17) matches hours 9 through 16 but not 17; an entry whose
            // start is later than its end, such as (22, 2), matches no hour.
            if (current_hour >= s.start && current_hour < s.end) {
                return true;
            }
        }

        return false;
    }

    /**
     * 比较版本号，判断是否需要下载更新
     */
    private boolean isDownloadApk() {
        // Returns false when the server versionCode is empty or not all digits;
        // TextUtils.isDigitsOnly alone would accept an empty string, hence the isEmpty test.
        boolean result = false;
        String filePath = getApkFilePath();
        File file = new File(filePath);
        Log.e("apk", mResult[4]);
        if (!TextUtils.isEmpty(mResult[4]) && TextUtils.isDigitsOnly(mResult[4])) {
            if (file.exists()) {
                file.delete();
            }

            // The comparison uses the versionCode read from the archive at this path: server 12
            // against archive 11 gives true, 11 against 11 gives false.
            if (file.exists() && filePath.toLowerCase().endsWith(".apk")) {
                PackageManager pm = mContext.getPackageManager();
                PackageInfo packageInfo = pm.getPackageArchiveInfo(filePath, PackageManager.GET_ACTIVITIES);
                int localApkVersion = packageInfo.versionCode;
                int serviceApkVersion = Integer.valueOf(mResult[4]);
                if (serviceApkVersion <= Integer.valueOf(localApkVersion)) {
                    result = false;
                } else {
                    result = true;
                }
            } else {
                result = true;
            }
        } else {
            result = false;
        }
        return result;
    }

    /**
     * Resets progress and the cancel flag before showing a progress dialog whose button sets
     * cancelUpdate, then starts DownloadApkThread, which reads mResult filled by an earlier check.
     */
    private void downloadNewVersionApk(final Context mViewContext, String title, String message) {
        this.mViewContext = mViewContext;
        progress = 0;
        cancelUpdate = false;
        downloadDialog = new ESDialog(mViewContext);
        downloadDialog.setTitle(mContext.getString(R.string.update_apk_confirm_title));
        downloadDialog.setDialogMode(1);
        downloadDialog.setMax(100);
        downloadDialog.setProgress(progress);
        downloadDialog.setPositiveButton(mContext.getString(R.string.update_apk_stop_download), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                cancelUpdate = true;
            }
        });
        downloadDialog.show();

        new DownloadApkThread().start();

    }

    /**
     * Creates the download directory if needed and deletes every file in it, leaving it empty for
     * a new download.
     */
    private void downloadPrepare() {
        File appDir = new File(FilePath.SDCARD + "/电梯专家/Download/");
        if (!appDir.exists()) {
            appDir.mkdirs();
        }
        File[] files = appDir.listFiles();
        for (File file : files) {
            file.delete();
        }
    }

    /**
     * Streams mResult[1] into the file named by mResult[2] under the SD-card download directory,
     * sending progress to mDownloadHandler; any IOException ends the download, and the dialog is
     * dismissed on every path.
     */
    private class DownloadApkThread extends Thread {

        @Override
        public void run() {
            try {
                // 判断SD卡是否已挂载
                if (Environment.getExternalStorageState().equals(
                        Environment.MEDIA_MOUNTED)) {
                    File appDir = new File(FilePath.SDCARD + "/电梯专家/Download/");
                    File appFile = new File(appDir, mResult[2]);
                    // Rejects names such as "../x.apk" whose canonical path leaves the download
                    // directory; the thrown IOException goes to the catch below.
                    if (!isInsideDir(appDir, appFile)) {
                        throw new IOException("invalid file name: " + mResult[2]);
                    }

                    // 服务器返回的下载地址
                    URL url = new URL(mResult[1]);

                    //创建连接
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    conn.connect();
                    //获取文件大小
                    int length = conn.getContentLength();
                    System.out.println(length);
                    //创建输入流
                    InputStream is = conn.getInputStream();

                    FileOutputStream fos = new FileOutputStream(appFile);
                    int count = 0;
                    //缓存
                    byte buf[] = new byte[1024];

                    // Progress is a percentage of the reported length, e.g. 512 of 2048 bytes
                    // gives 25; a read returning 0 or less posts DOWNLOAD_FINISH and ends the
                    // loop.
                    do {
                        int numread = is.read(buf);
                        count += numread;
                        //计算进度条位置
                        progress = (int) (((float) count / length) * 100);

                        mDownloadHandler.sendEmptyMessage(DOWNLOADING);
                        if (numread <= 0) {
                            //下载完成

                            mDownloadHandler.sendEmptyMessage(DOWNLOAD_FINISH);
                            break;
                        }
                        //写入文件
                        fos.write(buf, 0, numread);
                    } while (!cancelUpdate);//点击取消就停止下载.

                    fos.flush();
                    fos.close();
                    is.close();
                }

            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // 取消下载对话框显示
            downloadDialog.dismiss();
        }
    }

    /**
     * Created without a Looper argument, so it runs on the thread that built this instance, and
     * the dialog is updated there rather than on the download thread.
     */
    private final Handler mDownloadHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case DOWNLOADING://下载中
                    downloadDialog.setProgress(progress);
                    break;
                // Reached only after the stream ends; a cancelled download leaves the loop without
                // this message, so no file name is stored and no installer opens.
                case DOWNLOAD_FINISH://下载完成
                    //如果是新版本
                    if (mResult[0].equalsIgnoreCase("have update")) {
                        // Records the file name and a fresh MD5_TIME; setupVariables later
                        // compares the installed APK's time with MD5_TIME to clean up this file.
                        mPreferences.edit().putString(UPDATE_FILE, mResult[2]).commit();
                        mPreferences.edit().putLong(MD5_TIME, System.currentTimeMillis())
                                .commit();
                    }
                    setChanged();
                    notifyObservers(AUTOUPDATE_GOT_UPDATE);
                    raise_notification();
                    break;
                default:
                    break;
            }
        }
    };


    /**
     * Each instance owns its client and POST request; the connection manager is shut down after
     * the request, and AsyncTask runs an instance only once.
     */
    private class checkUpdateTask extends AsyncTask<Void, Void, String[]> {
        private final String url = mContext.getString(R.string.web_url)
                + "versionQuery.action";
        private final HttpPost post = new HttpPost(url);
        private final DefaultHttpClient httpclient = new DefaultHttpClient();

        @Override
        protected String[] doInBackground(Void... parm) {

            // Connect timeout 3000 ms, read timeout 5000 ms; the proxy is set before the params
            // are applied.
            final BasicHttpParams params = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(params, 3000);
            HttpConnectionParams.setSoTimeout(params, 5000);
            CommonUtil.setHttpClientWapProxy(httpclient, mContext);
            httpclient.setParams(params);
            String responseBody = null;

            try {
                // 提交的参数
                final StringBuilder sb = new StringBuilder();
                // Form-encoded body built from static fields set by setupVariables and
                // haveInternetPermissions; versionCode is 0 if haveInternetPermissions never ran.
                sb.append("autoUpdateApk.packagename=").append(packageName)
                        .append("&autoUpdateApk").append(".version=")
                        .append(versionCode).append("&autoUpdateApk.deviceid=")
                        .append(device_id);

                final HttpEntity postParams = new StringEntity(sb.toString());
                // 设置POST的请求报文头部的Content-Type
                // 这里指定为"application/x-www-form-urlencoded"
                // （正常的HTML Form默认使用的Content-Type即是这个）
                post.setHeader("Content-Type",
                        "application/x-www-form-urlencoded");

                // 设置POST的Entity
                post.setEntity(postParams);
                // 发起请求，并获得响应数据
                final HttpResponse response = httpclient.execute(post);
                // 获取响应的Entity里的文本信息，并指定编码方式为UTF-8，防止返回中文乱码
                responseBody = EntityUtils.toString(response.getEntity(), "UTF-8");
                Logger.d(TAG, "got a reply from update server");

                // getString throws JSONException when any of the five keys is missing, so an
                // incomplete reply ends in the catch and is reported as AUTOUPDATE_UPDATE_ERROR.
                JSONObject result = new JSONObject(responseBody);
                mResult[0] = result.getString("isUpdate");
                mResult[1] = result.getString("url");
                mResult[2] = result.getString("fileName");
                mResult[3] = result.getString("remark");
                mResult[4] = result.getString("versionCode");

                // Only the text "have update", in any letter case, counts as an update.
                if((mResult.length <= 1) || !mResult[0].equalsIgnoreCase("have update")) {
                    // no update
                    msgChangedHandler.obtainMessage(WHAT_AUTOUPDATE_NO_UPDATE, AUTOUPDATE_NO_UPDATE).sendToTarget();
                    Logger.d(TAG, "no update available");
                }else {
                    // An empty remark keeps the earlier remark, first the default from resources.
                    if (!TextUtils.isEmpty(mResult[3])) {
                        updateRemark = mResult[3];
                    }
                    if (mForce) {//如果是手动检查更新
                        if (isDownloadApk()) {
                            msgChangedHandler.obtainMessage(WHAT_AUTOUPDATE_HAVE_UPDATE_DIALOGE_MANUALLY, AUTOUPDATE_HAVE_UPDATE_DIALOGE_MANUALLY).sendToTarget();
                        } else {
                            msgChangedHandler.obtainMessage(WHAT_AUTOUPDATE_NOT_DOWNLOAD_APK_MANUALLY, AUTOUPDATE_NOT_DOWNLOAD_APK_MANUALLY).sendToTarget();
                        }
                    } else {
                        if (isDownloadApk()) {
                            msgChangedHandler.obtainMessage(WHAT_AUTOUPDATE_HAVE_UPDATE_DIALOGE_AUTO, AUTOUPDATE_HAVE_UPDATE_DIALOGE_AUTO).sendToTarget();
                        } else {
                            msgChangedHandler.obtainMessage(WHAT_AUTOUPDATE_NOT_DOWNLOAD_APK_AUTO, AUTOUPDATE_NOT_DOWNLOAD_APK_AUTO).sendToTarget();
                        }
                    }
                }
            } catch (Exception e) {
                // Every failure, including network, parse and isDownloadApk errors, becomes one
                // error event and a null result.
                e.printStackTrace();
                msgChangedHandler.obtainMessage(WHAT_AUTOUPDATE_UPDATE_ERROR, AUTOUPDATE_UPDATE_ERROR).sendToTarget();
                return null;
            } finally {
                if (httpclient != null) {
                    httpclient.getConnectionManager().shutdown();
                }
            }
            return mResult;
        }


        /**
         * Results reach observers through msgChangedHandler messages sent from doInBackground, so
         * onPostExecute does nothing with them.
         */
        @Override
        protected void onPreExecute() {
            Logger.d(TAG, "checking if there's update on the server");
        }

        @Override
        protected void onPostExecute(String[] result) {

        }

    }

    /**
     * last_update is stamped when a request starts, not when it succeeds, so a failed automatic
     * check still waits a full UPDATE_INTERVAL; e.g. with last_update at T, a non-forced call at T
     * + 3 h is skipped and one at T + 4 h + 1 ms runs if checkSchedule allows.
     */
    private void checkUpdates(boolean force) {
        this.mForce = force;

        final long current_time = System.currentTimeMillis();
        if (force ||
                ((last_update + UPDATE_INTERVAL < current_time)
                        && checkSchedule())) {
            // initiate now.
            final checkUpdateTask t = new checkUpdateTask();
            t.execute();
            last_update = System.currentTimeMillis();

            if (mPreferences != null) {
                mPreferences.edit().putLong(LAST_UPDATE_KEY, last_update).commit();
            }
            setChanged();
            notifyObservers(AUTOUPDATE_CHECKING);

        }
    }

    /**
     * Cancels all of this app's notifications, then opens the system installer for the stored file
     * name, doing nothing if no name is stored, the path leaves the download directory, or the
     * file is gone.
     */
    protected void raise_notification() {
        final NotificationManager nm = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancelAll();

        String apk_filename = mPreferences.getString(UPDATE_FILE, "");
        if (apk_filename.length() > 0) {
            setChanged();
            notifyObservers(AUTOUPDATE_HAVE_UPDATE);

            final File downloadDir = new File(FilePath.SDCARD + "/电梯专家/Download/");
            final File file = new File(downloadDir, apk_filename);
            if (!isInsideDir(downloadDir, file)) {
                return;
            }
            if (!file.exists()) {//如果文件不存在
                return;
            }

            if (Build.VERSION.SDK_INT >= 24) {

                final Uri uri = FileProvider.getUriForFile(mContext, mContext.getPackageName() + ".fileprovider", file);
                Log.e("uri", uri.toString());
                Log.e("uri", uri.getPath());
                Log.e("uri", mContext.getPackageName());
                final Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(uri, ANDROID_PACKAGE);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                mContext.startActivity(intent);
            } else {


                // This path starts the installer from mViewContext, so it needs
                // downloadNewVersionApk to have run first.
                final Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse("file://" + file.toString()), "application/vnd.android.package-archive");
                Log.e("uri", Uri.parse("file://" + file.toString()).toString());
                mViewContext.startActivity(intent);

            }

        }
    }

    /**
     * Returns true only if the manifest requests all three permissions; each one requested is
     * removed from the set, and any left over is logged by name.
     */
    private boolean haveInternetPermissions() {
        final Set<String> want = new HashSet<String>();
        want.add("android.permission.INTERNET");
        want.add("android.permission.ACCESS_WIFI_STATE");
        want.add("android.permission.ACCESS_NETWORK_STATE");

        PackageManager pm = mContext.getPackageManager();
        String pkg = mContext.getPackageName();
        PackageInfo info = null;
        try {
            int flags = PackageManager.GET_PERMISSIONS;
            info = pm.getPackageInfo(pkg, flags);
            // Side effect: caches this build's versionCode for the update request.
            versionCode = info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Logger.d(TAG, e.getMessage());
        }
        if (info.requestedPermissions != null) {
            for (String p : info.requestedPermissions) {
                want.remove(p);
            }

            if (want.size() == 0) {
                return true;
            } else {
                for (String w : want) {
                    Logger.d(TAG, "required permission missing: " + w);
                }
            }
        }

        Logger.d(TAG, "INTERNET/WIFI access required, but no permissions are found in Manifest.xml");
        return false;
    }

    /**
     * Canonical paths resolve ".." and symlinks; the trailing separator keeps a sibling such as
     * ".../Download2/a.apk" from matching ".../Download". A path that cannot be resolved counts as
     * outside.
     */
    private static boolean isInsideDir(File dir, File file) {
        try {
            String base = dir.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Hashes the string's bytes in the platform default charset; the 32-bit CRC is cast to int, so
     * values above Integer.MAX_VALUE become negative.
     */
    private static int crc32(String s) {
        final byte[] bytes = s.getBytes();
        final Checksum checksum = new CRC32();
        checksum.update(bytes, 0, bytes.length);
        return (int) checksum.getValue();
    }

    /**
     * One allowed hour range for checkSchedule, start inclusive and end exclusive.
     */
    private class ScheduleEntry {
        public int start;
        public int end;

        public ScheduleEntry(int start, int end) {
            this.start = start;
            this.end = end;
        }
    }
}
