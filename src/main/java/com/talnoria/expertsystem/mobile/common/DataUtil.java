package com.talnoria.expertsystem.mobile.common;

/**
 * The conversions the test screens use. They follow the board's byte order exactly as
 * common.util.DataUtil does, which does the work.
 */
public class DataUtil {

	/**
	 * "6BA001" gives {0x6B, 0xA0, 0x01}.
	 */
	public static byte[] convertHEXString2bytes(String hex) {
		return com.talnoria.expertsystem.mobile.common.util.DataUtil.convertHEXString2bytes(hex);
	}

	/**
	 * {0x6B, 0xA0, 0x01} gives "6BA001".
	 */
	public static String convertBytes2HEXString(byte[] bytes) {
		return com.talnoria.expertsystem.mobile.common.util.DataUtil.convertBytes2HEXString(bytes);
	}

	/**
	 * Unsigned little-endian value of the bytes.
	 */
	public static long getLong(byte[] data) {
		return com.talnoria.expertsystem.mobile.common.util.DataUtil.getLong(data);
	}

	/**
	 * Unsigned little-endian value of the bytes, four bytes filling the whole int.
	 */
	public static int getInt(byte[] data) {
		return com.talnoria.expertsystem.mobile.common.util.DataUtil.getInt(data);
	}

	/**
	 * Signed 16-bit little-endian value of the first two bytes.
	 */
	public static short getShort(byte[] data) {
		return com.talnoria.expertsystem.mobile.common.util.DataUtil.getShort(data);
	}

	/**
	 * Bit index of a byte, 0 being the lowest bit.
	 */
	public static boolean getBooleanFrom(byte data, int index) {
		return com.talnoria.expertsystem.mobile.common.util.DataUtil.getBooleanFrom(data, index);
	}

	/**
	 * Places the decimal point: (12345, 2) gives "123.45".
	 */
	public static String accuracyData(long data, int decimals) {
		return com.talnoria.expertsystem.mobile.common.util.DataUtil.accuracyData(data, decimals);
	}

	/**
	 * Numbering mark for a line of a test report: 1 to 20 give the circled digits ① to ⑳,
	 * larger numbers give "21. ", "22. " and so on.
	 */
	public static String changeToBig(int index) {
		if (index >= 1 && index <= 20) {
			return String.valueOf((char) ('\u2460' + index - 1));
		}
		return index + ". ";
	}
}
