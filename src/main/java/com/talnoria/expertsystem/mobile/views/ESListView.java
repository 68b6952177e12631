/*
 * A ListView that switches its selector to the listview_item_last_select drawable whenever a touch
 * goes down on a list item, then lets the normal list touch handling run.
 */
package com.talnoria.expertsystem.mobile.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.AdapterView;
import android.widget.ListView;

import com.talnoria.expertsystem.mobile.R;

/**
 * ESListView used to perform special processing for touch events when the user.
 */
public class ESListView extends ListView {
    public ESListView(Context context) {
        super(context);
    }

    public ESListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ESListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Only the initial ACTION_DOWN is checked, and touches on empty space leave the selector
        // as it was. The event always goes on to ListView, so whether the touch is intercepted
        // does not change.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            final int x = (int) ev.getX();
            final int y = (int) ev.getY();
            int itemNumber = pointToPosition(x, y);
            if (itemNumber != AdapterView.INVALID_POSITION) {
                setSelector(R.drawable.listview_item_last_select);
            }
        }
        return super.onInterceptTouchEvent(ev);
    }


}
