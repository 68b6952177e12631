/*
 * Binds the drag check to Ibl6CheckActivity by returning its layout, F4-07 enable and trigger
 * bits, result register, help key and title; it overrides none of the reading hooks, so the screen
 * shows only the shared log, verdict and error code.
 */
package com.talnoria.expertsystem.mobile.activities.parameter.ibl6;

import com.talnoria.expertsystem.mobile.R;

/**
 * 曳引检查
 * <p>
 * Enable bit F4-07-20, trigger bit F4-07-21, result register 0x60D0.
 */
public class CheckDrag extends Ibl6CheckActivity {

    @Override
    protected int getLayoutId() {
        return R.layout.activity_check_drag;
    }

    @Override
    protected String getEnableBit() {
        return "F4-07-20";
    }

    @Override
    protected String getTriggerBit() {
        return "F4-07-21";
    }

    @Override
    protected String getResultAddress() {
        return "60D0";
    }

    @Override
    protected String getHelpKey() {
        return "check_drag";
    }

    @Override
    protected int getTitleId() {
        return R.string.ibl6_function_drag;
    }
}
