package com.talnoria.expertsystem.mobile.communication.bluetooth;

import com.talnoria.expertsystem.mobile.common.Logger;

/**
 * A Car class for communication data.
 * this class help performing some operations.
 * such as convert values.
 * <p>
 * CommunicationDataCar is concealed defined by the elevator communicate protocol.
 * for details see communicate protocol.
 */

public class CommunicationDataCar {

    /**
     * Framing overhead of 2 header bytes, meaning, length and sum, which is also the size of a
     * frame with empty data.
     */
    public static final int MIN_COMMUNICATION_DATA_LENGTH = 5;
    public static final int MAX_COMMUNICATION_DATA_LENGTH = 16;
    private static final String TAG = "CommunicationDataCar";
    /**
     * <br>
     * CommunicationDataCar class operates the data the Meanings are as follows:
     * <ul>
     *     <li>{@link #READ_PARAMETERS}</li>
     *     <li>{@link #WRITE_PARAMETERS}</li>
     *     <li>{@link #WRITE_MOTHERBOARD_CLOCK}</li>
     *     <li>{@link #WRITE_INNER_COMMAND}</li>
     *     <li>{@link #READ_CURVE_PARAMETERS}</li>
     *     <li>{@link #OPERATION_COMMAND_CODE}</li>
     *     <li>{@link #CHECK_PARAMETERS_VERSION}</li>
     *     <li>{@link #READ_BROADCAST_DATA}</li>
     *     <li>{@link #SYSTEM_SELF_DIAGNOSIS}</li>
     * </ul>
     * <br>
     * description:<br>
     * {@link #READ_PARAMETERS} equals Read Parameters Command.<br>
     * {@link #WRITE_PARAMETERS} equals Write Parameters Command.<br>
     * {@link #WRITE_MOTHERBOARD_CLOCK} equals Write Motherboard Clock Command.<br>
     * {@link #WRITE_INNER_COMMAND} equals Write Inner Command Command.<br>
     * {@link #READ_CURVE_PARAMETERS} equals Read Curve Parameters Command.<br>
     * {@link #OPERATION_COMMAND_CODE} equals Operation Command Code Command.<br>
     * {@link #CHECK_PARAMETERS_VERSION} equals Check Parameters Version Command.<br>
     * {@link #READ_BROADCAST_DATA} equals Read Broadcast Data Command.<br>
     * {@link #SYSTEM_SELF_DIAGNOSIS} equals System Self Diagnosis Command.
     * <br>
     */
    private static final byte READ_PARAMETERS_BYTE_CODE = 0x00;
    private static final byte WRITE_PARAMETERS_BYTE_CODE = 0x01;
    private static final byte WRITE_MOTHERBOARD_CLOCK_BYTE_CODE = 0x02;
    private static final byte WRITE_INNER_COMMAND_BYTE_CODE = 0x03;
    private static final byte READ_CURVE_PARAMETERS_BYTE_CODE = 0x04;
    private static final byte OPERATION_COMMAND_CODE_BYTE_CODE = 0x05;
    private static final byte CHECK_PARAMETERS_VERSION_BYTE_CODE = 0x06;
    /**
     * Codes do not follow enum order: broadcast is 0x08 and self-diagnosis is 0x07. Keep the
     * explicit switches rather than using ordinal().
     */
    private static final byte READ_BROADCAST_DAT_BYTE_CODE = 0x08;
    private static final byte SYSTEM_SELF_DIAGNOSIS_BYTE_CODE = 0x07;

    protected int callingTest = 0x00;

    protected byte[] mHeader;
    protected byte[] mData;
    protected byte mCumulativeSum;

    protected byte mDataMeaning;
    protected byte mDataLength;

    /**
     * mHeader and mData must be non-null. The sum is the low 8 bits of all bytes, so signed
     * addition gives the same result as unsigned.
     */
    protected byte cumulate() {
        int cumulativeSum = 0;
        cumulativeSum += mHeader[0];
        cumulativeSum += mHeader[1];
        cumulativeSum += mDataMeaning;
        cumulativeSum += mDataLength;
        for (byte datum : mData) {
            cumulativeSum += datum;
        }
        // Example: AA 55 05 02 00 01 adds to 263, and 263 mod 256 gives 0x07.
        return (byte) cumulativeSum;
    }

