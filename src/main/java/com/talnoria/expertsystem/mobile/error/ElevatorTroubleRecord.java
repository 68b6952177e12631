/*
 * Decodes one 24-byte elevator fault record into fields at fixed offsets, all in the constructor:
 * code, floor and direction packed into byte 1, a BCD timestamp, speed, two sub-codes and three
 * 4-byte state groups. The static getTroubleTime is also used by DriverTroubleRecord, so both
 * record kinds read their timestamp from bytes 2 to 7.
 */
package com.talnoria.expertsystem.mobile.error;

import android.app.Activity;
import android.content.Context;

import com.talnoria.expertsystem.mobile.common.MathExtend;
import com.talnoria.expertsystem.mobile.common.util.DataUtil;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.Arrays;

public class ElevatorTroubleRecord implements TroubleRecord {

	private String mTroubleCode;
	private int mTroubleCodeChild0;
	private int mTroubleCodeChild1;
	private String mTroubleTime;
	
	private String mFloor;
	private int mDirection;
	
	private String mSpeed;
	
	private byte[] mTroubleStateOne;
	private byte[] mTroubleStateTwo;
	private byte[] mTroubleStateThree;
	
	private String mRawDataStr;
	
	/**
	 * The state groups are copied into new arrays, so they keep their values after the caller
	 * reuses the 24-byte buffer for the next record.
	 */
	public ElevatorTroubleRecord(byte[] troubleRecordData,Activity activity) {
		this.mTroubleCodeChild0 = troubleRecordData[10] & 0xFF;
		this.mTroubleCodeChild1 = troubleRecordData[11] & 0xFF;
		this.mTroubleCode =  getTroubleCode(troubleRecordData);
		
		this.mTroubleTime = getTroubleTime(troubleRecordData, activity);
		
		this.mFloor = getFloor(troubleRecordData);
		
		this.mDirection = getDirection(troubleRecordData);
		
		this.mSpeed = getSpeed(troubleRecordData);
		
		this.mTroubleStateOne = getTroubleStateOne(troubleRecordData);
		
		this.mTroubleStateTwo = getTroubleStateTwo(troubleRecordData);
		
		this.mTroubleStateThree = getTroubleStateThree(troubleRecordData);
		
		this.mRawDataStr = DataUtil.convertBytes2HEXString(troubleRecordData);
	}
	
	private String getTroubleCode(byte[] troubleRecordData) {
		return String.valueOf(troubleRecordData[0]&0xFF);
	}
	
	/**
	 * Each byte is BCD, so 0x09 decodes to 9 and is padded to "09". A zero year byte prints "0000"
	 * instead of a two-digit year prefixed with 20. A null context yields null instead of a
	 * string.
	 */
	public static String getTroubleTime(byte[] troubleRecordData,Context context) {
		String result = null;
		if(context!=null){
			StringBuffer sb = new StringBuffer();
			DecimalFormat df = new DecimalFormat("00");
			if(DataUtil.bcd2dec(troubleRecordData[2]) == 0){
				sb.append("0000");
			}else{
				sb.append(String.format("20%s", df.format(DataUtil.bcd2dec(troubleRecordData[2]))));
			}
			sb.append("-")
			  .append(df.format(DataUtil.bcd2dec(troubleRecordData[3])))
			  .append("-")
			  .append(df.format(DataUtil.bcd2dec(troubleRecordData[4])))
			  .append(" ")
			  .append(df.format(DataUtil.bcd2dec(troubleRecordData[5])))
			  .append(":")
			  .append(df.format(DataUtil.bcd2dec(troubleRecordData[6])))
			  .append(":")
			  .append(df.format(DataUtil.bcd2dec(troubleRecordData[7])));
			result = sb.toString();
		}
		return result;
	}

	private String getFloor(byte[] troubleRecordData) {
		// Masks off the two direction bits so the floor is 0 to 63. Byte 0x45 gives floor 5 and,
		// through bit 6, direction 2.
		return String.valueOf((byte)(troubleRecordData[1]&0x3F));
	}
	
