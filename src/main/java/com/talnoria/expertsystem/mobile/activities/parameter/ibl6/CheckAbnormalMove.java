/*
 * Supplies the abnormal car movement check's layout, bits, result register, help key and title to
 * Ibl6CheckActivity, which runs the whole enable, trigger and result-polling flow; it adds no live
 * readings and keeps the default error-code view and "OK" pass text.
 */
package com.talnoria.expertsystem.mobile.activities.parameter.ibl6;

import com.talnoria.expertsystem.mobile.R;

/**
 * 轿厢意外移动检查
 * <p>
 * Enable bit F4-07-22, trigger bit F4-07-23, result register 0x60D2.
 */
public class CheckAbnormalMove extends Ibl6CheckActivity {

    @Override
    protected int getLayoutId() {
        return R.layout.activity_check_abnormal_move;
    }

    @Override
    protected String getEnableBit() {
        return "F4-07-22";
    }

    @Override
    protected String getTriggerBit() {
        return "F4-07-23";
    }

    @Override
    protected String getResultAddress() {
        return "60D2";
    }

    @Override
    protected String getHelpKey() {
        return "check_abnormal_move";
    }

    @Override
    protected int getTitleId() {
        return R.string.ibl6_function_abnormal_move;
    }
}
