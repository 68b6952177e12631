/*
 * Lays out year, month and day NumberPickers in one row, all sharing one change listener and one
 * Calendar. On any spinner change the listener rebuilds the Calendar from the year and month
 * spinners, narrows the day spinner to that month's length, clamps the day and passes the Calendar
 * to the watcher. initDisplay loads today's date into the Calendar and the spinners. The watcher
 * should be set before the user turns a spinner, since a change made while it is null is not
 * reported.
 */
package com.talnoria.expertsystem.mobile.views.picker;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import java.util.Calendar;

/**
 * Year, month and day spinners in one row. The years run from 2000 to 2099, the span a board
 * clock can hold. Every change made on the spinners is reported to the {@link DateWatcher}.
 */
public class DatePicker extends LinearLayout {
    private static final int MIN_YEAR = 2000;
    private static final int MAX_YEAR = 2099;

    /**
     * Told the picked date after each change.
     */
    public interface DateWatcher {
        void onDateChanged(Calendar calendar);
    }

    private final Calendar mCalendar = Calendar.getInstance();
    private NumberPicker mYearPicker;
    private NumberPicker mMonthPicker;
    private NumberPicker mDayPicker;
    private DateWatcher mDateWatcher;

    /**
     * Pads month and day to two places, so 3 shows as "03"; the year spinner keeps its plain
     * numbers.
     */
    private final NumberPicker.Formatter mTwoDigitFormatter = new NumberPicker.Formatter() {
        @Override
        public String format(int value) {
            return String.format("%02d", value);
        }
    };

    private final NumberPicker.OnValueChangeListener mValueChangeListener = new NumberPicker.OnValueChangeListener() {
        @Override
        public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
            int year = mYearPicker.getValue();
            // The month spinner runs 1 to 12, while Calendar.MONTH counts from 0, so April (4)
            // becomes 3.
            int month = mMonthPicker.getValue() - 1;
            // Set the day to 1 first so that a month change never rolls over (31 March -> April).
            mCalendar.set(Calendar.DAY_OF_MONTH, 1);
            mCalendar.set(Calendar.YEAR, year);
            mCalendar.set(Calendar.MONTH, month);
            int maxDay = mCalendar.getActualMaximum(Calendar.DAY_OF_MONTH);
            mDayPicker.setMaxValue(maxDay);
            // Example: day 31 picked, month changed to April, maxDay is 30 and the day becomes 30.
            mCalendar.set(Calendar.DAY_OF_MONTH, Math.min(mDayPicker.getValue(), maxDay));
            if (mDateWatcher != null) {
                // The watcher gets the same Calendar object on every call, and later changes
                // overwrite it.
                mDateWatcher.onDateChanged(mCalendar);
            }
        }
    };

    public DatePicker(Context context) {
        super(context);
        init(context);
    }

    public DatePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);

        mYearPicker = new NumberPicker(context);
        mYearPicker.setMinValue(MIN_YEAR);
        mYearPicker.setMaxValue(MAX_YEAR);

        mMonthPicker = new NumberPicker(context);
        mMonthPicker.setMinValue(1);
        mMonthPicker.setMaxValue(12);
        mMonthPicker.setFormatter(mTwoDigitFormatter);

        mDayPicker = new NumberPicker(context);
        mDayPicker.setMinValue(1);
        mDayPicker.setMaxValue(31);
        mDayPicker.setFormatter(mTwoDigitFormatter);

        NumberPicker[] pickers = {mYearPicker, mMonthPicker, mDayPicker};
        for (NumberPicker picker : pickers) {
            // One listener serves all three spinners, so a day change also recomputes the month
            // length.
            picker.setOnValueChangedListener(mValueChangeListener);
            LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            params.setMargins(8, 0, 8, 0);
            addView(picker, params);
        }
    }

    public void setDateChangedListener(DateWatcher listener) {
        mDateWatcher = listener;
    }

    /**
     * Shows today's date on the spinners.
     */
    public void initDisplay() {
        mCalendar.setTimeInMillis(System.currentTimeMillis());
        mYearPicker.setValue(mCalendar.get(Calendar.YEAR));
        mMonthPicker.setValue(mCalendar.get(Calendar.MONTH) + 1);
        // The day range is widened to this month's length before setting the day, so a day such as
        // 31 still fits after an earlier change left the maximum at 28.
        mDayPicker.setMaxValue(mCalendar.getActualMaximum(Calendar.DAY_OF_MONTH));
        mDayPicker.setValue(mCalendar.get(Calendar.DAY_OF_MONTH));
    }
}
