package com.talnoria.expertsystem.mobile.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.WindowManager;

/**
 * A one-line text that runs from the right edge to the left, over the whole screen width, and
 * starts again once it has left the view. Scrolling starts with {@link #init(WindowManager)}.
 */
public class AutoScrollTextView extends AlwaysMarqueeTextView {
    /** Frame interval of the scrolling, in milliseconds. */
    private static final long FRAME_DELAY = 30L;

    private float mViewWidth = 0f;
    private float mStep = 0f;
    private float mStepSize;
    private boolean mIsStarting = false;

    public AutoScrollTextView(Context context) {
        super(context);
    }

    public AutoScrollTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AutoScrollTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Takes the screen width from the window manager as the running distance and starts
     * scrolling. The text is read on every frame, so a later setText is picked up.
     */
    public void init(WindowManager windowManager) {
        DisplayMetrics metrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(metrics);
        mViewWidth = metrics.widthPixels;
        // About one pixel per frame on a medium density screen.
        mStepSize = metrics.density;
        mStep = 0f;
        mIsStarting = true;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (!mIsStarting) {
            super.onDraw(canvas);
            return;
        }
        Paint paint = getPaint();
        paint.setColor(getCurrentTextColor());
        String text = getText().toString();
        float textLength = paint.measureText(text);
        // Baseline centred vertically within the padding.
        Paint.FontMetrics fm = paint.getFontMetrics();
        float contentHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        float y = getPaddingTop() + (contentHeight - (fm.descent - fm.ascent)) / 2f - fm.ascent;
        canvas.drawText(text, mViewWidth - mStep, y, paint);

        mStep += mStepSize;
        // Once the text has run fully off the left edge it comes back from the right.
        if (mStep > mViewWidth + textLength) {
            mStep = 0f;
        }
        postInvalidateDelayed(FRAME_DELAY);
    }
}
