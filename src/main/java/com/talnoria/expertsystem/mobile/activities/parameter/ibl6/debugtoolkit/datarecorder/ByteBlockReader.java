/*
 * Serves BlockReader reads from a byte array held in memory, shifting every requested position by
 * a fixed offset.
 */
package com.talnoria.expertsystem.mobile.activities.parameter.ibl6.debugtoolkit.datarecorder;

public class ByteBlockReader extends BlockReader {
	private byte[] mData;
	private long mOffset = 0;

	public ByteBlockReader(byte[] data) {
		this.mData = data;
	}

	public ByteBlockReader(byte[] data, int offset) {
		this.mData = data;
		this.mOffset = offset;
	}

	@Override
	public void onDestory() {
		mData = null;
	}

	@Override
	public byte[] read(Address address) {
		return read(address.beginAddress, address.length);
	}

	/**
	 * A negative length gives an empty array; after onDestory clears the array, or when the
	 * shifted start is negative, the result is null.
	 */
	@Override
	public byte[] read(long beginAddress, int length) {
		if (length < 0) {
			return new byte[0];
		}
		byte[] data = new byte[length];
		if (mData == null || beginAddress + mOffset < 0) {
			return null;
		} else {
			System.arraycopy(mData, (int) (beginAddress + mOffset), data, 0,
			        length);
		}
		return data;
	}

	@Override
	public long getLength() {
		if (mData != null) {
			return mData.length;
		} else {
			return 0;
		}
	}
}
