package com.talnoria.expertsystem.mobile.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView class which is used to display the system scroll text view.
 *
 */
public class AlwaysMarqueeTextView extends TextView {
    public AlwaysMarqueeTextView(Context context) {
        super(context);
    }

    public AlwaysMarqueeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AlwaysMarqueeTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * TextView's marquee only scrolls while the view reports focus. Answering true keeps the text
     * scrolling even when another view actually holds focus.
     */
    @Override
    public boolean isFocused() {
        //Make sure that the view will has focus and that can scroll system.
        return true;
    }
}
