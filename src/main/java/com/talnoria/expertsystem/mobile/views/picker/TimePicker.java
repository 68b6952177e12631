package com.talnoria.expertsystem.mobile.views.picker;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import java.text.DateFormatSymbols;
import java.util.Calendar;

/**
 * Hour, minute and AM/PM spinners in one row, starting at the current time. The hour spinner
 * shows 0-23 in the 24-hour format and 1-12 in the 12-hour format. Every change made on the
 * spinners is reported to the {@link TimeWatcher}.
 */
public class TimePicker extends LinearLayout {

    /**
     * Told the picked time after each change: the hour of the day (0-23), the minute and
     * Calendar.AM or Calendar.PM.
     */
    public interface TimeWatcher {
        void onTimeChanged(int hour, int minute, int amPm);
    }

    private NumberPicker mHourPicker;
    private NumberPicker mMinutePicker;
    private NumberPicker mAmPmPicker;
    private TimeWatcher mTimeWatcher;
    private int mHourOfDay;
    private int mMinute;
    private boolean mIs24Hour = true;

    private final NumberPicker.Formatter mTwoDigitFormatter = new NumberPicker.Formatter() {
        @Override
        public String format(int value) {
            return String.format("%02d", value);
        }
    };

    private final NumberPicker.OnValueChangeListener mValueChangeListener = new NumberPicker.OnValueChangeListener() {
        @Override
        public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
            if (mIs24Hour) {
                mHourOfDay = mHourPicker.getValue();
            } else {
                mHourOfDay = mHourPicker.getValue() % 12 + (mAmPmPicker.getValue() == Calendar.PM ? 12 : 0);
            }
            mMinute = mMinutePicker.getValue();
            if (mTimeWatcher != null) {
                mTimeWatcher.onTimeChanged(mHourOfDay, mMinute, mHourOfDay < 12 ? Calendar.AM : Calendar.PM);
            }
        }
    };

    public TimePicker(Context context) {
        super(context);
        init(context);
    }

    public TimePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
        Calendar calendar = Calendar.getInstance();
        mHourOfDay = calendar.get(Calendar.HOUR_OF_DAY);
        mMinute = calendar.get(Calendar.MINUTE);

        mHourPicker = new NumberPicker(context);
        mHourPicker.setFormatter(mTwoDigitFormatter);

        mMinutePicker = new NumberPicker(context);
        mMinutePicker.setMinValue(0);
        mMinutePicker.setMaxValue(59);
        mMinutePicker.setFormatter(mTwoDigitFormatter);
        mMinutePicker.setValue(mMinute);

        mAmPmPicker = new NumberPicker(context);
        mAmPmPicker.setMinValue(Calendar.AM);
        mAmPmPicker.setMaxValue(Calendar.PM);
        mAmPmPicker.setDisplayedValues(DateFormatSymbols.getInstance().getAmPmStrings());

        updateHourPicker();

        NumberPicker[] pickers = {mHourPicker, mMinutePicker, mAmPmPicker};
        for (NumberPicker picker : pickers) {
            picker.setOnValueChangedListener(mValueChangeListener);
            LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            params.setMargins(8, 0, 8, 0);
            addView(picker, params);
        }
    }

    public void setTimeChangedListener(TimeWatcher listener) {
        mTimeWatcher = listener;
    }

    /**
     * 24 selects the 24-hour format, any other value the 12-hour format. The picked time stays.
     */
    public void setCurrentTimeFormate(int format) {
        mIs24Hour = format == 24;
        updateHourPicker();
    }

    public void setAMPMVisible(boolean visible) {
        mAmPmPicker.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Sets the hour range for the current format and shows the picked time in it.
     */
    private void updateHourPicker() {
        if (mIs24Hour) {
            mHourPicker.setMinValue(0);
            mHourPicker.setMaxValue(23);
            mHourPicker.setValue(mHourOfDay);
        } else {
            mHourPicker.setMinValue(1);
            mHourPicker.setMaxValue(12);
            int hour = mHourOfDay % 12;
            mHourPicker.setValue(hour == 0 ? 12 : hour);
        }
        mAmPmPicker.setValue(mHourOfDay < 12 ? Calendar.AM : Calendar.PM);
    }
}
