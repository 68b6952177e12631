/*
 * Parses one 24-byte elevator fault record at construction. Byte 0 is the code, byte 1 the floor,
 * bytes 2 to 7 the BCD time, bytes 8 and 9 the speed and byte 14 the direction bits. Three 4-byte
 * state groups start at 12, 16 and 20. Each state group is copied into a new array, so the
 * caller's buffer can be reused afterwards. The static getTroubleTime is also used by
 * ErrorRecordDriver, so both record types share its time format.
 */
package com.talnoria.expertsystem.mobile.activities.parameter.ibl6.erroranalysis;

import android.app.Activity;
import android.content.Context;

import com.talnoria.expertsystem.mobile.common.MathExtend;
import com.talnoria.expertsystem.mobile.common.util.DataUtil;

import java.text.DecimalFormat;

/**
 * 故障记录的电梯部分
 */
public class ErrorRecordLogic implements ErrorRecord {

    private String mTroubleTime; // 发生时间
    private String mTroubleCode;// 故障代码
    private String mFloor; // 楼层
    private int mDirection; // 方向
    private String mSpeed; // 速度
    private byte[] mTroubleStateOne;// 状态1
    private byte[] mTroubleStateTwo;// 状态2
    private byte[] mTroubleStateThree;// 状态3

    public ErrorRecordLogic(byte[] errorData, Activity activity) {
        mTroubleCode = getTroubleCode(errorData);
        mTroubleTime = getTroubleTime(errorData, activity);
        mFloor = getFloor(errorData);
        mDirection = getDirection(errorData);
        mSpeed = getSpeed(errorData);
        mTroubleStateOne = getTroubleStateOne(errorData);
        mTroubleStateTwo = getTroubleStateTwo(errorData);
        mTroubleStateThree = getTroubleStateThree(errorData);
    }

    /**
     * 获取故障代码
     *
     * @param data 数据源
     * @return 故障代码
     */
    private String getTroubleCode(byte[] data) {
        return Integer.toString(data[0] & 0xff);
    }

    /**
     * 获取故障时间
     *
     * @param data     数据源
     * @param activity 活动程序
     * @return 故障时间
     */
    public static String getTroubleTime(byte[] data, Context activity) {
        // A null context yields a null time. Otherwise the result has the form yyyy-MM-dd
        // HH:mm:ss, with each field decoded from BCD and padded to two digits by the "00" pattern.
        if (activity != null) {
            StringBuffer mTroubleTime = new StringBuffer();
            DecimalFormat df = new DecimalFormat("00");

            // A year byte that decodes to 0 gives the literal "0000". Any other value gets the
            // prefix 20 in front of its two padded digits.
            if (DataUtil.bcd2dec(data[2]) == 0) {
                mTroubleTime.append("0000");
            } else {
                mTroubleTime.append(String.format("20%s", df.format(DataUtil.bcd2dec(data[2]))));
            }

            mTroubleTime.append("-").append(df.format(DataUtil.bcd2dec(data[3]))).append("-")
                    .append(df.format(DataUtil.bcd2dec(data[4]))).append(" ")
                    .append(df.format(DataUtil.bcd2dec(data[5]))).append(":").append(df.format(DataUtil.bcd2dec(data[6])))
                    .append(":").append(df.format(DataUtil.bcd2dec(data[7])));
            return mTroubleTime.toString();
        } else {
            return null;
        }
    }

    /**
     * @param errorData 错误信息
     * @return 楼层
     */
    private String getFloor(byte[] errorData) {
        // Only the low 6 bits count, so floors range from 0 to 63; byte 0xC5 gives 5. The byte
        // cast keeps that value unchanged.
        int intFloor = errorData[1] & 0x3f;
        return Integer.toString((byte) intFloor);
    }

    private int getDirection(byte[] errorData) {
        // Bit 3 yields 1 and is checked first, so it wins when bits 3 and 4 are both set. Bit 4
        // alone yields 2, and neither bit yields 0.
        byte stateTwo = errorData[14];
        // 下平层感应
        if (DataUtil.getBooleanFrom(stateTwo, 3)) {
            return 1;
        }
        // 上平层感应
        if (DataUtil.getBooleanFrom(stateTwo, 4)) {
            return 2;
        }
        return 0;
    }

    /**
     * 获取轿厢速度
     *
     * @param errorData 记录错误数据
     * @return 轿厢速度
     */
    private String getSpeed(byte[] errorData) {
        byte[] Speed = new byte[2];
        System.arraycopy(errorData, 8, Speed, 0, 2);
        // Division by 100.0 keeps the last two digits as decimals, so raw 1234 gives 12.34.
        double speeds = DataUtil.getInt(Speed, true) / 100.0;
        // MathExtend.round trims the quotient to two decimal places before it becomes text.
        return String.valueOf(MathExtend.round(speeds, 2, 4));
    }

    /**
     * 得到故障状态1
     *
     * @param errorData 错误数据
     * @return 得到故障状态1
     */
    private byte[] getTroubleStateOne(byte[] errorData) {
        // The result is a fresh copy, so it shares no storage with errorData. States 2 and 3 are
        // copied the same way.
        byte[] result = new byte[4];
        System.arraycopy(errorData, 12, result, 0, 4);
        return result;

    }

    /**
     * 获取故障状态2
     *
     * @param errorData 错误数据
     * @return 故障状态2
     */
    private byte[] getTroubleStateTwo(byte[] errorData) {
        byte[] result = new byte[4];
        System.arraycopy(errorData, 16, result, 0, 4);
        return result;
    }

    /**
     * 获取故障状态3
     *
     * @param errorData 错误数据
     * @return 故障状态3
     */
    private byte[] getTroubleStateThree(byte[] errorData) {
        byte[] result = new byte[4];
        System.arraycopy(errorData, 20, result, 0, 4);
        return result;
    }

    @Override
    public String getTroubleCode() {
        return mTroubleCode;
    }

    @Override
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
}
