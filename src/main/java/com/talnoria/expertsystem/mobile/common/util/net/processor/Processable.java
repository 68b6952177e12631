package com.talnoria.expertsystem.mobile.common.util.net.processor;

import android.os.Handler;

import com.talnoria.expertsystem.mobile.common.util.closure.IProcessor;
import com.talnoria.expertsystem.mobile.common.util.net.RawData;

/**
 * Call order is init(), then start(). getRawData() is null until start() has fetched the data.
 */
public interface Processable {

    /**
     * 初始化 Processor 的基本参数。
     *
     * @param handler
     * @param what
     */
    void init(Handler handler, int what);

    /**
     * 返回最初从 Connection 端得到的数据源。
     *
     * @return 最初从 Connection 端得到的数据源。
     */
    RawData getRawData();

    /**
     * Throws IllegalStateException when no processor was set during init().
     */
    void start(IProcessor<Class<?>, RawData> rawDataProvider);
}
