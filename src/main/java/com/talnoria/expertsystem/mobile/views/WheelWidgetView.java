package com.talnoria.expertsystem.mobile.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talnoria.expertsystem.mobile.R;
import com.talnoria.expertsystem.mobile.common.util.DataUtil;
import com.talnoria.expertsystem.mobile.data.Parameter;
import com.talnoria.expertsystem.mobile.views.wheelwidget.OnWheelChangedListener;
import com.talnoria.expertsystem.mobile.views.wheelwidget.OnWheelClickedListener;
import com.talnoria.expertsystem.mobile.views.wheelwidget.OnWheelScrollListener;
import com.talnoria.expertsystem.mobile.views.wheelwidget.WheelAdapter;
import com.talnoria.expertsystem.mobile.views.wheelwidget.WheelView;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

/**
 * Edits one parameter value on a row of wheels, with a confirm and a back button.
 * <ul>
 * <li>A number gets a sign wheel when its minimum is negative, one wheel per integer digit and
 * one per decimal digit. The result is the value without its decimal point (1.25 with two
 * decimals gives 125), as the board stores it.</li>
 * <li>A bit parameter gets one wheel of 0 and 1.</li>
 * <li>A floor (seven-segment) value gets one wheel per character. The result holds each
 * character's segment pattern in one byte, the leftmost character in the highest byte.</li>
 * </ul>
 * {@link #getResult()} gives -101 when the wheels show no valid value: a number outside the
 * parameter's min ~ max, or a floor with no character.
 */
public class WheelWidgetView extends LinearLayout {
    /** Result meaning "no valid value"; the same mark as an unchanged Parameter.unsureValue. */
    private static final long INVALID_RESULT = Parameter.INITIAL_UNSUREVALUE;
    /** A floor value is two bytes, one character each. */
    private static final int FLOOR_CHARS = 2;
    private static final String[] DIGITS = {"0", "1", "2", "3", "4", "5", "6", "7", "8", "9"};
    private static final String[] SIGNS = {"+", "-"};
    private static final String[] BITS = {"0", "1"};
    private static final int INVALID_COLOR = Color.RED;
    private static final int VALID_COLOR = Color.BLACK;
    private static final int SCROLLING_COLOR = Color.GRAY;

    /**
     * Listener of the two buttons.
     */
    public interface WheelOnClickListener {
        void onPositiveBtnClick();

        void onBackBtnClick();
    }

    private final Parameter mParameter;
    private final boolean mIsFloor;
    private final boolean mIsBit;
    private WheelView[] mWheelViews;
    private WheelView mSignWheel;
    private BigDecimal mMin;
    private BigDecimal mMax;
    /** Floor mode: the characters offered and their segment patterns, blank (0) first. */
    private String[] mFloorTexts;
    private int[] mFloorCodes;
    private TextView mValueText;
    private WheelOnClickListener mWheelOnClickListener;

    public WheelWidgetView(Context context, Parameter parameter, String value) {
        this(context, parameter, value, false);
    }

