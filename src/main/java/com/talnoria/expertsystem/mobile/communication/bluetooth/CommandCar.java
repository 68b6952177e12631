package com.talnoria.expertsystem.mobile.communication.bluetooth;

/**
 * A Car class for sending bluetooth message.
 * this message is as a command for sending .
 * so call it CommandCar .
 * <p>
 * Use it directly,or use the subclass of it as it's name means.
 */

public abstract class CommandCar extends CommunicationDataCar {

    /**
     * callback() return values. Every command shown returns RESULT_NO_CALLBACK.
     */
    public static final int RESULT_NO_CALLBACK = 0;
    public static final int RESULT_CALLBACK_CONTINUE = 1;
    /**
     * The header of a CommunicationData.defined by protocol.
     */
    private static final byte HEADER_ONE_BYTE_CODE = (byte) 0xAA;
    /**
     * The second header byte separates commands (0x55) from received InfoCar frames (0x5A).
     */
    private static final byte HEADER_TWO_BYTE_CODE = 0x55;
    private boolean mIsSend;
    private boolean mFinish;

    public boolean isSend() { return mIsSend;}

    public void setSend(boolean send){mIsSend = send;}

    public boolean isFinish() {
        return mFinish;
    }

    public void setmFinish(boolean mFinish) {
        this.mFinish = mFinish;
    }

    /**
     * All fields must be set before cumulate(), which reads them. Only data lengths up to 255 fit
     * exactly in the one-byte length field.
     */
    public CommandCar(DataMeaning dataMeaning, byte[] data) {
        mHeader = new byte[]{HEADER_ONE_BYTE_CODE, HEADER_TWO_BYTE_CODE};
        mDataMeaning = convert2ByteCode(dataMeaning);
        mDataLength = (byte) data.length;
        mData = data;
        mCumulativeSum = cumulate();
    }

    /**
     * return the bytes of this command car.
     *
     * @return bytes in the car.
     */
    public byte[] getCommandBytes() {
        // Frame layout is header(2), meaning(1), length(1), data(n), sum(1). Three data bytes give
        // an 8-byte frame.
        byte[] commandBytes = new byte[MIN_COMMUNICATION_DATA_LENGTH + mData.length];
        commandBytes[0] = mHeader[0];
        commandBytes[1] = mHeader[1];
        commandBytes[2] = mDataMeaning;
        commandBytes[3] = mDataLength;
        System.arraycopy(mData, 0, commandBytes, 4, mData.length);
        commandBytes[commandBytes.length - 1] = mCumulativeSum;

        StringBuffer sb = new StringBuffer();
        sb.append("0x");
        for (int i = 0; i < commandBytes.length; i++) {
            sb.append("" + "0123456789ABCDEF".charAt(0x0f & commandBytes[i] >> 4) + "0123456789ABCDEF".charAt(0x0f & commandBytes[i]));
        }
        return commandBytes;
    }

    /**
     * return only the data bytes of this command car.
     *
     * @return data bytes.
     */
    public byte[] getPureCommandBytes() {
        // The same array passed to the constructor, not a copy.
        return mData;
    }

    /*
     * whether could be call back
     * or not.
     * result one , means that this car has a result.
     * result zero, means that this car need not callback.
     */
    public abstract int callback(byte[] bytes);

    /**
     * called when this command is cleared.
     */
    public void onCleared() {

    }
}
