/*
 * Creates a processor from its class by reflection and initializes it with a Handler and message
 * code; since mChain is a final null, each build call yields a new instance.
 */
package com.talnoria.expertsystem.mobile.common.util.net.processor;

import android.os.Handler;

public class ProcessorManager {

    private static final Processable mChain = null;

    private ProcessorManager() {
    }

    public static Processable build(Class<? extends Processable> clazz, Handler handler, int what) {
        Processable chain = mChain;
        if (chain == null) {
            // 初始化执行链所包含的 Processor。
            chain = registerChain(clazz, handler, what);
        }
        return chain;
    }

    private static Processable registerChain(Class<? extends Processable> clazz, Handler handler, int what) {
        Processable processable;
        try {
            // - 所有的 Processor 类需要有一个空构造函数；
            processable = clazz.newInstance();
        } catch (Exception e) {
            // Any reflection failure, such as a missing public no-argument constructor, surfaces
            // as IllegalArgumentException carrying the cause.
            throw new IllegalArgumentException(clazz + " can't be initialized !", e);
        }
        processable.init(handler, what);
        return processable;
    }
}
