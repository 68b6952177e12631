/*
 * Requests broadcast data from the device, sending the caller's reply-count bytes as the payload,
 * and passes each reply, even a null one, to an optional listener.
 */
package com.talnoria.expertsystem.mobile.communication.bluetooth.command;

import com.talnoria.expertsystem.mobile.common.Logger;
import com.talnoria.expertsystem.mobile.communication.bluetooth.CommandCar;
import com.talnoria.expertsystem.mobile.communication.bluetooth.CommunicationDataCar;

/**
 * A ReadBroadcastCommand class .
 */
public class ReadBroadcastCommand extends CommandCar {

    public static final String TAG = "ReadBroadcastCommand";
    /**
     * Single-byte payload of 0x01; with it the frame is five framing bytes plus one, six bytes.
     */
    public static final byte[] READ_BROADCAST_COMMAND_REPLY_ONCE = new byte[]{0x01};
    /**
     * Fixed positions of fields within a broadcast payload, one byte each; the speed takes two
     * positions, low byte then high.
     */
    public static final int BROADCAST_DATA_ELEVATOR_SPEED_L = 0;
    public static final int BROADCAST_DATA_ELEVATOR_SPEED_H = 1;
    public static final int BROADCAST_DATA_STOREY = 2;
    public static final int BROADCAST_DATA_STATE_1 = 3;
    public static final int BROADCAST_DATA_STATE_2 = 4;
    public static final int BROADCAST_DATA_STATE_3 = 5;
    public static final int BROADCAST_DATA_FAULT_CODE = 6;
    public static final int BROADCAST_DATA_DIGITAL_DISPLAY_1 = 7;
    public static final int BROADCAST_DATA_DIGITAL_DISPLAY_2 = 8;
    private OnBroadcastReceivedListener mListener;

    public ReadBroadcastCommand(OnBroadcastReceivedListener listener, byte[] replyTimes) {
        super(CommunicationDataCar.DataMeaning.READ_BROADCAST_DATA, replyTimes);
        mListener = listener;
    }

    @Override
    public int callback(byte[] data) {
        // A null reply is only logged, not rejected, so listeners must cope with null.
        if (data == null) Logger.d(TAG, "broadcast call back data is null");
        if (mListener != null) mListener.onReceive(data);
        return RESULT_NO_CALLBACK;
    }

    public interface OnBroadcastReceivedListener {
        void onReceive(byte[] data);
    }
}
