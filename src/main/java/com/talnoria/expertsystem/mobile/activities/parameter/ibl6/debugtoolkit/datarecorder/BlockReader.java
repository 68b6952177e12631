/*
 * Base for random-access readers over recorded data: subclasses supply raw reads by Address or by
 * start and length, and the helpers here turn those bytes into numbers or text.
 */
package com.talnoria.expertsystem.mobile.activities.parameter.ibl6.debugtoolkit.datarecorder;

import com.talnoria.expertsystem.mobile.common.util.DataUtil;

import java.io.UnsupportedEncodingException;

public abstract class BlockReader {
	protected String encode = "UTF-8";

	/**
	 * Without a flag, the bytes are decoded with isBig set to true.
	 */
	public int getInt(Address address) {
		return getInt(address, true);
	}

	public int getInt(Address address, boolean isBig) {
		byte[] data = read(address);
		return DataUtil.getInt(data, isBig);
	}

	public long getLong(Address address) {
		byte[] data = read(address);
		return DataUtil.getLong(data, true);
	}

	public long getLong(Address address, boolean isBig) {
		byte[] data = read(address);
		return DataUtil.getLong(data, isBig);
	}

	public void setEncode(String encode) {
		this.encode = encode;
	}

	/**
	 * Decodes with the charset named in encode; an unknown charset name prints the trace and
	 * yields an empty string.
	 */
	public String getString(Address address) {
		try {
			return new String(read(address), encode);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return "";
		}
	}

	public abstract byte[] read(Address address);

	public abstract byte[] read(long beginAddress, int length);

	public abstract long getLength();

	public abstract void onDestory();
}
