/*
 * Forwards debug messages to Android's Log.d with the caller's tag unchanged.
 */
package com.talnoria.expertsystem.mobile.common;

import android.util.Log;

public class Logger {

	
	public static void d(String tag, String msg){
		Log.d(tag, msg);
	}
}
