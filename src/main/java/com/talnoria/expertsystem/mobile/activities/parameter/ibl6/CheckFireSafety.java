/*
 * Runs the fire safety check through Ibl6CheckActivity and adds one live reading, the fire switch
 * state. Once a second while connected, the base heartbeat calls readReadings, which requests the
 * switch register. The reply returns under GET_FIRE_SWITCH and goes to onReading, which writes on
 * or off into its view.
 */
package com.talnoria.expertsystem.mobile.activities.parameter.ibl6;

import android.widget.TextView;

import com.talnoria.expertsystem.mobile.R;
import com.talnoria.expertsystem.mobile.communication.bluetooth.commandset.ReadParameterCommand;

/**
 * 消防安全检查
 * <p>
 * Enable bit F4-07-24, trigger bit F4-07-25, result register 0x60D4; the fire switch state is
 * read from 0x60D6 (nonzero = on).
 */
public class CheckFireSafety extends Ibl6CheckActivity {
    private TextView tvFireSwitch;

    /**
     * It equals READING_BASE, so the base read handler routes this reply to onReading and not to
     * its own codes.
     */
    private final static int GET_FIRE_SWITCH = READING_BASE;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_check_fire_safety;
    }

    @Override
    protected String getEnableBit() {
        return "F4-07-24";
    }

    @Override
    protected String getTriggerBit() {
        return "F4-07-25";
    }

    @Override
    protected String getResultAddress() {
        return "60D4";
    }

    @Override
    protected String getHelpKey() {
        return "check_fire_safety";
    }

    @Override
    protected int getTitleId() {
        return R.string.ibl6_function_fire_safety;
    }

    @Override
    protected int getErrCodeViewId() {
        return R.id.fs_err_code;
    }

    @Override
    protected String getOkCode() {
        // When the error-code view holds this text, tapping it shows the verdict dialog instead of
        // a fault lookup.
        return getString(R.string.ibl6_fire_ok);
    }

    @Override
    protected void initReadings() {
        tvFireSwitch = (TextView) findViewById(R.id.tv_fire_switch);
    }

    @Override
    protected void readReadings() {
        readRegister("60D6", 2, ReadParameterCommand.TYPE_INT, GET_FIRE_SWITCH);
    }

    @Override
    protected void onReading(int what, Object value) {
        if (what == GET_FIRE_SWITCH) {
            // The read was made as TYPE_INT, so the reply is an Integer; any nonzero value, e.g. 1
            // or 2, counts as on.
            boolean on = (Integer) value != 0;
            setTextOnUI(tvFireSwitch, getString(R.string.ibl6_fire_switch)
                    + getString(on ? R.string.ibl6_fire_switch_on : R.string.ibl6_fire_switch_off));
        }
    }
}
