/*
 * Name and text of one prompt introduction; the constructor gives both the same non-null start
 * value, which LiftDataHandler overwrites while parsing.
 */
package com.talnoria.expertsystem.mobile.data;

// 章节说明
public class IntroductionData {

	public String mInroductionName;

	public String mInroductionText;

	public IntroductionData() {
		this.mInroductionName = "kong";
		this.mInroductionText = "kong";
	}
}
