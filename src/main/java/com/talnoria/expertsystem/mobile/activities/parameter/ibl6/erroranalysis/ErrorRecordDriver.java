/*
 * Parses one driver fault record into display strings and raw state bytes at construction. Byte 0
 * is the code, bytes 2 to 7 are the time decoded by ErrorRecordLogic.getTroubleTime, bytes 8 to 11
 * are four state bytes, and bytes 12 to 21 hold the speeds, bus voltage and current. All values
 * are copied out of the array, so the caller may reuse it afterwards. getTroubleCode is the one
 * method that still needs the activity, to look the code up in the error table.
 */
package com.talnoria.expertsystem.mobile.activities.parameter.ibl6.erroranalysis;

import android.app.Activity;
import android.content.res.AssetManager;

import com.talnoria.expertsystem.mobile.R;
import com.talnoria.expertsystem.mobile.common.CSVFile;
import com.talnoria.expertsystem.mobile.common.Definition;
import com.talnoria.expertsystem.mobile.common.util.DataUtil;
import com.talnoria.expertsystem.mobile.common.util.PrefUtil;

/**
 * 故障记录驱动部分
 */
public class ErrorRecordDriver implements ErrorRecord {

    private Activity mActivity;

    private String mTroubleTime;
    private String mTroubleCode;
    private byte mTroubleStateOne;
    private byte mTroubleStateTwo;
    private byte mTroubleStateThree;
    private byte mTroubleStateFour;
    private String mGivenSpeed;
    private String mGeedbackSpeed;
    private String mBusVoltage;
    private String mElectricCurrent;

    private CSVFile mCsvFile;

    /**
     * errorData needs at least 22 bytes. The time is null when activity is null.
     */
    public ErrorRecordDriver(byte[] errorData, Activity activity) {
        // Masking with 0xff makes the code unsigned, so byte 0xC8 becomes "200" rather than "-56".
        mTroubleCode = Integer.toString(errorData[0] & 0xff);
        mTroubleStateOne = errorData[8];
        mTroubleStateTwo = errorData[9];
        mTroubleStateThree = errorData[10];
        mTroubleStateFour = errorData[11];
        mGivenSpeed = getGivenSpeed(errorData);
        mGeedbackSpeed = getFeedbackSpeed(errorData);
        mBusVoltage = getBusVoltage(errorData);
        mElectricCurrent = getElectricCurrent(errorData);

        mActivity = activity;
        mTroubleTime = ErrorRecordLogic.getTroubleTime(errorData, activity);
    }

    /**
     * 设定速度
     *
     * @param errorData 错误信息
     */
    private String getGivenSpeed(byte[] errorData) {
        byte[] GivenSpeed = new byte[2];
        // Bytes 12 and 13 hold the given speed. The combined value goes through
        // DataUtil.negativeTrans before it is printed.
        System.arraycopy(errorData, 12, GivenSpeed, 0, 2);
        int Speed = DataUtil.getInt(GivenSpeed);
        return String.valueOf(DataUtil.negativeTrans(Speed));
    }

    /**
     * 反馈速度
     *
     * @param errorData 错误信息
     * @return 反馈速度
     */
    private String getFeedbackSpeed(byte[] errorData) {
        byte[] FeedbackSpeed = new byte[2];
        // Same two-byte handling as the given speed, here at bytes 14 and 15.
        System.arraycopy(errorData, 14, FeedbackSpeed, 0, 2);
        int FeedbackSpeeds = DataUtil.getInt(FeedbackSpeed);
        return String.valueOf(DataUtil.negativeTrans(FeedbackSpeeds));
    }

    /**
     * 母线电压
     *
     * @param errorData 错误信息
     * @return 母线电压
     */
    private String getBusVoltage(byte[] errorData) {
        byte[] BusVoltage = new byte[2];
        System.arraycopy(errorData, 16, BusVoltage, 0, 2);
        int BusVoltages = DataUtil.getInt(BusVoltage);
        // The bus voltage is printed as the plain integer from bytes 16 and 17, without
        // negativeTrans.
        return Integer.toString(BusVoltages);
    }

    /**
     * 电流
     *
     * @param errorData 错误信息
     * @return 电流
     */
    private String getElectricCurrent(byte[] errorData) {
        byte[] ElectricCurrent = new byte[4];
        System.arraycopy(errorData, 18, ElectricCurrent, 0, 4);
        int currents = DataUtil.getInt(ElectricCurrent);
        // Four bytes starting at 18. Dividing by 1000 as a double gives three decimals, so raw
        // 12345 shows as "12.345".
        return Double.toString((double) currents / 1000);
    }

    @Override
    public String getTroubleCode() {
        // Returns column 0 of the found record or the default text; mTroubleCode keeps the raw
        // number, so every call looks it up the same way. The CSV is rebuilt on every call.
        AssetManager am = mActivity.getAssets();
        String versionTag = "_ER_" + Definition.LANGUAGE_TAG + ".txt";// 故障CSV文件
        String pattern = PrefUtil.getInstance(mActivity).get("pattern");
        mCsvFile = new CSVFile("error", am, versionTag, pattern);
        String[] record = mCsvFile.getTroubleRecord(mTroubleCode, 2);
        if (record == null) {
            return mActivity.getResources().getString(R.string.ts_txt_default_trouble_code);
        } else {
            return record[0];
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

}
