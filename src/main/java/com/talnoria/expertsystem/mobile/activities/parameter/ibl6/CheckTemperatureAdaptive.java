/*
 * Runs the temperature adaptive check through Ibl6CheckActivity and adds a live temperature
 * reading. The base heartbeat calls readReadings once a second while connected. The raw two bytes
 * of the temperature register return under GET_TEMPERATURE, and onReading turns them into a signed
 * value and shows it with its unit. Its own error-code view and pass text replace the defaults.
 */
package com.talnoria.expertsystem.mobile.activities.parameter.ibl6;

import android.widget.TextView;

import com.talnoria.expertsystem.mobile.R;
import com.talnoria.expertsystem.mobile.common.util.DataUtil;
import com.talnoria.expertsystem.mobile.communication.bluetooth.commandset.ReadParameterCommand;

/**
 * 温度自适应检查
 * <p>
 * Enable bit F4-07-26, trigger bit F4-07-28, result register 0x60D8; the temperature is read
 * from 0x60DA as a signed 16-bit value in degrees Celsius.
 */
public class CheckTemperatureAdaptive extends Ibl6CheckActivity {
    private TextView tvTemperature;

    /**
     * READING_BASE is the first code that the base read handler hands to onReading.
     */
    private final static int GET_TEMPERATURE = READING_BASE;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_check_temperature_adapative;
    }

    @Override
    protected String getEnableBit() {
        return "F4-07-26";
    }

    @Override
    protected String getTriggerBit() {
        return "F4-07-28";
    }

    @Override
    protected String getResultAddress() {
        return "60D8";
    }

    @Override
    protected String getHelpKey() {
        return "check_temperature";
    }

    @Override
    protected int getTitleId() {
        return R.string.ibl6_function_temperature_adaptive;
    }

    @Override
    protected int getErrCodeViewId() {
        return R.id.ta_err_code;
    }

    @Override
    protected String getOkCode() {
        return getString(R.string.ibl6_temp_ok);
    }

    @Override
    protected void initReadings() {
        tvTemperature = (TextView) findViewById(R.id.tv_temperature);
    }

    @Override
    protected void readReadings() {
        // Read as TYPE_BYTE, so onReading receives a byte[] and does the signed decoding itself,
        // unlike the TYPE_INT reads of the other checks.
        readRegister("60DA", 2, ReadParameterCommand.TYPE_BYTE, GET_TEMPERATURE);
    }

    @Override
    protected void onReading(int what, Object value) {
        if (what == GET_TEMPERATURE) {
            // Two little-endian bytes, signed: 0xFB 0xFF is -5.
            short temperature = DataUtil.getShort((byte[]) value);
            // The number is placed between the label and unit strings, so a reading of 23 shows as
            // the label, then "23", then the unit.
            setTextOnUI(tvTemperature, getString(R.string.ibl6_temperature) + temperature
                    + getString(R.string.ibl6_temperature_unit));
        }
    }
}
