package com.talnoria.expertsystem.mobile.views;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * A ScrollView whose content is a column of guide screens, each as tall as the view itself.
 * {@link #snapToScreen(int, int)} brings one screen into view. The screen shown is reported to
 * the hosting activity when it implements {@link OnViewChangeListener}.
 */
public class GuideScrollView extends ScrollView {

    /**
     * Told which guide screen is now shown.
     */
    public interface OnViewChangeListener {
        void OnViewChange(int view);
    }

    public GuideScrollView(Context context) {
        super(context);
    }

    public GuideScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Scrolls to the given screen. A negative duration uses the default smooth scroll, 0 jumps
     * straight there and a positive value animates over that many milliseconds.
     */
    public void snapToScreen(int whichScreen, int duration) {
        int target = whichScreen * getHeight();
        if (duration < 0) {
            smoothScrollTo(0, target);
        } else if (duration == 0) {
            scrollTo(0, target);
        } else {
            ObjectAnimator.ofInt(this, "scrollY", getScrollY(), target).setDuration(duration).start();
        }
        if (getContext() instanceof OnViewChangeListener) {
            ((OnViewChangeListener) getContext()).OnViewChange(whichScreen);
        }
    }
}