    /**
     * @param value   the current value as shown: a decimal number, "0"/"1" for a bit parameter, or
     *                the floor text
     * @param isFloor true for a floor value shown in seven-segment characters
     */
    public WheelWidgetView(Context context, Parameter parameter, String value, boolean isFloor) {
        super(context);
        mParameter = parameter;
        mIsFloor = isFloor;
        mIsBit = !isFloor && parameter.bitVariable == Parameter.BITVARIABLE_YES;

        float density = getResources().getDisplayMetrics().density;
        int padding = (int) (16 * density);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        setBackgroundColor(Color.WHITE);
        setPadding(padding, padding, padding, padding);
        setClickable(true);

        TextView title = new TextView(context);
        title.setText(parameter.code + "  " + parameter.name);
        title.setTextColor(Color.BLACK);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setGravity(Gravity.CENTER);
        addView(title, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        if (!isFloor && !mIsBit && !TextUtils.isEmpty(parameter.range)) {
            TextView range = new TextView(context);
            String rangeText = parameter.range;
            if (!TextUtils.isEmpty(parameter.unit)) {
                rangeText += " " + parameter.unit;
            }
            range.setText(rangeText);
            range.setTextColor(Color.DKGRAY);
            addView(range, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        }

        LinearLayout wheelsRow = new LinearLayout(context);
        wheelsRow.setOrientation(HORIZONTAL);
        wheelsRow.setGravity(Gravity.CENTER);
        LayoutParams rowParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        rowParams.setMargins(0, padding / 2, 0, padding / 2);
        addView(wheelsRow, rowParams);

        if (isFloor) {
            buildFloorWheels(wheelsRow, value);
        } else if (mIsBit) {
            WheelView wheel = addWheel(wheelsRow, BITS);
            wheel.setCurrentItem("1".equals(value.trim()) ? 1 : 0, false);
            mWheelViews = new WheelView[] {wheel};
        } else {
            buildNumberWheels(wheelsRow, value);
        }

        mValueText = new TextView(context);
        mValueText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        mValueText.setGravity(Gravity.CENTER);
        addView(mValueText, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        LinearLayout buttons = new LinearLayout(context);
        buttons.setOrientation(HORIZONTAL);
        Button back = new Button(context);
        back.setText(R.string.es_dlg_cancel);
        back.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mWheelOnClickListener.onBackBtnClick();
            }
        });
        Button positive = new Button(context);
        positive.setText(R.string.es_dlg_confirm);
        positive.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mWheelOnClickListener.onPositiveBtnClick();
            }
        });
        buttons.addView(back, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        buttons.addView(positive, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        addView(buttons, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        for (WheelView wheel : mWheelViews) {
            wheel.addChangingListener(mChangedListener);
            wheel.addScrollingListener(mScrollListener);
            wheel.addClickingListener(mClickedListener);
        }
        updateValueText();
    }

    /**
     * Sign wheel (when the minimum is negative), integer digit wheels, a point and decimal digit
     * wheels, then the unit. The integer wheels are enough for intDegit digits and for the
     * longest of min, max and the current value.
     */
    private void buildNumberWheels(LinearLayout row, String value) {
        int decimals = mParameter.decDegit;
        mMin = new BigDecimal(mParameter.min.trim());
        mMax = new BigDecimal(mParameter.max.trim());
        BigDecimal current = new BigDecimal(value.trim()).setScale(decimals, RoundingMode.HALF_UP);
        int intDigits = Math.max(Math.max(mParameter.intDegit, 1),
                Math.max(integerLength(mMin), Math.max(integerLength(mMax), integerLength(current))));

        StringBuilder digits = new StringBuilder(current.abs().unscaledValue().toString());
        while (digits.length() < intDigits + decimals) {
            digits.insert(0, '0');
        }

        List<WheelView> wheels = new ArrayList<WheelView>();
        if (mMin.signum() < 0) {
            mSignWheel = addWheel(row, SIGNS);
            mSignWheel.setCurrentItem(current.signum() < 0 ? 1 : 0, false);
            wheels.add(mSignWheel);
        }
        for (int i = 0; i < intDigits + decimals; i++) {
            if (i == intDigits) {
                addLabel(row, ".");
            }
            WheelView wheel = addWheel(row, DIGITS);
            wheel.setCurrentItem(digits.charAt(i) - '0', false);
            wheels.add(wheel);
        }
        if (!TextUtils.isEmpty(mParameter.unit)) {
            addLabel(row, mParameter.unit);
        }
        mWheelViews = wheels.toArray(new WheelView[wheels.size()]);
    }

    /**
     * One wheel per character, at least FLOOR_CHARS, the text right-aligned. The characters are
     * those DataUtil.getFloorParameter knows, found by trying every segment pattern.
     */
    private void buildFloorWheels(LinearLayout row, String value) {
        List<String> texts = new ArrayList<String>();
        List<Integer> codes = new ArrayList<Integer>();
        for (int code = 1; code < 0x80; code++) {
            String text = DataUtil.getFloorParameter(new byte[] {(byte) code});
            if (!"?".equals(text)) {
                int pos = 0;
                while (pos < texts.size() && texts.get(pos).compareTo(text) < 0) {
                    pos++;
                }
                texts.add(pos, text);
                codes.add(pos, code);
            }
        }
        texts.add(0, " ");
        codes.add(0, 0);
        mFloorTexts = texts.toArray(new String[texts.size()]);
        mFloorCodes = new int[codes.size()];
        for (int i = 0; i < mFloorCodes.length; i++) {
            mFloorCodes[i] = codes.get(i);
        }

        int count = Math.max(FLOOR_CHARS, value.length());
        mWheelViews = new WheelView[count];
        for (int i = 0; i < count; i++) {
            mWheelViews[i] = addWheel(row, mFloorTexts);
            int charPos = value.length() - count + i;
            if (charPos >= 0) {
                int index = texts.indexOf(String.valueOf(value.charAt(charPos)));
                mWheelViews[i].setCurrentItem(Math.max(index, 0), false);
            }
        }
    }

    private static int integerLength(BigDecimal value) {
        return value.abs().setScale(0, RoundingMode.DOWN).toPlainString().length();
    }

    private WheelView addWheel(LinearLayout row, String[] items) {
        WheelView wheel = new WheelView(getContext());
        wheel.setAdapter(new ArrayWheelAdapter(items));
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.setMargins(2, 0, 2, 0);
        row.addView(wheel, params);
        return wheel;
    }

    private void addLabel(LinearLayout row, String text) {
        TextView label = new TextView(getContext());
        label.setText(text);
        label.setTextColor(Color.BLACK);
        label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
        row.addView(label, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    public void setWheelOnChangeListener(WheelOnClickListener listener) {
        mWheelOnClickListener = listener;
    }

    public WheelView[] getWheelViews() {
        return mWheelViews;
    }

    /**
     * The value the wheels show, in the board's form, or -101 when it is not valid.
     */
    public long getResult() {
        if (mIsFloor) {
            long code = 0;
            for (WheelView wheel : mWheelViews) {
                code = (code << 8) | mFloorCodes[wheel.getCurrentItem()];
            }
            return code == 0 ? INVALID_RESULT : code;
        }
        if (mIsBit) {
            return mWheelViews[0].getCurrentItem();
        }
        BigDecimal value = getNumber();
        if (value.compareTo(mMin) < 0 || value.compareTo(mMax) > 0) {
            return INVALID_RESULT;
        }
        return value.unscaledValue().longValue();
    }

    /**
     * The number on the wheels, with decDegit decimals.
     */
    private BigDecimal getNumber() {
        StringBuilder digits = new StringBuilder();
        for (WheelView wheel : mWheelViews) {
            if (wheel != mSignWheel) {
                digits.append(DIGITS[wheel.getCurrentItem()]);
            }
        }
        BigDecimal value = new BigDecimal(new BigInteger(digits.toString()), mParameter.decDegit);
        if (mSignWheel != null && mSignWheel.getCurrentItem() == 1) {
            value = value.negate();
        }
        return value;
    }

    /**
     * Shows the value the wheels stand for, in red when it is not valid.
     */
    private void updateValueText() {
        String text;
        if (mIsFloor) {
            StringBuilder sb = new StringBuilder();
            for (WheelView wheel : mWheelViews) {
                sb.append(mFloorTexts[wheel.getCurrentItem()]);
            }
            text = sb.toString().trim();
        } else if (mIsBit) {
            text = BITS[mWheelViews[0].getCurrentItem()];
        } else {
            text = getNumber().toPlainString();
            if (!TextUtils.isEmpty(mParameter.unit)) {
                text += " " + mParameter.unit;
            }
        }
        mValueText.setText(text);
        mValueText.setTextColor(getResult() == INVALID_RESULT ? INVALID_COLOR : VALID_COLOR);
    }

    private final OnWheelChangedListener mChangedListener = new OnWheelChangedListener() {
        @Override
        public void onChanged(WheelView wheel, int oldValue, int newValue) {
            updateValueText();
            if (wheel.getScrollingPerformed()) {
                mValueText.setTextColor(SCROLLING_COLOR);
            }
        }
    };

    private final OnWheelScrollListener mScrollListener = new OnWheelScrollListener() {
        @Override
        public void onScrollingStarted(WheelView wheel) {
            mValueText.setTextColor(SCROLLING_COLOR);
        }

        @Override
        public void onScrollingFinished(WheelView wheel) {
            updateValueText();
        }
    };

    /**
     * A tapped item is turned to the middle.
     */
    private final OnWheelClickedListener mClickedListener = new OnWheelClickedListener() {
        @Override
        public void onItemClicked(WheelView wheel, int itemIndex) {
            wheel.setCurrentItem(itemIndex, true);
        }
    };

    /**
     * Wheel texts from a fixed array.
     */
    private static class ArrayWheelAdapter implements WheelAdapter {
        private final String[] mItems;

        ArrayWheelAdapter(String[] items) {
            mItems = items;
        }

        @Override
        public int getItemsCount() {
            return mItems.length;
        }

        @Override
        public String getItem(int index) {
            return mItems[index];
        }

        @Override
        public int getMaximumLength() {
            int max = 0;
            for (String item : mItems) {
                max = Math.max(max, item.length());
            }
            return max;
        }
    }
}
