/*
 * Wraps one assembled terminal-monitor byte pack, keeping the array as passed.
 */
package com.talnoria.expertsystem.mobile.activities.parameter.ibl6.debugtoolkit.terminalmonitor;

// record for TM
public class TMRecord {
	private byte[] mData;

	public TMRecord(byte[] tmdata){
		mData = tmdata;
	}
	
	public byte[] getData(){
		return mData;
	}
}
