package com.talnoria.expertsystem.mobile.common;

/**
 * Guards against a second tap arriving before the first one has taken effect.
 */
public class ClickListenerUtil {

	private static final long MIN_CLICK_INTERVAL = 800;
	private static long lastClickTime;

	/**
	 * True when the previous tap was less than 800 ms ago. Every call counts as a tap.
	 */
	public static synchronized boolean isFastDoubleClick() {
		long now = System.currentTimeMillis();
		long interval = now - lastClickTime;
		lastClickTime = now;
		return interval >= 0 && interval < MIN_CLICK_INTERVAL;
	}
}
