/*
 * Wraps a read of the speed curve parameters, tagged READ_CURVE_PARAMETERS and carrying the
 * caller's payload. When a reply arrives, callback posts it to the given Handler with what set to
 * the caller's order code. A null reply produces no message at all.
 */
package com.talnoria.expertsystem.mobile.activities.parameter.ibl6.test;

import android.os.Handler;
import android.os.Message;

import com.talnoria.expertsystem.mobile.communication.bluetooth.CommandCar;
import com.talnoria.expertsystem.mobile.communication.bluetooth.CommunicationDataCar;

/**
 * 读取速度曲线参数的命令
 */

public class ReadCurveCommand extends CommandCar {
    private Handler mHandler;
    private int mOrder;
    public ReadCurveCommand(byte[] dataContent, Handler handler, int order) {
        super(CommunicationDataCar.DataMeaning.READ_CURVE_PARAMETERS, dataContent);
        this.mHandler = handler;
        this.mOrder = order;
    }

    @Override
    public int callback(byte[] content) {
        if (content != null) {
            Message message = new Message();
            message.obj = content;
            // The order code lets one Handler tell apart replies from several commands.
            message.what = mOrder;
            mHandler.sendMessage(message);
        }
        // Returns 0 whether or not a message was posted.
        return 0;
    }
}
