package com.talnoria.expertsystem.mobile.communication.bluetooth;

/**
 * A Car class for receiving bluetooth message.
 * this message is received info for callback.
 * so call it InfoCar .
 * <p>
 * InfoCar also is a entity class.
 * maintain the elements of a declared structure.
 */

public class InfoCar extends CommunicationDataCar {
    /**
     * The header of a CommunicationData.defined by protocol.
     * these constant never be changed.
     */
    public static final byte HEADER_ONE_BYTE_CODE = (byte) 0xAA;
    public static final byte HEADER_TWO_BYTE_CODE = 0x5A;

    private boolean valid;

    /**
     * On short or null input the object is kept usable but invalid. mDataMeaning stays 0 and
     * converts to READ_PARAMETERS, so check isValid() first.
     */
    public InfoCar(byte[] bytes) {
        if (bytes == null || bytes.length < MIN_COMMUNICATION_DATA_LENGTH) {
            this.mHeader = new byte[2];
            this.mData = new byte[0];
            this.valid = false;
            return;
        }
        this.mHeader = new byte[]{bytes[0], bytes[1]};
        this.mDataMeaning = bytes[2];
        this.mDataLength = bytes[3];
        // Data is everything between the length byte and the trailing sum. A 7-byte frame yields 2
        // data bytes.
        this.mData = extracts(bytes);
        this.mCumulativeSum = bytes[bytes.length - 1];
        // Masking reads the length unsigned: byte 0x80 is 128, not -128. The header bytes are not
        // part of this check.
        this.valid = (mDataLength & 0xFF) == mData.length && checkSum(bytes);
    }

    private byte[] extracts(byte[] bytes) {
        byte[] data = new byte[bytes.length - MIN_COMMUNICATION_DATA_LENGTH];
        System.arraycopy(bytes, 4, data, 0, data.length);
        return data;
    }

    private boolean checkSum(byte[] bytes) {
        return mCumulativeSum == cumulate();
    }

    /**
     * whether the received cumulative sum matches the computed one.
     *
     * @return true or not true.
     */
    public boolean isValid() {
        // Also false when the declared length disagrees with the actual data size.
        return valid;
    }

    @Override
    public DataMeaning getDataMeaning() {
        return convert2DataMeaning(mDataMeaning);
    }

    public byte[] getData() {
        return mData;
    }
}
