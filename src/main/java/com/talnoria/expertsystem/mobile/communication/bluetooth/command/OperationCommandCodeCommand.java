/*
 * Builds an operation-command frame whose payload is the command code converted to two bytes, and
 * forwards the device's reply to an optional listener after logging it in hex.
 */
package com.talnoria.expertsystem.mobile.communication.bluetooth.command;

import com.talnoria.expertsystem.mobile.common.Logger;
import com.talnoria.expertsystem.mobile.common.util.DataUtil;
import com.talnoria.expertsystem.mobile.communication.bluetooth.CommandCar;
import com.talnoria.expertsystem.mobile.communication.bluetooth.CommunicationDataCar;

/**
 * A command class for operation command code request to bluetooth device.
 */
public class OperationCommandCodeCommand extends CommandCar {

    private static final String TAG = "OperationCommandCodeCommand";

    /**
     * Codes for the constructor; each becomes a two-byte payload, so the full frame is five
     * framing bytes plus two, seven bytes in all.
     */
    public static final int COMMAND_CODE_SAVE_PARAMETER = 0x0001;
    public static final int COMMAND_CODE_OPEN_FRONT_DOOR = 0x0002;
    public static final int COMMAND_CODE_CLOSE_FRONT_DOOR = 0x0003;
    public static final int COMMAND_CODE_CANCEL_DOOR_OPREATION = 0x0004;
    public static final int COMMAND_CODE_OPEN_BACK_DOOR = 0x0009;
    public static final int COMMAND_CODE_CLOSE_BACK_DOOR = 0x000A;
    public static final int COMMAND_CODE_START_MOTOR = 0x000D;
    public static final int COMMAND_CODE_STOP_MOTOR = 0x000E;
    public static final int COMMAND_CODE_START_MOTOR_INCHING = 0x000F;
    public static final int COMMAND_CODE_STOP_MOTOR_INCHING = 0x0010;
    private OnCallBackListener mListener;

    public OperationCommandCodeCommand(int code, OnCallBackListener listener) {
        super(CommunicationDataCar.DataMeaning.OPERATION_COMMAND_CODE, DataUtil.converInt2Btyes(code, 2));
        mListener = listener;
    }

    @Override
    public int callback(byte[] bytes) {

        Logger.d(TAG, DataUtil.convertBytes2HEXString(bytes));
        if (mListener != null)
            mListener.callback(bytes);
        // RESULT_NO_CALLBACK is the inherited CommandCar constant 0, reached here through
        // ReadParametersCommand; it marks the reply as needing no further callbacks.
        return ReadParametersCommand.RESULT_NO_CALLBACK;
    }

    /**
     * Receives the raw reply bytes unchanged and is never called when the command was built with a
     * null listener.
     */
    public interface OnCallBackListener {
        void callback(byte[] bytes);
    }
}
