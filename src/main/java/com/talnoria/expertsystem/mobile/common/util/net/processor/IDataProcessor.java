package com.talnoria.expertsystem.mobile.common.util.net.processor;

import com.talnoria.expertsystem.mobile.common.util.net.RawData;

public interface IDataProcessor {

    /**
     * start() passes this type to the provider to choose the RawData that doBusiness() receives.
     */
    Class<?> inputType();

    /**
     * 在这里进行业务操作。
     *
     * @param rawData 实际调用发给 {@link IDataProcessor} 的对象是 RawData。
     */
    void doBusiness(RawData rawData);
}