	// bit 6 set gives 2, bit 7 set gives 0, neither gives 1
	private int getDirection(byte[] troubleRecordData) {
		byte directBit = troubleRecordData[1];
		// Bit 6 is tested first, so if both bits are set the result is 2.
		if(DataUtil.getBooleanFrom(directBit, 6)){
			return 2;
		}else if(DataUtil.getBooleanFrom(directBit, 7)){
			return 0;
		}else{
			return 1;
		}
	}

	private String getSpeed(byte[] troubleRecordData) {
		byte[] speedData = new byte[2];
		System.arraycopy(troubleRecordData, 8, speedData, 0, 2);
		// The two-byte value is divided by 100 and rounded half up to two places, so a raw 150
		// represents 1.5.
		return String.valueOf(MathExtend.round(DataUtil.getInt(speedData,true)/100.0f, 2, BigDecimal.ROUND_HALF_UP));
	}

	/**
	 * Covers bytes 12 to 15. The other two groups follow at 16 and 20, ending at byte 23, the
	 * record's last.
	 */
	private byte[] getTroubleStateOne(byte[] troubleRecordData) {
		byte[] parameters = new byte[4];
		System.arraycopy(troubleRecordData, 12, parameters, 0, 4);
		return parameters;
	}

	private byte[] getTroubleStateTwo(byte[] troubleRecordData) {
		byte[] parameters = new byte[4];
		System.arraycopy(troubleRecordData, 16, parameters, 0, 4);
		return parameters;
	}

	private byte[] getTroubleStateThree(byte[] troubleRecordData) {
		byte[] parameters = new byte[4];
		System.arraycopy(troubleRecordData, 20, parameters, 0, 4);
		return parameters;
	}

	public String getTroubleCode() {
		return mTroubleCode;
	}

	public String getTroubleTime() {
		return mTroubleTime;
	}
	
	public String getFloor() {
		return mFloor;
	}

	public int getDirection() {
		return mDirection;
	}

	public String getSpeed() {
		return mSpeed;
	}

	public byte[] getTroubleStateOne() {
		return mTroubleStateOne;
	}

	public byte[] getTroubleStateTwo() {
		return mTroubleStateTwo;
	}

	public byte[] getTroubleStateThree() {
		return mTroubleStateThree;
	}

	public int getC0(){
		return this.mTroubleCodeChild0;
	}
	
	/**
	 * Overwrites the sub-code read from byte 10; mTroubleCode and the hex dump are left unchanged.
	 */
	public void setC0(int c0){
		this.mTroubleCodeChild0 = c0;
	}
	
	public int getC1(){
		return this.mTroubleCodeChild1;
	}
	
	public void setC1(int c1){
		this.mTroubleCodeChild1 = c1;
	}
	
	public String getRawDataStr() {
		return mRawDataStr;
	}

	/**
	 * Replaces only the hex dump; no other field is re-parsed.
	 */
	public void setRawData(String mRawDataStr) {
		this.mRawDataStr = mRawDataStr;
	}

	@Override
	public String toString() {
		return "ElevatorTroubleRecord [mTroubleCode=" + mTroubleCode 
			   +", mTroubleCodeChild0="+ mTroubleCodeChild0 
			   +", mTroubleCodeChild1="+ mTroubleCodeChild1 
			   + ", mTroubleTime=" + mTroubleTime +", mFloor=" + mFloor
			   + ", mDirection=" + mDirection + ", mSpeed=" + mSpeed + 
			   ", mTroubleStateOne=" + Arrays.toString(mTroubleStateOne) + 
			   ", mTroubleStateTwo=" + Arrays.toString(mTroubleStateTwo)
			   + ", mTroubleStateThree=" + Arrays.toString(mTroubleStateThree) + 
			   ", mRawData=" + mRawDataStr + "]";
	}

}