    /**
     * convert a DataMeaning value to a Byte Code value.
     * by follow this switch sentence:
     * <code> <pre>
     *          switch (dataMeaning) {
     *            case READ_PARAMETERS :
     *                byteCode = READ_PARAMETERS_BYTE_CODE;
     *                break;
     *           }
     *</pre>
     * </code>
     * <br>
     *
     * @param dataMeaning DataMeaning object.
     * @return byte type value
     */
    public static byte convert2ByteCode(DataMeaning dataMeaning) {
        byte byteCode = 0;
        // A null dataMeaning throws NullPointerException here.
        switch (dataMeaning) {
            case READ_PARAMETERS:
                byteCode = READ_PARAMETERS_BYTE_CODE;
                break;
            case WRITE_PARAMETERS:
                byteCode = WRITE_PARAMETERS_BYTE_CODE;
                break;
            case WRITE_MOTHERBOARD_CLOCK:
                byteCode = WRITE_MOTHERBOARD_CLOCK_BYTE_CODE;
                break;
            case WRITE_INNER_COMMAND:
                byteCode = WRITE_INNER_COMMAND_BYTE_CODE;
                break;
            case READ_CURVE_PARAMETERS:
                byteCode = READ_CURVE_PARAMETERS_BYTE_CODE;
                break;
            case OPERATION_COMMAND_CODE:
                byteCode = OPERATION_COMMAND_CODE_BYTE_CODE;
                break;
            case CHECK_PARAMETERS_VERSION:
                byteCode = CHECK_PARAMETERS_VERSION_BYTE_CODE;
                break;
            case READ_BROADCAST_DATA:
                byteCode = READ_BROADCAST_DAT_BYTE_CODE;
                break;
            case SYSTEM_SELF_DIAGNOSIS:
                byteCode = SYSTEM_SELF_DIAGNOSIS_BYTE_CODE;
                break;
            default:
                // UPDATE_PARAMETERS_VERSION and WCR end up here, and 0 is also the READ_PARAMETERS
                // code.
                byteCode = 0;
                Logger.d(TAG, "this communication data type's meaning is not exist.");
                break;
        }

        return byteCode;
    }

    /**
     * convert from a  byte code to a DataMeaning object.
     * <p>
     * by follow this switch sentence:
     * <code> <pre>
     *          switch (mDataMeaning) {
     *            case READ_PARAMETERS_BYTE_CODE:
     *                dataMeaning = DataMeaning.READ_PARAMETERS;
     *                break;
     *            case WRITE_PARAMETERS_BYTE_CODE:
     *                dataMeaning = DataMeaning.WRITE_PARAMETERS;
     *                break;
     *           }
     *</pre>
     * </code>
     *
     * @param dataMeaning byte type.
     * @return DateMeaning type.
     */
    public static DataMeaning convert2DataMeaning(byte dataMeaning) {
        DataMeaning meaning;
        switch (dataMeaning) {
            case READ_PARAMETERS_BYTE_CODE:
                meaning = DataMeaning.READ_PARAMETERS;
                break;
            case WRITE_PARAMETERS_BYTE_CODE:
                meaning = DataMeaning.WRITE_PARAMETERS;
                break;
            case WRITE_MOTHERBOARD_CLOCK_BYTE_CODE:
                meaning = DataMeaning.WRITE_MOTHERBOARD_CLOCK;
                break;
            case WRITE_INNER_COMMAND_BYTE_CODE:
                meaning = DataMeaning.WRITE_INNER_COMMAND;
                break;
            case READ_CURVE_PARAMETERS_BYTE_CODE:
                meaning = DataMeaning.READ_CURVE_PARAMETERS;
                break;
            case OPERATION_COMMAND_CODE_BYTE_CODE:
                meaning = DataMeaning.OPERATION_COMMAND_CODE;
                break;
            case CHECK_PARAMETERS_VERSION_BYTE_CODE:
                meaning = DataMeaning.CHECK_PARAMETERS_VERSION;
                break;
            case READ_BROADCAST_DAT_BYTE_CODE:
                meaning = DataMeaning.READ_BROADCAST_DATA;
                break;
            case SYSTEM_SELF_DIAGNOSIS_BYTE_CODE:
                meaning = DataMeaning.SYSTEM_SELF_DIAGNOSIS;
                break;
            default:
                // Unknown bytes give null, so callers of this method and of getDataMeaning() must
                // handle null.
                meaning = null;
                Logger.d(TAG, "this communication data type's meaning is not exist.");
                break;
        }
        return meaning;
    }

    /**
     * return the data meaning.
     * <br>
     *
     * @return DataMeaning type DataMeaning.
     */
    public DataMeaning getDataMeaning() {
        return convert2DataMeaning(mDataMeaning);
    }

    public enum DataMeaning {
        READ_PARAMETERS,
        WRITE_PARAMETERS,
        WRITE_MOTHERBOARD_CLOCK,
        WRITE_INNER_COMMAND,
        READ_CURVE_PARAMETERS,
        OPERATION_COMMAND_CODE,
        CHECK_PARAMETERS_VERSION,
        /**
         * This constant, like WCR, has no byte code in either conversion.
         */
        UPDATE_PARAMETERS_VERSION,
        READ_BROADCAST_DATA, SYSTEM_SELF_DIAGNOSIS, WCR
        //operation parameters for bluetooth device.
    }
}
