/*
 * Builds a write-inner-command frame from either a caller-supplied byte array or a single floor
 * number turned into an eight-byte bitmap, and forwards the logged reply to an optional listener.
 */
package com.talnoria.expertsystem.mobile.communication.bluetooth.command;

import com.talnoria.expertsystem.mobile.common.Logger;
import com.talnoria.expertsystem.mobile.common.util.DataUtil;
import com.talnoria.expertsystem.mobile.communication.bluetooth.CommandCar;
import com.talnoria.expertsystem.mobile.communication.bluetooth.CommunicationDataCar;

/**
 * A write command for writing floors to bluetooth device..
 * <p>
 */
public class WriteInnerCommand extends CommandCar {

    private static final String TAG = "WriteInnerCommand";
    private OnCallBackListener mListener;

    public WriteInnerCommand(int floor, OnCallBackListener listener) {
        super(CommunicationDataCar.DataMeaning.WRITE_INNER_COMMAND, getData(floor));
        mListener = listener;
    }

    /**
     * The array is used as the payload as is, so its length sets the data-length byte.
     */
    public WriteInnerCommand(byte[] floors, OnCallBackListener listener) {
        super(CommunicationDataCar.DataMeaning.WRITE_INNER_COMMAND, floors);
        mListener = listener;
    }

    //TODO 这里的换算是对应的只针对64层的电梯
    private static byte[] getData(int floor) {
        // Byte i gets the bit at position floor minus i*8 when the floor falls in its range. For
        // example, floor 10 gives byte 1 = 0x04 and zero in every other byte.
        byte[] datas = new byte[8];
        for (int i = 0; i < 8; i++) {
            if (floor < i * 8 || floor > (i + 1) * 8) {
                datas[i] = 0x00;
            } else {
                datas[i] = (byte) (0x01 << floor - i * 8);
            }
        }
        return datas;
    }

    @Override
    public int callback(byte[] bytes) {
        Logger.d(TAG, DataUtil.convertBytes2HEXString(bytes));
        if (mListener != null) mListener.callback(bytes);
        return RESULT_NO_CALLBACK;
    }

    public interface OnCallBackListener {
        void callback(byte[] bytes);
    }
}
