/*
 * Assembles fault records from byte chunks in a 24-byte buffer and posts each finished record to a
 * Handler. What 0 builds an ErrorRecordLogic and what 1 an ErrorRecordDriver.
 */
package com.talnoria.expertsystem.mobile.activities.parameter.ibl6.erroranalysis;

import android.app.Activity;
import android.os.Handler;

/**
 * 处理一条错误记录
 */
public class ErrorRecordMaker {

    private byte[] mErrorData;
    private Handler mHandler;
    private int mWhat;
    private Activity mActivity;
    private int count;

    public ErrorRecordMaker() {
        mErrorData = new byte[24];
        count = 0;
    }

    public ErrorRecordMaker(Handler handler, int what, Activity act) {
        mErrorData = new byte[24];
        count = 0;
        mHandler = handler;
        mWhat = what;
        mActivity = act;
    }

    /**
     * count resets only on a full buffer, so chunks must add up to exactly 24; a chunk that would
     * run past byte 24 makes System.arraycopy throw. A null chunk posts a message with a null
     * object. Other what values fill and reset the buffer without posting anything.
     */
    public void feed(byte[] b) {
        if (b != null) {
            // 组成一个完整的故障记录信息
            System.arraycopy(b, 0, mErrorData, count, b.length);
            count += b.length;
            if (count == mErrorData.length) {
                count = 0;
                switch (mWhat) {
                    case 0:
                        ErrorRecordLogic e = new ErrorRecordLogic(mErrorData, mActivity);
                        mHandler.obtainMessage(mWhat, e).sendToTarget();
                        break;

                    case 1:
                        ErrorRecordDriver m = new ErrorRecordDriver(mErrorData, mActivity);
                        mHandler.obtainMessage(mWhat, m).sendToTarget();
                        break;
                }
            }

        } else {
            mHandler.obtainMessage(mWhat, null).sendToTarget();
        }
    }
}
