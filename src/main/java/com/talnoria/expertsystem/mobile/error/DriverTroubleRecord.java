/*
 * Decodes one 24-byte driver fault record into display strings and flag bytes, all parsed once in
 * the constructor from fixed offsets. The timestamp is formatted by the shared static helper in
 * ElevatorTroubleRecord. The code's description is looked up from a localized asset table each
 * time getTroubleCode is called, using the kept Activity to reach assets and preferences.
 */
package com.talnoria.expertsystem.mobile.error;

import android.app.Activity;
import android.content.res.AssetManager;

import com.talnoria.expertsystem.mobile.common.CSVFile;
import com.talnoria.expertsystem.mobile.common.Definition;
import com.talnoria.expertsystem.mobile.common.util.DataUtil;
import com.talnoria.expertsystem.mobile.common.util.PrefUtil;

public class DriverTroubleRecord implements TroubleRecord {
	
	private CSVFile mCsvFile;
	private String mTroubleCode;
	private String mTroubleTime;
	
	private byte mTroubleStateOne;
	private byte mTroubleStateTwo;
	private byte mTroubleStateThree;
	private byte mTroubleStateFour;

	private String mGivenSpeed;
	private String mGeedbackSpeed;
	private String mBusVoltage;
	private String mElectricCurrent;
	
	private Activity mActivity;
	
	private String mRawDataStr;
	
	/**
	 * Reads offsets 0 to 21, so a shorter array throws ArrayIndexOutOfBoundsException. The hex
	 * dump covers the whole array as passed, so it captures the buffer's contents at construction
	 * time.
	 */
	public DriverTroubleRecord(byte[] troubleRecordData,Activity activity) {
		// The & 0xFF keeps the code unsigned, so byte 0x82 gives "130" instead of -126.
		this.mTroubleCode = String.valueOf(troubleRecordData[0]&0xFF);
		
		this.mTroubleStateOne = troubleRecordData[8];
		this.mTroubleStateTwo = troubleRecordData[9];
		this.mTroubleStateThree = troubleRecordData[10];
		this.mTroubleStateFour = troubleRecordData[11];
		
		this.mGivenSpeed = getGivenSpeed(troubleRecordData);
		

		this.mGeedbackSpeed = getFeedbackSpeed(troubleRecordData);
		
		this.mBusVoltage = getBusVoltage(troubleRecordData);
		
		this.mElectricCurrent = getElectricCurrent(troubleRecordData);
		
		// Must be assigned before the time is built below, because getTroubleTime returns null
		// when given a null context.
		this.mActivity = activity;
		
		this.mTroubleTime = ElevatorTroubleRecord.getTroubleTime(troubleRecordData, this.mActivity);
		
		this.mRawDataStr = DataUtil.convertBytes2HEXString(troubleRecordData);
	}

	private String getGivenSpeed(byte[] troubleRecordData) {
		byte[] data = new byte[2];
		System.arraycopy(troubleRecordData, 12, data, 0, 2);
		return String.valueOf(DataUtil.negativeTrans(DataUtil.getInt(data)));
	}

	private String getFeedbackSpeed(byte[] troubleRecordData) {
		byte[] data = new byte[2];
		System.arraycopy(troubleRecordData, 14, data, 0, 2);
		return String.valueOf(DataUtil.negativeTrans(DataUtil.getInt(data)));
	}

	private String getBusVoltage(byte[] troubleRecordData) {
		byte[] data = new byte[2];
		System.arraycopy(troubleRecordData, 16, data, 0, 2);
		return Integer.toString(DataUtil.getInt(data));
	}

	private String getElectricCurrent(byte[] troubleRecordData) {
		byte[] data = new byte[4];
		System.arraycopy(troubleRecordData, 18, data, 0, 4);
		// The four bytes are scaled by 1000, so a raw value of 12500 gives "12.5".
		return Double.toString(DataUtil.getInt(data)/1000d);
	}


	@Override
	public String getTroubleCode() {
		// Builds a fresh CSVFile on every call and stores it in mCsvFile. Until this method has
		// run once, toString shows that field as null.
		AssetManager assetManager = this.mActivity.getAssets();
		String language = Definition.LANGUAGE_TAG;
		String fileName = new StringBuilder().append("_DF_").append(language).append(".txt").toString();
		String pattern = PrefUtil.getInstance(this.mActivity).get("pattern");
		this.mCsvFile = new CSVFile("driver_fault",assetManager, fileName, pattern);
		// Codes are offset by 127, and a result of 0 is mapped to DF22: code 130 gives key
		// "(DF3)", and code 127 gives "(DF22)".
		String key = String.valueOf(Integer.parseInt(this.mTroubleCode.trim()) - 127);
		key = "(DF" + (key.equals("0")?22:key) + ")";
		// Matches the key against column 2. When no row matches, the numeric code itself is
		// returned; otherwise column 3 holds the text shown.
		String[] rowValues = this.mCsvFile.getTroubleRecord(key, 2);
		if(rowValues == null){
			return this.mTroubleCode;
		}else{
			return rowValues[3];
		}
		
	}

	@Override
	public String getTroubleTime() {
		return mTroubleTime;
	}

	public byte getTroubleStateOne() {
		return mTroubleStateOne;
	}

	public byte getTroubleStateTwo() {
		return mTroubleStateTwo;
	}

	public byte getTroubleStateThree() {
		return mTroubleStateThree;
	}

	public byte getTroubleStateFour() {
		return mTroubleStateFour;
	}

	public String getGivenSpeed() {
		return mGivenSpeed;
	}

	public String getFeedbackSpeed() {
		return mGeedbackSpeed;
	}

	public String getBusVoltage() {
		return mBusVoltage;
	}

	public String getElectricCurrent() {
		return mElectricCurrent;
	}
	
	public String getRawDataStr(){
		return this.mRawDataStr;
	}

	/**
	 * Replaces only the hex dump taken in the constructor; the parsed fields are not re-derived
	 * from it.
	 */
	public void setRawDataStr(String rawData){
		this.mRawDataStr = rawData;
	}

	@Override
	public String toString() {
		return "DriverTroubleRecord [mTroubleCode=" + mTroubleCode + 
			   ", mTroubleTime="+ mTroubleTime +
			   ", mTroubleStateOne=" + mTroubleStateOne + 
			   ", mTroubleStateTwo=" + mTroubleStateTwo + 
			   ", mTroubleStateThree=" + mTroubleStateThree +
			   ", mTroubleStateFour=" + mTroubleStateFour +
			   ", mGivenSpeed=" + mGivenSpeed + 
			   ", mGeedbackSpeed=" + mGeedbackSpeed +
			   ", mBusVoltage=" + mBusVoltage + 
			   ", mElectricCurrent=" + mElectricCurrent +
			   ", mActivity=" + mActivity + 
			   ", mCsvFile=" + mCsvFile +
			   ", mRawDataStr="+ mRawDataStr +"]";
	}

}
