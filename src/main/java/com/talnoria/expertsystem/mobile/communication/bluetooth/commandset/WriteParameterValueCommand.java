/*
 * Behaves like WriteParameterCommand: it sends a WRITE_PARAMETERS payload and relays the reply to
 * a Handler as a Message keyed by the construction id, decoded by DataUtil.getLong.
 */
package com.talnoria.expertsystem.mobile.communication.bluetooth.commandset;

import android.os.Handler;
import android.os.Message;

import com.talnoria.expertsystem.mobile.common.util.DataUtil;
import com.talnoria.expertsystem.mobile.communication.bluetooth.CommandCar;
import com.talnoria.expertsystem.mobile.communication.bluetooth.CommunicationDataCar;

public class WriteParameterValueCommand extends CommandCar {

    private Handler mHandler;
    private int mId;

    /**
     * handler must be non-null, since callback calls sendMessage on it without a check.
     */
    public WriteParameterValueCommand(byte[] data, Handler handler, int id) {
        super(CommunicationDataCar.DataMeaning.WRITE_PARAMETERS, data);
        this.mHandler = handler;
        // Id
        mId = id;
    }

    @Override
    public int callback(byte[] data) {
        if (data != null) {
            Message msg = new Message();
            msg.what = mId;
            Long resultData = DataUtil.getLong(data);
            msg.obj = resultData;
            mHandler.sendMessage(msg);
        } else {
            // With no reply, obj is null, so receivers must check it before unboxing.
            Message msg = new Message();
            msg.what = mId;
            msg.obj = null;
            mHandler.sendMessage(msg);
        }
        return 0;
    }
}
