/*
 * Records each uncaught exception as a text report on external storage, then passes the exception
 * on. getInstance yields one shared handler. init must run before any crash: it stores the context
 * used to read the version and device id, and it installs the handler as the default for all
 * threads. When an exception escapes a thread, uncaughtException writes the report through
 * saveCrashFile and then calls the handler that was the default before init.
 */
package com.talnoria.expertsystem.mobile.crash;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

import com.talnoria.expertsystem.mobile.common.FilePath;
import com.talnoria.expertsystem.mobile.common.Logger;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Saves an uncaught exception to the crash folder, where NetworkStateReceiver uploads it once a
 * network is available, then lets the default handler end the app. Files are named
 * "crash-_-versionCode-_-deviceId-_-time.log".
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

	private static final String TAG = "CrashHandler";
	/** Same folder NetworkStateReceiver reads. */
	private static final String CRASH_DIR = FilePath.SDCARD + FilePath.EXPERT_SYSTEM_MOBILE + "crash/";
	private static final String SEPARATOR = "-_-";

	private static CrashHandler sInstance;

	private Context mContext;
	private Thread.UncaughtExceptionHandler mDefaultHandler;

	private CrashHandler() {
	}

	public static synchronized CrashHandler getInstance() {
		if (sInstance == null) {
			sInstance = new CrashHandler();
		}
		return sInstance;
	}

	/**
	 * Installs this handler in front of the current default one.
	 */
	public void init(Context context) {
		mContext = context;
		Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
		// Skipping itself keeps a second init from chaining the handler to itself, which would
		// recurse without end on a crash.
		if (current != this) {
			mDefaultHandler = current;
		}
		Thread.setDefaultUncaughtExceptionHandler(this);
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		// Any failure while writing the report is caught here, so the earlier handler still gets
		// the exception.
		try {
			saveCrashFile(thread, ex);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// When no handler was installed before init, nothing runs after the report is saved.
		if (mDefaultHandler != null) {
			mDefaultHandler.uncaughtException(thread, ex);
		}
	}

	private void saveCrashFile(Thread thread, Throwable ex) throws IOException {
		// If the package lookup fails, these defaults go into the report and the file name: code 0
		// and an empty name.
		int versionCode = 0;
		String versionName = "";
		try {
			PackageInfo info = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
			versionCode = info.versionCode;
			versionName = info.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		String deviceId = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
		long now = System.currentTimeMillis();

		// printStackTrace renders the whole trace, including causes, which is appended after the
		// header lines.
		StringWriter trace = new StringWriter();
		PrintWriter printer = new PrintWriter(trace);
		ex.printStackTrace(printer);
		printer.close();

		StringBuilder sb = new StringBuilder();
		// SimpleDateFormat uses the default time zone, so this line shows local time while the
		// file name keeps raw epoch milliseconds.
		sb.append("time=").append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(now))).append('\n');
		sb.append("versionName=").append(versionName).append('\n');
		sb.append("versionCode=").append(versionCode).append('\n');
		sb.append("model=").append(Build.MANUFACTURER).append(' ').append(Build.MODEL).append('\n');
		sb.append("android=").append(Build.VERSION.RELEASE).append(" (").append(Build.VERSION.SDK_INT).append(")\n");
		sb.append("thread=").append(thread.getName()).append('\n');
		sb.append(trace);

		File dir = new File(CRASH_DIR);
		// If the folder cannot be created, the FileWriter below throws IOException, which
		// uncaughtException catches.
		if (!dir.exists()) {
			dir.mkdirs();
		}
		// For example, version 12 at time 1000 gives crash-_-12-_-<id>-_-1000.log, so crashes on
		// other devices or at other times get other names.
		String name = "crash" + SEPARATOR + versionCode + SEPARATOR + deviceId + SEPARATOR + now + ".log";
		FileWriter writer = new FileWriter(new File(dir, name));
		// The writer is closed even when the write throws, and closing flushes the text to the
		// file.
		try {
			writer.write(sb.toString());
		} finally {
			writer.close();
		}
		Logger.d(TAG, "crash saved to " + CRASH_DIR + name);
	}
}
