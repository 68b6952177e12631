/*
 * Wraps one raw byte array from the mainboard; getRawData returns that same array.
 */
package com.talnoria.expertsystem.mobile.activities.parameter.ibl6.debugtoolkit.datarecorder;

public class MainboardData {
	protected byte[] mRawData;

	public MainboardData(byte[] data) {
		this.mRawData = data;
	}

	public byte[] getRawData() {
		return mRawData;
	}
}
