/*
 * Base for one-step processing chains. init lets the subclass pick its IDataProcessor through
 * setProcessor and records the Handler and message code. start then asks the supplied provider for
 * data of that processor's input type, keeps it as the raw data and hands it to doBusiness. init
 * must run before start, or start throws IllegalStateException.
 */
package com.talnoria.expertsystem.mobile.common.util.net.processor;

import android.os.Handler;

import com.talnoria.expertsystem.mobile.common.Logger;
import com.talnoria.expertsystem.mobile.common.util.closure.IProcessor;
import com.talnoria.expertsystem.mobile.common.util.net.RawData;

public abstract class AbstractProcessor implements Processable {

    protected IDataProcessor processor;
    protected Handler handler;
    protected int what;
    private RawData rawData;

    @Override
    public void init(Handler handler, int what) {
        // Runs first so the subclass has set processor before start checks it; until start runs,
        // getRawData returns null.
        setProcessor();
        this.handler = handler;
        this.what = what;
    }

    /**
     * 由于IProcessor这个容器不对外开放，所以通过该方法界面只能观察到到最初的数据对象。
     *
     * @return 最初的数据对象。
     */
    @Override
    public final RawData getRawData() {
        return rawData;
    }

    @Override
    public void start(IProcessor<Class<?>, RawData> rawDataProvider) {
        Logger.d("AbstractProcessor", "start()");
        if (processor == null) {
            throw new IllegalStateException("There's no DataProcessors in the chain [" + getClass() + "]");
        }
        // 从Connection端开始，获取特定的数据类型，其相应内容为对其封装的数据源信息。
        rawData = rawDataProvider.process(processor.inputType());
        runCurrentProcessor();
    }

    /**
     * 运行当前的 {@link IDataProcessor} 处理方法，处理 rawData。
     */
    private void runCurrentProcessor() {
        if (processor != null) {
            processor.doBusiness(rawData);
        }
    }

    /**
     * 此方法用于设置执行链中的 Processor，子类需要根据自身情况二次开发此方法。
     */
    public abstract void setProcessor();

}
