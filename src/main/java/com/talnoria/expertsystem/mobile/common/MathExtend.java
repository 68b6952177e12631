/*
 * Wraps double, float and String arithmetic in BigDecimal so sums, differences, products,
 * quotients and roundings are done in decimal rather than binary. Double inputs go through their
 * shortest decimal string, the exact result is computed, and only then converted back; division
 * and rounding take a scale and a rounding mode, defaulting to 2 places and half-even.
 */
package com.talnoria.expertsystem.mobile.common;

import java.math.BigDecimal;

public class MathExtend {

	// 提供精确的加法运算
	public static double add(double v1, double v2) {
		// Going through Double.toString makes 0.1 exactly 0.1 rather than its binary expansion, so
		// add(0.1, 0.2) returns 0.3 instead of 0.30000000000000004.
		BigDecimal b1 = new BigDecimal(Double.toString(v1));
		BigDecimal b2 = new BigDecimal(Double.toString(v2));
		return b1.add(b2).doubleValue();
	}

	// 提供精确的加法运算
	public static String add(String v1, String v2) {
		// Strings must be plain decimal numbers, or NumberFormatException is thrown. The result
		// keeps the larger scale, so "1.50" plus "2" gives "3.50".
		BigDecimal b1 = new BigDecimal(v1);
		BigDecimal b2 = new BigDecimal(v2);
		return b1.add(b2).toString();
	}
	
	
	// 提供精确的减法运算
	public static double subtract(double v1, double v2) {
		BigDecimal b1 = new BigDecimal(Double.toString(v1));
		BigDecimal b2 = new BigDecimal(Double.toString(v2));
		return b1.subtract(b2).doubleValue();
	}
	
	// 提供精确的减法运算
	public static String subtract(String v1, String v2) {
		BigDecimal b1 = new BigDecimal(v1);
		BigDecimal b2 = new BigDecimal(v2);
		return b1.subtract(b2).toString();
	}
	
	// 提供精确的乘法运算
	public static double multiply(double v1, double v2) {
		BigDecimal b1 = new BigDecimal(Double.toString(v1));
		BigDecimal b2 = new BigDecimal(Double.toString(v2));
		return b1.multiply(b2).doubleValue();
	}
	
	// 提供精确的乘法运算
	public static String multiply(String v1, String v2) {
		BigDecimal b1 = new BigDecimal(v1);
		BigDecimal b2 = new BigDecimal(v2);
		// Results use BigDecimal.toString, which switches to exponent form for small values:
		// "0.001" times "0.0001" gives "1E-7".
		return b1.multiply(b2).toString();
	}
	

	// 默认除法运算精度
	private static final int DEFAULT_DIV_SCALE = 2;

	// 提供（相对）精确的除法运算。当发生除不尽的情况时，按默认精度以ROUND_HALF_EVEN舍入。
	public static double divide(double v1, double v2) {
		// With the default 2 places, divide(1, 3) returns 0.33.
		return divide(v1, v2, DEFAULT_DIV_SCALE);
	}

	// 提供（相对）精确的除法运算。当发生除不尽的情况时，由scale参数指定精度，以ROUND_HALF_EVEN舍入。
	public static double divide(double v1, double v2, int scale) {
		return divide(v1, v2, scale, BigDecimal.ROUND_HALF_EVEN);
	}
	
	// 提供（相对）精确的除法运算。当发生除不尽的情况时，由scale参数指定精度，由roundingMode指定舍入方式。
	public static double divide(double v1, double v2, int scale,int roundingMode) {
		if (scale < 0) {
			throw new IllegalArgumentException(
					"The scale must be a positive integer or zero");
		}
		BigDecimal b1 = new BigDecimal(Double.toString(v1));
		BigDecimal b2 = new BigDecimal(Double.toString(v2));
		// A zero divisor throws ArithmeticException from BigDecimal; otherwise the quotient is
		// rounded to scale digits after the point, e.g. 10 / 4 at scale 1 is 2.5.
		return b1.divide(b2, scale,roundingMode).doubleValue();
	}
	

	// 提供（相对）精确的除法运算。当发生除不尽的情况时，按默认精度以ROUND_HALF_EVEN舍入。
	public static String divide(String v1, String v2) {
		return divide(v1, v2, DEFAULT_DIV_SCALE);
	}
	
	// 提供（相对）精确的除法运算。当发生除不尽的情况时，由scale参数指定精度，以ROUND_HALF_EVEN舍入。
	public static String divide(String v1, String v2, int scale) {
		return divide(v1, v2, scale, BigDecimal.ROUND_HALF_EVEN);
	}
	
	// 提供（相对）精确的除法运算。当发生除不尽的情况时，由scale参数指定精度，由roundingMode指定舍入方式。
	public static String divide(String v1, String v2, int scale,int roundingMode) {
		if (scale < 0) {
			throw new IllegalArgumentException(
					"The scale must be a positive integer or zero");
		}
		BigDecimal b1 = new BigDecimal(v1);
		BigDecimal b2 = new BigDecimal(v2);
		return b1.divide(b2, scale,roundingMode).toString();
	}

	// 提供精确的小数位舍入处理。
	public static double round(double v, int scale) {
		// Half-even rounds ties toward the even digit: round(2.345, 2) gives 2.34 but round(2.355,
		// 2) gives 2.36.
		return round(v, scale, BigDecimal.ROUND_HALF_EVEN);
	}
	
	
	// 提供精确的小数位舍入处理。
	public static float round(float v, int scale) {
		return round(v, scale, BigDecimal.ROUND_HALF_EVEN);
	}

	// 提供精确的小数位舍入处理。
	public static double round(double v, int scale, int roundingMode) {
		if (scale < 0) {
			throw new IllegalArgumentException(
					"The scale must be a positive integer or zero");
		}
		BigDecimal b = new BigDecimal(Double.toString(v));
		return b.setScale(scale, roundingMode).doubleValue();
	}
	
	// 提供精确的小数位舍入处理。
	public static float round(float v, int scale, int roundingMode) {
		if (scale < 0) {
			throw new IllegalArgumentException(
					"The scale must be a positive integer or zero");
		}
		// Float.toString keeps the float's own short decimal form, so 1.1f is rounded as 1.1.
		BigDecimal b = new BigDecimal(Float.toString(v));
		return b.setScale(scale, roundingMode).floatValue();
	}
	
	
	// 提供精确的小数位舍入处理。
	public static String round(String v, int scale) {
		return round(v, scale, BigDecimal.ROUND_HALF_EVEN);
	}
	
	// 提供精确的小数位舍入处理。
	public static String round(String v, int scale, int roundingMode) {
		if (scale < 0) {
			throw new IllegalArgumentException(
					"The scale must be a positive integer or zero");
		}
		BigDecimal b = new BigDecimal(v);
		return b.setScale(scale, roundingMode).toString();
	}
}
