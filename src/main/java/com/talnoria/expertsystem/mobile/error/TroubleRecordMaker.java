/*
 * Reassembles 24-byte fault records from response chunks of any size. Each complete record is
 * decoded according to the type given at construction and posted to the handler.
 */
package com.talnoria.expertsystem.mobile.error;

import android.app.Activity;
import android.os.Handler;

public class TroubleRecordMaker {
	
	private Handler mHandler;
	private int mWhat;
	private Activity mActivity;

	private byte[] mTroubleRecordData = new byte[24];
	private int count = 0;
	
	public TroubleRecordMaker(){}
	
	public TroubleRecordMaker(Handler handler,int type,Activity activity){
		this.mHandler = handler;
		this.mWhat = type;
		this.mActivity = activity;
	}
	
	public void feed(byte[] data){
		if(data != null){
			int offset = 0;
			while(offset < data.length){
				// Copies only up to the end of the current record, so a chunk spanning two records
				// is split. For example, chunks of 10, 10 and 10 bytes complete a record during
				// the third chunk and carry 6 bytes into the next.
				int length = Math.min(data.length - offset, mTroubleRecordData.length - count);
				System.arraycopy(data, offset, mTroubleRecordData, count, length);
				count += length;
				offset += length;
				if(count == 24){
					count = 0;
					// 0: elevator trouble record, 1: driver trouble record
					switch (mWhat) {
					case 0:
						ElevatorTroubleRecord elevatorTroubleRecord = new ElevatorTroubleRecord(mTroubleRecordData,mActivity);
						this.mHandler.obtainMessage(mWhat, elevatorTroubleRecord).sendToTarget();
						break;
					case 1:
						DriverTroubleRecord driverTroubleRecord = new DriverTroubleRecord(mTroubleRecordData,mActivity);
						this.mHandler.obtainMessage(mWhat, driverTroubleRecord).sendToTarget();
						break;
					default:
						break;
					}
				}
			}
		}else{
			// A null chunk is forwarded as a null message, and any partly filled record stays in
			// the buffer.
			this.mHandler.obtainMessage(this.mWhat, null).sendToTarget();
		}
	}
	
}
