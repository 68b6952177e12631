/*
 * Inflates a title bar with a Bluetooth icon and a selector button, and forwards taps on them to
 * listeners set by the caller. The constructors only keep the context. init must be called once
 * before setBluetoothButtonState or any tap, because it creates and wires the child views. Each
 * listener must be set before its button is tapped, since the click handlers call it directly.
 */
package com.talnoria.expertsystem.mobile.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talnoria.expertsystem.mobile.R;

public class TitleBar extends LinearLayout {
    private Context mContext = null;
    private LinearLayout mRootView = null;
    private ImageView mBluetoothConn = null;
    private TextView mBtnShowSelector = null;
    private OnBluetoothClickListener mOnBluetoothClickListener;
    private OnCommClickedListener mOnCommClickedListener;
    private OnShowSelectorClickListener mOnShowSelectorClickListener;

    public TitleBar(Context context) {
        super(context);
        mContext = context;
    }

    public TitleBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
    }

    /**
     * Inflates without attaching, then adds the bar as a child of this layout so the lookups below
     * find its views.
     */
    public void init() {
        mRootView = (LinearLayout) LayoutInflater.from(mContext).inflate(
                R.layout.title_bar, this, false);
        addView(mRootView);
        
        mBluetoothConn = (ImageView)mRootView.findViewById(R.id.bluetoothBtn);
        mBluetoothConn.setOnClickListener(mBluetoothOnClickListener);

        mBtnShowSelector = (TextView)mRootView.findViewById(R.id.btnShowSelector);
        mBtnShowSelector.setOnClickListener(mShowSelectorClickListener);
    }

    /**
     * Shows the connected icon for state 3 and the disconnected icon for state 4.
     */
    public void setBluetoothButtonState(int state) {
        // Any state other than 3 or 4 leaves the current icon unchanged.
        switch (state) {
            case 3:
                mBluetoothConn.setImageResource(R.drawable.btn_home_find_blue_tooth_connected);
                break;
            case 4:
                mBluetoothConn.setImageResource(R.drawable.btn_home_find_blue_tooth_disconnected);
                break;
        }
    }

    /**
     * Forwards the icon tap, with the tapped view, to the listener set by
     * setOnBluetoothClickListener.
     */
    private OnClickListener mBluetoothOnClickListener = new OnClickListener() {
        @Override
        public void onClick(View arg0) {
            mOnBluetoothClickListener.onClick(arg0);
        }
    };

    private OnClickListener mCommOnClickListener = new OnClickListener() {
        @Override
        public void onClick(View arg0) {
            mOnCommClickedListener.onClick(arg0);
        }
    };

    /**
     * Forwards the selector button tap in the same way, to the listener set by
     * setOnShowSelectorClickListener.
     */
    private OnClickListener mShowSelectorClickListener = new OnClickListener() {
        @Override
        public void onClick(View arg0) {
            mOnShowSelectorClickListener.onClick(arg0);
        }
    };

    public void setOnBluetoothClickListener(OnBluetoothClickListener listener) {
        mOnBluetoothClickListener = listener;
    }

    public void setOnBackHomeClickListener(OnCommClickedListener listener) {
        mOnCommClickedListener = listener;
    }

    public void setOnShowSelectorClickListener(
            OnShowSelectorClickListener listener) {
        mOnShowSelectorClickListener = listener;
    }

    public interface OnShowSelectorClickListener {
        void onClick(View v);
    }

    public interface OnCommClickedListener {
        void onClick(View v);
    }

    public interface OnBluetoothClickListener {
        void onClick(View v);
    }
}
