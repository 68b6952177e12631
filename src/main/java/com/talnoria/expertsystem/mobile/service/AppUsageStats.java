/*
 * Tracks how long and how often this app's own tasks are in front by polling the running task list
 * every 30 seconds on a Handler. Each completed run adds its time and count to the "usage_stats"
 * preferences. One instance is kept in a static field: creating it starts the polling loop, and
 * removeUsageStatsThread stops the loop and clears the field. submitUsageStats reads the stored
 * totals into fields and POSTs them, and its response closure writes those same field values back
 * through rollbackUsageStats.
 */
package com.talnoria.expertsystem.mobile.service;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;

import com.talnoria.expertsystem.mobile.R;
import com.talnoria.expertsystem.mobile.common.CommonUtil;
import com.talnoria.expertsystem.mobile.common.util.closure.IClosure;
import com.talnoria.expertsystem.mobile.common.util.net.HttpConnector;
import com.talnoria.expertsystem.mobile.common.util.net.HttpMethod;
import com.talnoria.expertsystem.mobile.common.util.net.processor.BaseProcessor;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;

public class AppUsageStats {
	
	private final static String TAG = "AppUsageStats";

	private Context mContext = null;
	
	private static AppUsageStats stats = null;

	private long startLaunch = 0;
	private long launchCount;
	private long launchTime;
	private long bluetoothConnTime;

	/* application start status
	 * 0: not start, 1: start
	 */
	private int status = -1;
	/**
	 * Status from the previous poll. Starting at -1 lets the first poll that finds the app in
	 * front count as a start, since the start test accepts any value up to 0.
	 */
	private int lastStatus = -1;
	
	private long CHECK_INTERVAL = 30000; // (ms)
	
	private Handler mHandler = new Handler();
	/**
	 * Compares this poll with the last. A change from 0 or less to 1 records the start time, and a
	 * change from 1 to 0 adds the elapsed time and bumps the count. Timing is only as fine as
	 * CHECK_INTERVAL, so a run seen in front at 0 s and gone at 60 s adds about 60000 ms.
	 */
	private Runnable runnable = new Runnable() {
		@Override
		public void run() {
			getAppStatus();
			
			if (lastStatus <= 0 && status == 1) {
				/*
				 * start
				 */
				Log.d(TAG, "start ------->>>>>>>");
				startLaunch = System.currentTimeMillis();
			} else if (lastStatus == 1 && status == 0) {
				/*
				 * stop
				 */
				long elapsedLaunch = System.currentTimeMillis() - startLaunch;
				
				SharedPreferences sharedPre = mContext.getSharedPreferences("usage_stats", Context.MODE_PRIVATE);
				
				// check value
				if (elapsedLaunch > 0 && elapsedLaunch != startLaunch) {
					long sharedVal = sharedPre.getLong("launch_time", 0);
					elapsedLaunch += sharedVal;
					sharedPre.edit().putLong("launch_time", elapsedLaunch).commit();
					
					sharedPre.edit().putBoolean("start_count", false).commit();
					long lauchCount = sharedPre.getLong("launch_count", 0);
					lauchCount++;
					sharedPre.edit().putLong("launch_count", lauchCount).commit();
					Log.d(TAG, "lauchCount == " + lauchCount);
				}
					
				Log.d(TAG, "elapsedLaunch == " + elapsedLaunch);
				Log.d(TAG, "stop ------->>>>>>>");
			}
			
			// Saving the status and re-posting come last to keep the loop going; only
			// removeCallbacks ends it.
			lastStatus = status;
			mHandler.postDelayed(runnable, CHECK_INTERVAL);
		}
	};

	/**
	 * Posting at once runs the first poll without waiting an interval, on the thread that built
	 * this object's Handler.
	 */
	private AppUsageStats(Context context) {
		mContext = context;
		
		// poll app status every CHECK_INTERVAL
		mHandler.post(runnable);
	}
	
	public static AppUsageStats getInstance(Context context) {
		if (stats == null) {
			stats = new AppUsageStats(context);
		}

		return stats;
	}
	
