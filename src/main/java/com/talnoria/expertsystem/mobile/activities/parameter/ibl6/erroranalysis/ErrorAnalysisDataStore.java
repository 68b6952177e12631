/*
 * Collects a 320-byte snapshot from arriving chunks and decodes fields from it. feed appends
 * chunks, restarts the write position once 320 bytes are in, and posts messages to the Handler
 * given at construction. The buffer holds two halves of five 32-byte records each: logic records
 * in bytes 0-159 and drive records in bytes 160-319. getChildData slices one record, and each
 * getter reads fixed offsets within it, most of them after checkData. Record numbers run from -2
 * to 2.
 */
package com.talnoria.expertsystem.mobile.activities.parameter.ibl6.erroranalysis;

import android.app.Activity;
import android.os.Handler;

import com.talnoria.expertsystem.mobile.common.util.ArrayUtils;
import com.talnoria.expertsystem.mobile.common.util.DataUtil;

public class ErrorAnalysisDataStore {
	/**
	 * Forty 8-byte chunks fill it exactly.
	 */
	public byte[] mData = new byte[320];
	private Handler mHandler;
	private int mWhat;
	public Activity mActivity;
	/**
	 * Write position of the next chunk in mData.
	 */
	private int count = 0;
	
	public ErrorAnalysisDataStore() {
	}

	public ErrorAnalysisDataStore(Handler handler, int what, Activity activity) {
		this.mHandler = handler;
		this.mWhat = what;
		mActivity = activity;
	}
	/**
	 * A chunk that would run past byte 320 makes arraycopy throw IndexOutOfBoundsException before
	 * count changes. With the no-argument constructor mHandler stays null, so feed(null) then
	 * throws NullPointerException.
	 */
	public void feed(byte[] data) {
		if(data != null) {
			System.arraycopy(data, 0, mData, count, data.length);
			count += data.length;
			// Once the buffer is full, count resets so the next chunk overwrites from byte 0.
			// Message 2000 is posted only when mWhat is 1000, and it carries an Integer 0 as its
			// object.
			if (count >= mData.length) {
				count = 0;
				if(mWhat == 1000)
					mHandler.obtainMessage(2000, 0).sendToTarget();
			}
		} else {
			/*
			 * 无数据
			 * */
			mHandler.obtainMessage(mWhat, null).sendToTarget();
		}
	}
	/**
	 * mData is public, so this check guards the getters against it being replaced by null or by an
	 * array of another length.
	 */
	private void checkData() {
		if (mData == null || mData.length != 320) {
			throw new RuntimeException("Data format error!");
		}
	}

	/**
	 * Record num starts at 32*(num+2), plus 0xa0 for the drive half: num 0 gives bytes 64-95 for
	 * logic and 224-255 for drive. num from -2 to 2 covers each half exactly. The logic branch
	 * also prints the record as hex to standard output.
	 */
	public byte[] getChildData(boolean isLogic, int num) {
		if (isLogic) {
			System.out.println(DataUtil.convertBytes2HEXString(ArrayUtils.copyOfRange(mData, 32*(num+2), 32*(num+2)+32)));
			return ArrayUtils.copyOfRange(mData, 32*(num+2), 32*(num+2)+32);
		}
		return ArrayUtils.copyOfRange(mData, 32*(num+2)+0xa0, 32*(num+2)+0xa0+32);
	}

	/**
	 * Input bits 0-31 live in record bytes 0-3, so pos 10 reads bit 2 of byte 1.
	 */
	public boolean getInputState(int floor, int pos) {
		checkData();
		byte[] aa = getChildData(true, floor);
		if (pos < 0 || pos > 31) {
			throw new RuntimeException("out of range");
		}

		return DataUtil.getBooleanFrom(aa[pos / 8], pos % 8);
	}

