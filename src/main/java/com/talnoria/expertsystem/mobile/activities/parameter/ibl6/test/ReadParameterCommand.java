/*
 * Wraps a parameter read, tagged READ_PARAMETERS and carrying the caller's payload. Each reply,
 * including a null one, is posted to the Handler with what set to the order code. The receiver
 * therefore has to treat a null obj itself, as SlowRunTestActivity does by reporting a timeout.
 */
package com.talnoria.expertsystem.mobile.activities.parameter.ibl6.test;

import android.os.Handler;
import android.os.Message;

import com.talnoria.expertsystem.mobile.communication.bluetooth.CommandCar;
import com.talnoria.expertsystem.mobile.communication.bluetooth.CommunicationDataCar;

/**
 * 读取参数的命令
 */

public class ReadParameterCommand extends CommandCar {
    private int mOrder;
    private Handler mHandler;

    public ReadParameterCommand(byte[] data, int order, Handler handler) {
        super(CommunicationDataCar.DataMeaning.READ_PARAMETERS, data);
        this.mOrder = order;
        this.mHandler = handler;
    }

    @Override
    public int callback(byte[] content) {
        Message message = new Message();
        message.what = mOrder;
        message.obj = content;
        mHandler.sendMessage(message);
        return 0;
    }
}
