/*
 * One situation entry; mParameterId stays 0 when the pId attribute is missing or empty.
 */
package com.talnoria.expertsystem.mobile.data;

public class SituationData {

	public String mSituationName;

	public String mSituationText;
	
	public int mParameterId;

}