	/**
	 * Output bits 0-15 sit in bytes 4-5, so pos 9 reads bit 1 of byte 5.
	 */
	public boolean getOutputState(int floor, int pos) {
		checkData();
		byte[] aa = getChildData(true, floor);
		if (pos < 0 || pos > 15) {
			throw new RuntimeException("out of range");
		}
		return DataUtil.getBooleanFrom(aa[pos / 8 + 4], pos % 8);
	}

	public int getRunSequence(int floor) {
		checkData();
		return DataUtil.getInt(new byte[]{getChildData(true, floor)[6]});
	}

	public int getFloor(int floor) {
		checkData();
		return DataUtil.getInt(new byte[]{getChildData(true, floor)[7]});
	}

	/**
	 * Bytes 8-9 go through DataUtil.negativeTrans and are divided by 10000, so a result of 15000
	 * gives 1.5. The feedback speed below uses bytes 10-11 divided by 100.
	 */
	public float getGivenSpeed(int floor) {
		checkData();
		byte[] aa = getChildData(true, floor);
		return DataUtil.negativeTrans(DataUtil.getInt(new byte[]{aa[8], aa[9]})) / 10000f;
	}

	public float getFeedbackSpeed(int floor) {
		checkData();
		byte[] aa = getChildData(true, floor);
		return DataUtil.negativeTrans(DataUtil.getInt(new byte[]{aa[10], aa[11]})) / 100f;
	}

	/**
	 * Reads byte port + 11, so port 3 is byte 14 and port 4 is byte 15; only ports 1 and 2 are
	 * rejected.
	 */
	public boolean getErrorState(int floor, int port, int pos) {
		if (port == 1 || port == 2) {
			throw new RuntimeException("index must be 3 or 4");
		}
		checkData();
		return DataUtil.getBooleanFrom(getChildData(true, floor)[port + 11], pos);
	}

	/**
	 * Ports 0-18 map to bytes 16-18: port 17 is bit 1 of byte 18.
	 */
	public boolean getCarSignal(int floor, int port) {
		checkData();
		byte[] aa = getChildData(true, floor);
		if (port < 0 || port > 18) {
			throw new RuntimeException("out of range");
		}
		return DataUtil.getBooleanFrom(aa[port / 8 + 16], port % 8);
	}

	public byte[] getQxd(int floor) {
		return new byte[]{getChildData(true, floor)[20]};
	}

	/**
	 * Only bits 4-7 of byte 21 are accepted, and this getter reads without calling checkData
	 * first.
	 */
	public boolean getInstantState(int floor, int port) {
		byte[] aa = getChildData(true, floor);
		if (port < 4 || port > 7) {
			throw new RuntimeException("out of range");
		}
		return DataUtil.getBooleanFrom(aa[21], port);
	}

	public int getRunMode(int floor) {
		checkData();
		return DataUtil.getInt(new byte[]{getChildData(true, floor)[22]});
	}

	/**
	 * Bytes 23-24 are divided by 100, so 1234 gives 12.34.
	 */
	public float getPosition(int floor) {
		checkData();
		byte[] aa = getChildData(true, floor);
		return DataUtil.getInt(new byte[]{aa[23], aa[24]}) / 100f;
	}

	public int getPreviousErrorCode(int floor) {
		checkData();
		return DataUtil.getInt(new byte[]{getChildData(true, floor)[25]});
	}

	/**
	 * Drive record getters start here; each one slices the record again for every byte it reads.
	 */
	public int getBusbarVoltage(int floor) {
		checkData();
		return DataUtil.getInt(new byte[]{getChildData(false, floor)[0], getChildData(
				false, floor)[1]});
	}

	public float getCurrentU(int floor) {
		checkData();
		return DataUtil.getInt(new byte[]{getChildData(false, floor)[2], getChildData(
				false, floor)[3]}) / 100f;
	}

	public float getCurrentW(int floor) {
		checkData();
		return DataUtil.getInt(new byte[]{getChildData(false, floor)[4], getChildData(
				false, floor)[5]}) / 100f;
	}

	public float getCurrentV(int floor) {
		checkData();
		return DataUtil.getInt(new byte[]{getChildData(false, floor)[6], getChildData(
				false, floor)[7]}) / 100f;
	}

