/*
 * Holds one byte range in a recorded data source, as a start position plus a length, for
 * BlockReader reads.
 */
package com.talnoria.expertsystem.mobile.activities.parameter.ibl6.debugtoolkit.datarecorder;

public class Address {
	public long beginAddress;
	public int length;

	public Address(long beginAddress, int length) {
		this.beginAddress = beginAddress;
		this.length = length;
	}

	@Override
	public String toString() {
		return "beginAddress: " + beginAddress + " length: " + length;
	}
}