	public void submitUsageStats(Handler handler) {
		Map<String, Object> params = new HashMap<String, Object>();
		
		String androidId = Settings.Secure.getString(mContext.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
		params.put("usageLog.deviceId", androidId);
		
		// get launch count and launch time, bluetooth connected time from shared preference
		long[] usageStats = getUsageStats();
		
		// do not submit if all user stats is 0
		if (launchCount == 0 && launchTime == 0 && bluetoothConnTime == 0) {
			// Tests the fields just set by getUsageStats, not the array, whose zeros have already
			// become -1.
			return;
		}
		
		// A zero that passes the check goes out as -1, so stored 3, 0, 0 is sent as 3, -1, -1.
		params.put("usageLog.lauchCount", usageStats[0]);
		params.put("usageLog.lauchTime", usageStats[1]);
		params.put("usageLog.bluetoothConnectedTime", usageStats[2]);
		
		String submitUrl = mContext.getString(R.string.web_url) + "usageLog.action";

        // The closure logs the response's reason phrase with a message from CommonUtil, then
        // restores the counters read above.
        HttpConnector.asyncConnect(HttpMethod.POST, submitUrl, params, handler, 6, BaseProcessor.class, new IClosure<HttpResponse>() {
	       		
			@Override
			public void doWith(HttpResponse urlConnection) {
				String status = urlConnection.getStatusLine().getReasonPhrase();
				String msg = CommonUtil.setHttpExceptionMessage(mContext, status, mContext.getString(R.string.common_user_permission_check_failure));
				
				System.out.println(Thread.currentThread() + " error code: " + urlConnection.getStatusLine().getReasonPhrase() + msg);
				rollbackUsageStats();
			}
        });
	}

	public void resetUsageStats() {
		SharedPreferences.Editor sharedPre = mContext.getSharedPreferences("usage_stats", Context.MODE_PRIVATE).edit();
		sharedPre.remove("launch_count").commit();
		sharedPre.remove("launch_time").commit();
		sharedPre.remove("bluetooth_time").commit();
	}
	
	/**
	 * Writes back the values from the last getUsageStats call, or 0 for each field if none has
	 * run.
	 */
	public void rollbackUsageStats() {
		SharedPreferences.Editor sharedPre = mContext.getSharedPreferences("usage_stats", Context.MODE_PRIVATE).edit();
		sharedPre.putLong("launch_count", launchCount).commit();
		sharedPre.putLong("launch_time", launchTime).commit();
		sharedPre.putLong("bluetooth_time", bluetoothConnTime).commit();
	}
	
	/**
	 * Clears the shared instance only if it is this one, so the next getInstance builds a new
	 * object and a new loop.
	 */
	public void removeUsageStatsThread() {
			mHandler.removeCallbacks(runnable);
			if (stats == this) {
				stats = null;
			}
	}

	/**
	 * Scans up to 100 tasks and sets status to 1 at the first whose top and base activities both
	 * belong to this package, otherwise 0. An empty list leaves status unchanged.
	 */
	private int getAppStatus() {
		ActivityManager am = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> runningTasks = am.getRunningTasks(100);
        for (ActivityManager.RunningTaskInfo taskInfo : runningTasks) {
        	if (taskInfo.topActivity.getPackageName().equals(mContext.getPackageName())
        			&& taskInfo.baseActivity.getPackageName().equals(mContext.getPackageName())) {
        		Log.d(TAG, "com.talnoria.expertsystem.mobile start");
        		status = 1;
        		break;
        	} else {
        		Log.d(TAG, "com.talnoria.expertsystem.mobile not start~~");
        		status = 0;
        	}
        }

		return status;
	}
	
	/**
	 * Stores the raw values in the fields as a side effect, which the submit check and
	 * rollbackUsageStats rely on.
	 */
	private long[] getUsageStats() {

		SharedPreferences sharedPre = mContext.getSharedPreferences("usage_stats", Context.MODE_PRIVATE);
		long[] result = new long[3];
		launchCount = sharedPre.getLong("launch_count", 0);
		launchTime = sharedPre.getLong("launch_time", 0);
		bluetoothConnTime = sharedPre.getLong("bluetooth_time", 0);
		
		// a stored value of 0 is submitted as -1
		result[0] = launchCount == 0 ? -1 : launchCount;
		result[1] = launchTime == 0 ? -1 : launchTime;
		result[2] = bluetoothConnTime == 0 ? -1 : bluetoothConnTime;
		
		return result;
	}
}
