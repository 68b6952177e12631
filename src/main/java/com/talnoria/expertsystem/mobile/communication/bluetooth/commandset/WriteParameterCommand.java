/*
 * Wraps a payload as a WRITE_PARAMETERS CommandCar and, when callback receives the reply, posts
 * one Message to the caller's Handler whose what is the construction id and whose obj is the reply
 * decoded by DataUtil.getLong, or null.
 */
package com.talnoria.expertsystem.mobile.communication.bluetooth.commandset;

import android.os.Handler;
import android.os.Message;

import com.talnoria.expertsystem.mobile.common.util.DataUtil;
import com.talnoria.expertsystem.mobile.communication.bluetooth.CommandCar;
import com.talnoria.expertsystem.mobile.communication.bluetooth.CommunicationDataCar;

public class WriteParameterCommand extends CommandCar {

    public static final int RESULTS_FAILURE = 0;
    public static final int RESULTS_SUCCESS = 1;
    private Handler mHandler;
    private int mId;

    /**
     * handler must be non-null, since callback calls sendMessage on it without a check.
     */
    public WriteParameterCommand(byte[] data, Handler handler, int id) {
        super(CommunicationDataCar.DataMeaning.WRITE_PARAMETERS, data);
        this.mHandler = handler;
        // Id
        mId = id;
    }

    @Override
    public int callback(byte[] data) {
        // A missing reply still produces a message, with obj null, so receivers must check obj
        // before unboxing it.
        if (data != null) {
            Message msg = new Message();
            msg.what = mId;
            Long resultData = DataUtil.getLong(data);
            msg.obj = resultData;
            mHandler.sendMessage(msg);
        } else {
            Message msg = new Message();
            msg.what = mId;
            msg.obj = null;
            mHandler.sendMessage(msg);
        }
        return 0;
    }
}
