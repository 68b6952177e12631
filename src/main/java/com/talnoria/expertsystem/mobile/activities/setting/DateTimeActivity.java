/*
 * Reads the controller's clock and lets the user set it from date and time pickers. onCreate seeds
 * the hour and minute from the phone's clock and wires up the pickers. When connected, it also
 * shows a progress dialog with a 5 s timeout and sends a read request, and mReadParameterHandler
 * turns the six-byte reply into a formatted date-time. The OK button packs the picked values into
 * a write command. mWriteHandler reports the result and reads the clock again on success, so the
 * display shows the value now on the board. The picker callbacks keep mCalendar, mHour and mMinute
 * current for setBoardTime.
 */
package com.talnoria.expertsystem.mobile.activities.setting;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.talnoria.expertsystem.mobile.ExpertSystemMobileActivityGroup;
import com.talnoria.expertsystem.mobile.R;
import com.talnoria.expertsystem.mobile.base.BaseActivity;
import com.talnoria.expertsystem.mobile.common.Logger;
import com.talnoria.expertsystem.mobile.common.util.DataUtil;
import com.talnoria.expertsystem.mobile.communication.bluetooth.BluetoothService;
import com.talnoria.expertsystem.mobile.communication.bluetooth.commandset.ReadParameterValueCommand;
import com.talnoria.expertsystem.mobile.communication.bluetooth.commandset.WriteClockValueCommand;
import com.talnoria.expertsystem.mobile.dialog.ESDialog;
import com.talnoria.expertsystem.mobile.views.picker.DatePicker;
import com.talnoria.expertsystem.mobile.views.picker.TimePicker;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateTimeActivity extends BaseActivity implements DatePicker.DateWatcher, TimePicker.TimeWatcher {
    private static final String TAG = "DateTimeActivity";
    /**
     * Holds the picked date and is replaced by onDateChanged; the hour and minute are kept
     * separately in mHour and mMinute.
     */
    private Calendar mCalendar;
    private TextView mCurrentDatetimeTV;
    private ESDialog mProgressDialog;
    private BluetoothService mBluetoothService;
    /**
     * Both address strings go through DataUtil.makeCommandCode to build the read request.
     */
    private static final String DATE_ADDRESS = "C042";
    private static final String TIME_ADDRESS = "C047";

    DatePicker datepicker = null;
    TimePicker timepicker = null;
    private int mHour;
    private int mMinute;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_datetime);
        mCalendar = Calendar.getInstance();
        // Seeded from the phone's clock, so pressing OK without touching the time picker sends the
        // current hour and minute.
        mHour = mCalendar.get(Calendar.HOUR_OF_DAY);
        mMinute = mCalendar.get(Calendar.MINUTE);

        datepicker = (DatePicker) findViewById(R.id.datetime_date);
        datepicker.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);/*
                                                                                 * not jumping to the other EditText
                                                                                 */
        datepicker.setDateChangedListener(this);
        // A failure in initDisplay is only logged, and the screen carries on.
        try {
            datepicker.initDisplay();
        } catch (Exception e) {
            Log.e("", e.toString());
        }

        timepicker = (TimePicker) findViewById(R.id.datetime_time);
        timepicker.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        timepicker.setTimeChangedListener(this);
        // Uses 24-hour display with the AM/PM control hidden.
        timepicker.setCurrentTimeFormate(24);
        timepicker.setAMPMVisible(false);

        mCurrentDatetimeTV = (TextView) findViewById(R.id.datetime_current_value);
        mProgressDialog = new ESDialog(DateTimeActivity.this);
        if (mBluetoothService == null) {
            mBluetoothService = ExpertSystemMobileActivityGroup.getBluetoothService();
        }
        // The dialog appears only when connected. If no reply closes it within 5000 ms, the
        // timeout shows a toast and a can't-fetch message instead of the time.
        if (mBluetoothService != null && mBluetoothService.isConnected()) {
            mProgressDialog.setTitle(R.string.motor_running_waiting);
            mProgressDialog.setMessage(R.string.motor_running_communicating);
            mProgressDialog.setImage(R.drawable.es_dialog_loading);
            mProgressDialog.setIsAnimation(true);
            mProgressDialog.setCancelable(false);
            mProgressDialog.setTimeOut(5000L, new ESDialog.OnTimeOutListener() {
                public void onTimeOut(ESDialog dialog) {
                    String string = getString(R.string.common_time_out);
                    displayToast(string);
                    mCurrentDatetimeTV.setText(R.string.setting_can_not_fetch_current_time);
                    dialog.dismiss();
                }
            });
            mProgressDialog.show();
        }

        Button okBtn = (Button) findViewById(R.id.datetime_button_ok);
        Button refreshBtn = (Button) findViewById(R.id.datetime_button_refresh);

        okBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                setBoardTime();
            }
        });
        refreshBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Refresh runs onCreate again, which rebuilds the views, listeners and dialog and
                // sends a new read.
                onCreate(null); // 刷新
            }
        });

        // read current date and time from board
        if (mBluetoothService == null) {
            mBluetoothService = ExpertSystemMobileActivityGroup.getBluetoothService();
        }
        if (mBluetoothService != null && mBluetoothService.isConnected()) {
            readBoardDateTime();
        }

    }

    /**
     * Clears the shown value and makes sure the dialog is visible before sending the read, so the
     * reply handler or the timeout can close it.
     */
    private void readBoardDateTime() {
        mCurrentDatetimeTV.setText("");

        if (mProgressDialog != null && !mProgressDialog.isShowing()) {
            mProgressDialog.show();
        }

        String YYMMdd = DataUtil.makeCommandCode(DATE_ADDRESS);
        String hHmmss = DataUtil.makeCommandCode(TIME_ADDRESS);
        // The request takes byte 0 of the date code and byte 1 of the time code, followed by the
        // literal 0x06. It is sent with order 0, command number -1 and confirmation on.
        byte YYMMddCode = DataUtil.convertHEXString2bytes(YYMMdd)[0];
        byte hHmmssCode = DataUtil.convertHEXString2bytes(hHmmss)[1];
        sendReadClockCommand(new byte[] {YYMMddCode, hHmmssCode, (byte) 0x06}, 0, - 1, true);
    }

    private void setBoardTime() {
        // Year modulo 100 keeps two digits, so years 2000..2099 map to 0..99; the read handler
        // adds 2000 back.
        int year = mCalendar.get(Calendar.YEAR) % 100;
        int month = mCalendar.get(Calendar.MONTH);
        int day = mCalendar.get(Calendar.DAY_OF_MONTH);
        int hourOfDay = mHour;
        int minute = mMinute;
        // Bytes go in the order year, month, day, hour, minute, second. The month is moved from
        // Calendar's 0-based form to 1-based (Calendar month 5 is sent as 6), and the seconds
        // always come from the literal 0. Each value passes through DataUtil.hex2Dec before the
        // byte cast.
        byte[] datetime = new byte[] {(byte) DataUtil.hex2Dec(year), (byte) DataUtil.hex2Dec(month + 1),
                (byte) DataUtil.hex2Dec(day), (byte) DataUtil.hex2Dec(hourOfDay), (byte) DataUtil.hex2Dec(minute),
                (byte) DataUtil.hex2Dec(00)};

        sendWriteClockCommand(datetime, - 1);
    }

    /**
     * A null payload shows the read-failure toast and leaves the dialog for its timeout to close;
     * only a decoded reply dismisses it here.
     */
    private final Handler mReadParameterHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Logger.d(TAG, "" + msg.obj);
            if (msg.obj == null) {
                String string = getResources().getString(R.string.setupwizard_dialog_reddelay_failure);
                displayToast(string);
            } else {
                // Six bytes are used: year, month, day, hour, minute, second. The year is 2000 plus
                // the two-digit value, so only 2000 to 2099 can be shown, and the month is brought back to
                // Calendar's 0-based form.
                byte[] clockbyte = DataUtil.longToByte((Long) msg.obj);
                Calendar calendar = Calendar.getInstance();
                int year = 2000 + DataUtil.dec2Hex(clockbyte[0]);
                int month = DataUtil.dec2Hex(clockbyte[1]) - 1;
                int date = DataUtil.dec2Hex(clockbyte[2]);
                int hourOfDay = DataUtil.dec2Hex(clockbyte[3]);
                int minute = DataUtil.dec2Hex(clockbyte[4]);
                // The remaining milliseconds come from getInstance, but the seconds-level format
                // below never shows them.
                calendar.set(year, month, date, hourOfDay, minute, DataUtil.dec2Hex(clockbyte[5]));
                Date date2 = new Date(calendar.getTimeInMillis());
                SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                String dateString = f.format(date2);
                mCurrentDatetimeTV.setText(dateString);
                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }
            }
        }
    };

    /**
     * A null payload means the write failed to complete. A Long of 1 is success and triggers a
     * fresh read, 0 is reported as failure, and any other value as unknown.
     */
    private final Handler mWriteHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.obj == null) {
                String string = getResources().getString(R.string.setupwizard_dialog_writedelay_failure);
                displayToast(string);
            } else {
                String resultString = null;
                if (((Long) msg.obj).longValue() == 1) {
                    resultString = getString(R.string.setting_datetime_success);
                    readBoardDateTime();
                } else if (((Long) msg.obj).longValue() == 0) {
                    resultString = getString(R.string.setupwizard_text_uploadfailure);
                } else {
                    resultString = getString(R.string.setupwizard_text_uploadunknown);
                }
                displayToast(resultString);
            }
        }
    };

    /**
     * Fetches the service again if it is missing. When it is absent or not connected, nothing is
     * sent and no message is shown.
     */
    private void sendReadClockCommand(byte[] addressPoint, int order, int commandNr, boolean sendConfirmation) {

        if (mBluetoothService == null) {
            mBluetoothService = ExpertSystemMobileActivityGroup.getBluetoothService();
        }
        if (mBluetoothService != null && mBluetoothService.isConnected()) {
            ReadParameterValueCommand command = new ReadParameterValueCommand(addressPoint, mReadParameterHandler,
                    order, commandNr);
            mBluetoothService.sendCommand(command);
        }
    }

    private void sendWriteClockCommand(byte[] addressPoint, int order) {
        if (mBluetoothService == null) {
            mBluetoothService = ExpertSystemMobileActivityGroup.getBluetoothService();
        }
        if (mBluetoothService != null && mBluetoothService.isConnected()) {
            // Like the read path, it sends only when connected; the result arrives in
            // mWriteHandler.
            WriteClockValueCommand command = new WriteClockValueCommand(addressPoint, mWriteHandler, order);
            mBluetoothService.sendCommand(command);
        }
    }

    @Override
    protected void close() {
        finish();
    }

    /**
     * amPm is ignored; the hour and minute are stored for setBoardTime to read.
     */
    @Override
    public void onTimeChanged(int hour, int minute, int amPm) {
        mHour = hour;
        mMinute = minute;
    }

    @Override
    public void onDateChanged(Calendar calendar) {
        // Keeps the picker's Calendar as given; setBoardTime reads year, month and day from it.
        mCalendar = calendar;
    }
}
