package com.talnoria.expertsystem.mobile.views.switherwidget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The on/off switch of the switch-list rows. The platform Switch does the drawing, the dragging
 * and the checked-change callbacks; this class only gives the rows a type of their own.
 */
public class Switch extends android.widget.Switch {

    public Switch(Context context) {
        super(context);
    }

    public Switch(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