	public float getCurrentValid(int floor) {
		checkData();
		return DataUtil.getInt(new byte[]{getChildData(false, floor)[8], getChildData(
				false, floor)[9]}) / 100f;
	}

	public float getGivenRPM(int floor) {
		checkData();
		return DataUtil.negativeTrans(DataUtil.getInt(new byte[]{getChildData(false, floor)[10],
				getChildData(false, floor)[11]})) / 10f;
	}

	public float getFeedbackRPM(int floor) {
		checkData();
		return DataUtil.negativeTrans(DataUtil.getInt(new byte[]{getChildData(false, floor)[12],
				getChildData(false, floor)[13]})) / 10f;
	}

	public float getGivenNM(int floor) {
		checkData();
		return DataUtil.negativeTrans(DataUtil.getInt(new byte[]{getChildData(false, floor)[14],
				getChildData(false, floor)[15]})) / 100f;
	}

	public float getFeedbackNM(int floor) {
		checkData();
		return DataUtil.negativeTrans(DataUtil.getInt(new byte[]{getChildData(false, floor)[16],
				getChildData(false, floor)[17]})) / 100f;
	}

	public float getElectricDegress(int floor) {
		checkData();
		return DataUtil.getInt(new byte[]{getChildData(false, floor)[18],
				getChildData(false, floor)[19]}) / 10f;
	}

	public float getVoltageOutput(int floor) {
		checkData();
		return DataUtil.getInt(new byte[]{getChildData(false, floor)[20],
				getChildData(false, floor)[21]}) / 100f;
	}

	public int getE0(int floor) {
		checkData();
		return DataUtil.getInt(new byte[]{getChildData(false, floor)[24]});
	}

	public boolean getE0(int floor, int pos) {
		checkData();
		return DataUtil.getBooleanFrom(getChildData(false, floor)[24], pos);
	}

	public int getE1(int floor) {
		checkData();
		return DataUtil.getInt(new byte[]{getChildData(false, floor)[25]});
	}

	public boolean getE1(int floor, int pos) {
		checkData();
		return DataUtil.getBooleanFrom(getChildData(false, floor)[25], pos);
	}

	public int getE2(int floor) {
		checkData();
		return DataUtil.getInt(new byte[]{getChildData(false, floor)[26]});
	}

	public boolean getE2(int floor, int pos) {
		checkData();
		return DataUtil.getBooleanFrom(getChildData(false, floor)[26], pos);
	}

	/**
	 * Generalises getE0 to getE3: port 0-3 selects byte 24 + port.
	 */
	public boolean getE(int floor, int port, int pos) {
		checkData();
		return DataUtil.getBooleanFrom(getChildData(false, floor)[port + 24], pos);
	}

	public int getE(int floor, int port) {
		checkData();
		return DataUtil.getInt(new byte[]{getChildData(false, floor)[port + 24]});
	}

	public int getE3(int floor) {
		checkData();
		return DataUtil.getInt(new byte[]{getChildData(false, floor)[27]});
	}

	public int getInstantTemperature(int floor) {
		checkData();
		return DataUtil.getInt(new byte[]{getChildData(false, floor)[28]});
	}

	public boolean getControlCommandFromLogic(int floor, int pos) {
		checkData();
		return DataUtil.getBooleanFrom(getChildData(false, floor)[29], pos);
	}

	public boolean getReplyCommandFromDriver(int floor, int pos) {
		checkData();
		return DataUtil.getBooleanFrom(getChildData(false, floor)[30], pos);
	}

	/**
	 * Only bits 0-2 of the last record byte, 31, are accepted.
	 */
	public boolean getCommunicationCommandFromLogic(int floor, int pos) {
		checkData();
		byte[] aa = getChildData(false, floor);
		if (pos < 0 || pos > 2) {
			throw new RuntimeException("logic site give drive site's communication command must by 0~2");
		}
		return DataUtil.getBooleanFrom(aa[31], pos);
	}
}
