/*
 * Writes one parameter per instance and reports the device's one-byte status to the handler.
 * Instances share the parameter list, and each starts at its own index. The first reply byte
 * selects the outcome: failure sends message 5 and keeps the index. Success sends progress message
 * 0, then message 1 once the index reaches the list size. Any other value sends message 1. A null
 * reply sends message 3.
 */
package com.talnoria.expertsystem.mobile.communication.bluetooth.commandset;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.talnoria.expertsystem.mobile.common.Logger;
import com.talnoria.expertsystem.mobile.communication.bluetooth.CommandCar;
import com.talnoria.expertsystem.mobile.communication.bluetooth.CommunicationDataCar;
import com.talnoria.expertsystem.mobile.data.Parameter;

import java.util.List;

/**
 * 写入参数
 */
public class ImportParametersCommand extends CommandCar {
    private static final String TAG = "ImportParametersCommand";
    private Handler mHandler;
    private int mParamIndex = 0;
    protected int mProgressStatus = 0;

    public ImportParametersCommand(byte[] data, Handler handler, List<Parameter> params, int index) {
        super(CommunicationDataCar.DataMeaning.WRITE_PARAMETERS, data);
        this.mHandler = handler;
        this.mParams = params;
        this.mParamIndex = index;

    }

    private List<Parameter> mParams = null;

    @Override
    public int callback(byte[] data) {

        if (data != null) {
            // Only the first byte is examined, and an empty reply array makes this read throw.
            byte value = data[0];
            switch (value) {
                case 0:
                    // The failed parameter's code is logged before message 5 is sent, and the
                    // index stays on it.
                    Log.e("sky", mParams.get(mParamIndex).code);
                    mHandler.sendEmptyMessage(5);
                    Logger.d(TAG, "write param failure.");

                    break;
                case 1:
                    Logger.d(TAG, "write param success");
                    // The index moves past the written parameter before progress is computed: the
                    // first success with 10 parameters gives (1 / 10) * 100 = 10.
                    ++mParamIndex;
                    updateProgress();
                    Message msg1 = new Message();
                    msg1.what = 0;
                    msg1.arg1 = mProgressStatus;
                    mHandler.sendMessage(msg1);
                    Logger.d(TAG, "index:" + mParamIndex);

                    // Message 1 follows the progress message of 100 only when this success was for
                    // the last entry.
                    if (mParamIndex == mParams.size()) {
                        mHandler.sendEmptyMessage(1);
                    }
                    break;
                default:
                    mHandler.sendEmptyMessage(1);

                    break;
            }

        } else {
            mHandler.sendEmptyMessage(3);
        }
        return 0;
    }

    private void updateProgress() {
        // Integer truncation applies: 1 written of 3 gives (1 / 3) * 100 = 33.
        double indexProgress = mParamIndex, allProgress = mParams.size();
        double result = indexProgress / allProgress;
        mProgressStatus = (int) (result * 100);

    }


}
