/*
 * Common read side of a fault record: its trouble code and time text.
 */
package com.talnoria.expertsystem.mobile.activities.parameter.ibl6.erroranalysis;

/**
 * 故障记录<br/>
 * <strong>注意该接口通用</strong>
 */
public interface ErrorRecord {
    String getTroubleCode();

    String getTroubleTime();
}
