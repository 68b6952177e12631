package com.talnoria.expertsystem.mobile.common;

import java.util.regex.Pattern;

/**
 * Checks used with the push service.
 */
public class ExampleUtil {

	/**
	 * Aliases and tags may hold letters, digits, Chinese characters, "_" and the signs
	 * !@#$&*+=.| only.
	 */
	private static final Pattern TAG_ALIAS = Pattern.compile("^[\u4E00-\u9FA50-9a-zA-Z_!@#$&*+=.|]+$");

	/**
	 * True for null, for "" and for text that is only white space.
	 */
	public static boolean isEmpty(String s) {
		return s == null || s.trim().length() == 0;
	}

	public static boolean isValidTagAndAlias(String s) {
		return TAG_ALIAS.matcher(s).matches();
	}
}
