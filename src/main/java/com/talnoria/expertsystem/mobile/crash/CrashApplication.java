/*
 * At process start installs the CrashHandler singleton with the application context and keeps that
 * context in a static field for code without a Context.
 */
package com.talnoria.expertsystem.mobile.crash;

import android.app.Application;
import android.content.Context;

public class CrashApplication extends Application {
	public static String CUR_PASSWORD = "";
	// 全局上下文
	private static Context context;

	@Override
	public void onCreate() {
		super.onCreate();
		CrashHandler crashHandler = CrashHandler.getInstance();
		crashHandler.init(getApplicationContext());
		context = getApplicationContext();
	}

	/**
	 * Returns null until onCreate has run.
	 */
	public static Context getContext(){
		return context;
	}

}
