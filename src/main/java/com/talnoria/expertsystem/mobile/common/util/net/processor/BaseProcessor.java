/*
 * Processor that acts as its own chain step: it requests string-typed data and posts the raw
 * data's payload to the Handler as a Message carrying the code given to init.
 */
package com.talnoria.expertsystem.mobile.common.util.net.processor;

import com.talnoria.expertsystem.mobile.common.Logger;
import com.talnoria.expertsystem.mobile.common.util.net.RawData;
import com.talnoria.expertsystem.mobile.common.util.net.Response;

/**
 * 文件名：BaseProcessor
 * 描述：
 * 处理从 Connection 端返回的 RawData，将其数据发送到 Handler。
 */
public class BaseProcessor extends AbstractProcessor implements IDataProcessor {

    @Override
    public Class<?> inputType() {
        //目前先从string类型处理
        return Response.String.type();
    }

    @Override
    public void doBusiness(RawData rawData) {
        Logger.d("BaseProcessor", "doBusiness ");
        if (handler != null) {
            // With no Handler, the payload is dropped silently.
            handler.obtainMessage(what, rawData.getData()).sendToTarget();
        }
    }

    @Override
    public void setProcessor() {
        processor = this;
    }
}
