/*
 * Collects response fragments into a 20-byte buffer. Once the buffer is exactly full, it posts a
 * TMRecord with what = 0 to the handler and starts over.
 */
package com.talnoria.expertsystem.mobile.activities.parameter.ibl6.debugtoolkit.terminalmonitor;

import android.os.Handler;

public class TMRecordMaker {
	/**length of two processes data pack*/
	private static final int TMRECORD_LENGTH = 8*2+4;
	private Handler mHandler;
	private byte[] mTMRecordData = new byte[TMRECORD_LENGTH];
	private int count = 0;
	
	public TMRecordMaker(Handler h) {
		mHandler = h;
	}
	
	public void feed(byte[] raw){
		// A fragment that does not fit the remaining space is dropped, together with any bytes
		// collected so far.
		if(raw.length > TMRECORD_LENGTH - count){
			count = 0;
			return;
		}
		System.arraycopy(raw, 0, mTMRecordData, count, raw.length);
		count += raw.length;
		if(count==TMRECORD_LENGTH){
			count = 0;
			TMRecord record = new TMRecord(mTMRecordData);
			mHandler.obtainMessage(0, record).sendToTarget();
		}
	}
}
