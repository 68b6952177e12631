package com.talnoria.expertsystem.mobile.views;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

/**
 * A horizontal RadioGroup drawn as one bar of joined segments: each RadioButton loses its circle
 * and gets an outlined box, the first and last with rounded outer corners. The checked segment is
 * filled with the tint colour and shows its text in white.
 */
public class SegmentedGroup extends RadioGroup {
    private static final int TINT_COLOR = 0xFF33B5E5;
    private static final float CORNER_RADIUS_DP = 5f;
    private static final float BORDER_WIDTH_DP = 1f;

    private float mCornerRadius;
    private int mBorderWidth;

    public SegmentedGroup(Context context) {
        super(context);
        init();
    }

    public SegmentedGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        float density = getResources().getDisplayMetrics().density;
        mCornerRadius = CORNER_RADIUS_DP * density;
        mBorderWidth = Math.max(1, Math.round(BORDER_WIDTH_DP * density));
        setOrientation(HORIZONTAL);
    }

    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        updateBackground();
    }

    @Override
    public void onViewRemoved(View child) {
        super.onViewRemoved(child);
        updateBackground();
    }

    /**
     * Restyles every RadioButton child according to its place in the row.
     */
    private void updateBackground() {
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            if (!(child instanceof RadioButton)) {
                continue;
            }
            RadioButton button = (RadioButton) child;
            float left = i == 0 ? mCornerRadius : 0f;
            float right = i == count - 1 ? mCornerRadius : 0f;
            // top-left, top-right, bottom-right, bottom-left
            float[] radii = {left, left, right, right, right, right, left, left};

            StateListDrawable background = new StateListDrawable();
            background.addState(new int[] {android.R.attr.state_checked}, makeSegment(radii, TINT_COLOR));
            background.addState(new int[] {}, makeSegment(radii, Color.WHITE));
            button.setBackground(background);
            button.setButtonDrawable(null);
            button.setGravity(Gravity.CENTER);
            button.setTextColor(new ColorStateList(
                    new int[][] {{android.R.attr.state_checked}, {}},
                    new int[] {Color.WHITE, TINT_COLOR}));

            // Neighbouring segments share one border line.
            LayoutParams params = (LayoutParams) button.getLayoutParams();
            if (params != null) {
                params.setMargins(i == 0 ? 0 : -mBorderWidth, 0, 0, 0);
                button.setLayoutParams(params);
            }
        }
    }

    private GradientDrawable makeSegment(float[] radii, int fillColor) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setCornerRadii(radii);
        drawable.setColor(fillColor);
        drawable.setStroke(mBorderWidth, TINT_COLOR);
        return drawable;
    }
}
