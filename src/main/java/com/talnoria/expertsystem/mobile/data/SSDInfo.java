/*
 * Splits a raw frame into a command byte, a count byte and nine data bytes.
 */
package com.talnoria.expertsystem.mobile.data;

public class SSDInfo {
	// 命令号
	private byte mCommandCode;
	// 数据个数
	private byte mDataNum;
	// 数据
	private byte[] mData = new byte[9];

	/**
	 * data needs at least 11 bytes or arraycopy throws; nine bytes are copied whatever mDataNum
	 * says, and getmData returns this internal array.
	 */
	public SSDInfo(byte[] data) {
		mCommandCode = data[0];
		mDataNum = data[1];
		System.arraycopy(data, 2, mData, 0, 9);
	}

	public byte getmCommandCode() {
		return mCommandCode;
	}

	public byte getmDataNum() {
		return mDataNum;
	}

	public byte[] getmData() {
		return mData;
	}

}
