/*
 * Builds a read-parameters frame whose three-byte payload is a two-byte parameter address followed
 * by a byte count, and hands the device's reply, possibly null, to an optional listener.
 */
package com.talnoria.expertsystem.mobile.communication.bluetooth.command;

import com.talnoria.expertsystem.mobile.common.Logger;
import com.talnoria.expertsystem.mobile.common.util.DataUtil;
import com.talnoria.expertsystem.mobile.communication.bluetooth.CommandCar;
import com.talnoria.expertsystem.mobile.communication.bluetooth.CommunicationDataCar;

/**
 * A class for reading parameters from Bluetooth Device
 * <p>
 * use it to read the parameters from blue tooth device.
 * then call back a Callback interface , receiving the data.
 *
 */

public class ReadParametersCommand extends CommandCar {
    /**
     * final values definition:<br>
     * ｜Parameters| Address |  Length |<br>
     * ｜总站数|0xA000|1|<br>
     * ｜内选站|0xC048|8|<br>
     * ｜上召站|0xC050|8|<br>
     * ｜下召站|0xC058|8|<br>
     * ｜双门选择|0xA06B|1|
     */
    public static final int TOTAL_FLOOR_ADDRESS = 0xA000;
    /**
     * Each LENGTH constant is the byte count to pass with the ADDRESS constant above it; for
     * example, FLOOR_UP_ADDRESS with FLOOR_UP_LENGTH requests 0x08 bytes starting at 0xC050.
     */
    public static final byte TOTAL_FLOOR_LENGTH = 0x01;
    public static final int FLOOR_INNER_SELECTED_ADDRESS = 0xC048;
    public static final byte FLOOR_INNER_SELECTED_LENGTH = 0x08;
    public static final int FLOOR_UP_ADDRESS = 0xC050;
    public static final byte FLOOR_UP_LENGTH = 0x08;
    public static final int FLOOR_DOWN_ADDRESS = 0xC058;
    public static final byte FLOOR_DOWN_LENGTH = 0x08;
    public static final int TWO_DOOR_MODE_ADDRESS = 0xA06B;
    public static final byte TWO_DOOR_MODE_LENGTH = 0x01;
    private static final String TAG = "ReadParametersCommand";
    private OnCallBackListener mListener;

    public ReadParametersCommand(int address, byte length, OnCallBackListener listener) {
        // getData is static because it must run before super, which sums the payload into the
        // checksum.
        super(CommunicationDataCar.DataMeaning.READ_PARAMETERS, getData(address, length));
        mListener = listener;
    }

    private static byte[] getData(int address, byte length) {
        byte[] data = new byte[3];
        byte[] addressBytes = DataUtil.converInt2Btyes(address, 2);
        // data[0] and data[1] hold the address bytes in the order DataUtil returns them, and
        // data[2] holds the length, so every frame is eight bytes.
        System.arraycopy(addressBytes, 0, data, 0, 2);
        data[2] = length;
        return data;
    }

    @Override
    public int callback(byte[] data) {
        if (data == null) Logger.d(TAG, "callback data is null!");
        if (mListener != null) mListener.callback(data);
        return RESULT_NO_CALLBACK;
    }

    public interface OnCallBackListener {
        void callback(byte[] data);
    }
}
