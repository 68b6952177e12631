/*
 * Runs the voltage-drop adaptive check through Ibl6CheckActivity with two live readings, bus
 * voltage and car speed. On each heartbeat while connected, readReadings requests the voltage
 * register, whose Integer reply reaches onReading under GET_VOLTAGE. It writes the speed straight
 * from the shared status data, without a read of its own. It keeps the default error-code view and
 * "OK" pass text.
 */
package com.talnoria.expertsystem.mobile.activities.parameter.ibl6;

import android.widget.TextView;

import com.talnoria.expertsystem.mobile.R;
import com.talnoria.expertsystem.mobile.communication.bluetooth.commandset.ReadParameterCommand;

/**
 * 电压跌落自适应检查
 * <p>
 * Enable bit F4-07-29, trigger bit F4-07-31, result register 0x60DC; the bus voltage is read from
 * 0x60DE in volts, the speed is the car speed of the live status.
 */
public class CheckVoltageDropAdaptive extends Ibl6CheckActivity {
    private TextView tvVoltage, tvSpeed;

    /**
     * Set at READING_BASE, so the base read handler routes the voltage reply to onReading.
     */
    private final static int GET_VOLTAGE = READING_BASE;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_check_voltage_drop_adapative;
    }

    @Override
    protected String getEnableBit() {
        return "F4-07-29";
    }

    @Override
    protected String getTriggerBit() {
        return "F4-07-31";
    }

    @Override
    protected String getResultAddress() {
        return "60DC";
    }

    @Override
    protected String getHelpKey() {
        return "check_voltage_drop";
    }

    @Override
    protected int getTitleId() {
        return R.string.ibl6_function_voltage_drop_adaptive;
    }

    @Override
    protected void initReadings() {
        tvVoltage = (TextView) findViewById(R.id.tv_voltage);
        tvSpeed = (TextView) findViewById(R.id.tv_speed);
    }

    @Override
    protected void readReadings() {
        readRegister("60DE", 2, ReadParameterCommand.TYPE_INT, GET_VOLTAGE);
        // The speed comes from mElevatorStatusData, so it shows what the status data last held and
        // is refreshed on the same one-second beat as the voltage request.
        setTextOnUI(tvSpeed, getString(R.string.ts_txt_elevator_speed)
                + mElevatorStatusData.getLiftSpeed(this));
    }

    @Override
    protected void onReading(int what, Object value) {
        if (what == GET_VOLTAGE) {
            // The Integer is appended as its decimal text, e.g. 540 between the bus-voltage label
            // and the volts unit.
            setTextOnUI(tvVoltage, getString(R.string.ts_txt_bus_voltage) + value
                    + getString(R.string.ibl6_voltage_unit));
        }
    }
}
