/*
 * Reacts to network broadcasts by doing its work on a new thread. When the network is connected,
 * it posts the files in the app's crash folder as crash reports, deletes the file that a success
 * response names, then starts NetworkChangeService if the activity manager does not list it as
 * running.
 */
package com.talnoria.expertsystem.mobile.common;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.talnoria.expertsystem.mobile.R;
import com.talnoria.expertsystem.mobile.service.NetworkChangeService;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class NetworkStateReceiver extends BroadcastReceiver {

	private static final String TAG = "NetworkStateReceiver";
	/**
	 * Set on every broadcast and read by the worker thread started for it.
	 */
	Context mContext;
	Intent mIntent;
	
	@Override
    public void onReceive(Context context, Intent intent) {
		mContext = context;
		mIntent = intent;
		
		new Thread() {
			@Override
			public void run() {

				if(CommonUtil.isNetworkConnected(mIntent)){
					Logger.d(TAG, "network is available and connected.");
					ActivityManager activityManager = (ActivityManager)mContext
							.getSystemService(mContext.ACTIVITY_SERVICE);
					
					AQuery aq = new AQuery(mContext);
					// 上传崩溃日志，上传成功后删除本地文件
					String path = FilePath.SDCARD + FilePath.EXPERT_SYSTEM_MOBILE + "crash/" ;
					File file = new File(path);
		    		if (!file.exists()) {
		    			
		            }else{
		    			File [] files = file.listFiles();
		    			if (files == null) {
							// Returning here also skips the service check below, unlike a missing
							// folder, which falls through to it.
							return ;
						}
		    			for(File f : files){
		    				try {
			    				FileReader fr = new FileReader(path + f.getName());
			    				BufferedReader  br = new BufferedReader(fr);
			    				StringBuilder builder = new StringBuilder();
			    				String buffer;
			    				try {
			    				// readLine drops line endings, so the lines of a report are joined
			    				// with no separator in between.
			    				while((buffer = br.readLine()) != null){
			    					builder.append(buffer);
			    				}
			    				} finally {
			    				br.close();
			    				fr.close();
			    				}
			    				String url = mContext.getString(R.string.web_url_2) + "mobilecrash.action";
			    				Map<String , String> params = new HashMap<String, String>();
			    				params.put("crashRecord.crashInfo", builder.toString());
			    				
			    				if(f == null){
			    					return;
			    				}
			    				// Names need at least three "-_-" parts: index 1 is the version
			    				// code and index 2 the device id. A file with a shorter name is
			    				// skipped.
			    				String[] split = f.getName().split("-_-");
								if (split == null) {
									continue;
								}
								if (split.length <= 2) {
									continue;
								}
								
								String versionCode = f.getName().split("-_-")[1];
			    				params.put("crashRecord.versionCode",versionCode);
			    				params.put("crashRecord.deviceId", f.getName().split("-_-")[2]);
			    				params.put("crashRecord.name", f.getName());
			    				aq.ajax(url, params, JSONObject.class, new AjaxCallback<JSONObject>() {
									@Override
									public void callback(String url,JSONObject object,AjaxStatus status) {
										if (object == null) {
											return;
										}
				    					try {
											// The file to delete is taken from the name in the
											// server response, not from the file that was just
											// sent.
											String msg = object.get("msg").toString();
											if("success".equals(msg)){
												String fileName = object.getJSONObject("crashRecord").getString("name");
												File file2 = new File(path + fileName);
												// Only names that resolve inside the crash folder
												// are deleted.
												if (isInFolder(path, file2)) {
													file2.delete();
												}
											}else{
												Log.e("sky","发送失败");
											}
										} catch (JSONException e) {
											e.printStackTrace();
										}
									};
								});
								
							} catch (IOException e) {
								// A read failure on one file is printed and the loop moves on to
								// the next file.
								e.printStackTrace();
							}
		    				
		    			}
		            }
					
					// 查看服务是否启动
					if(!isServiceRunning(activityManager, NetworkChangeService.class.getName())){
						Logger.d(TAG, "NetworkStateService is not started， now invoke startService method. ");
						mContext.startService(new Intent(mContext, NetworkChangeService.class));
					}else{
						Logger.d(TAG, "NetworkStateService is running! ");
					}
					
				}else{
					Logger.d(TAG, "network is unavailable.");
				}
			}
		}.start();

		
    }
	
	
	/**
	 * Canonical paths resolve "..", "." and links, and the separator added to the base keeps a
	 * sibling such as "crash2" from passing as inside "crash"; e.g. a name "../x" resolves outside
	 * and returns false. Any IOException counts as outside.
	 */
	private static boolean isInFolder(String folder, File target) {
		try {
			String base = new File(folder).getCanonicalPath();
			String child = target.getCanonicalPath();
			return child.startsWith(base + File.separator);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}
	
	private boolean isServiceRunning(ActivityManager manager , String className) { 
        // Compares the full class name against every running service the manager returns, with no
        // cap on the count.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (className.equals(service.service.getClassName())) { 
                return true;
            }
        }
        return false;
    }
}
