/*
 * Shows the running state of a car: mode, floor, speed with animated up and down arrows, door
 * state, load status and a twins text. init must run first, because it inflates the layout and
 * finds every child view the other methods use. Callers post updates through changeInfoBar, which
 * wraps the key and text in a Message. The Handler applies that message on its Looper's thread, so
 * updates may come from other threads. showText and hiddenText hide or show the detail fields, but
 * only while the shared BluetoothService reports a connection.
 */
package com.talnoria.expertsystem.mobile.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talnoria.expertsystem.mobile.ExpertSystemMobileActivityGroup;
import com.talnoria.expertsystem.mobile.R;
import com.talnoria.expertsystem.mobile.communication.bluetooth.BluetoothService;
import com.talnoria.expertsystem.mobile.views.gifview.GifView;

/**
 * Used to display the information of all the running state parameters. ex
 * parameters include the current Floor, speed of car and mode. The update
 * information will be parsed and displayed on the infoBar immediately.
 *
 */
public class InfoBar extends LinearLayout {

    private Context mContext = null;
    private LinearLayout mRootView = null;

    private TextView mMode;
    private TextView mFloor;
    private TextView mSpeed;
    private TextView mDoorStatus;
    private TextView mCarStatus;
    private TextView mTwins;

    private GifView mSpeedArrowUp;
    private GifView mSpeedArrowDown;

    /**
     * These are the message keys for changeInfoBar. Each value selects one case in mHandler, and
     * any other value only logs an error.
     */
    public static final int INFO_MODE_CHANGED = 1;
    public static final int INFO_FLOOR_NO_CHANGED = 2;
    public static final int INFO_SPEED_CHANGED = 3;
    public static final int INFO_DOOR_STATUS_CHANGED = 4;
    public static final int INFO_CAR_STATUS_CHANGED = 5;
    public static final int INFO_CAR_STATUS_BLUETOOTH_DISCONNECT = 6;
    public static final int INFO_CAR_STATUS_SCREEN_MODE = 7;
    public static final int INFO_TWINS_CHANGED = 8;

    private static final String TAG = "InfoBar";
    /**
     * The Handler is bound to the Looper of the thread that constructs this view. A message's what
     * picks an INFO_ key, and its obj carries the display text as a String.
     */
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case INFO_MODE_CHANGED:
                    mMode.setText((CharSequence) msg.obj);
                    mMode.setTextColor(Color.WHITE);
                    break;
                case INFO_FLOOR_NO_CHANGED:
                    // For example, obj "3" shows " 3" followed by the localized floor suffix.
                    mFloor.setText(" " + (CharSequence) msg.obj + mContext.getString(R.string.info_bar_floor_name));
                    break;
                case INFO_SPEED_CHANGED:
                    mSpeed.setText(   " "+(CharSequence)msg.obj );
                    String speedValues;
                    // The text must contain "m/s" with a number before it. For example, "-0,75
                    // m/s" becomes "-0.75 m/s" once the comma is replaced, and then "-0.75" after
                    // the cut at "m/s" and the trim. That value parses below zero, so the down
                    // arrow plays.
                    speedValues = "" + msg.obj;
                    speedValues = speedValues.replace(",", ".");
                    speedValues = speedValues.substring(0, speedValues.indexOf("m/s")).trim();

                    // A positive speed animates the up arrow and hides the down arrow, and a
                    // negative speed does the reverse. Exactly zero hides both arrows through
                    // clearSpeedArrow.
                    if ((Double.valueOf(speedValues)) > 0) {
                        mSpeedArrowUp.setVisibility(View.VISIBLE);
                        mSpeedArrowUp.play();
                        mSpeedArrowDown.stop();
                        mSpeedArrowDown.setVisibility(View.GONE);
                    } else if ((Double.valueOf(speedValues)) < 0) {
                        mSpeedArrowUp.setVisibility(View.GONE);
                        mSpeedArrowDown.setVisibility(View.VISIBLE);
                        mSpeedArrowUp.stop();
                        mSpeedArrowDown.play();
                    } else {
                        clearSpeedArrow();
                    }
                    break;
                case INFO_DOOR_STATUS_CHANGED:
                    mDoorStatus.setText(" " +(CharSequence) msg.obj);
                    break;
                case INFO_CAR_STATUS_CHANGED:

                    String shareConfig = "";
                    shareConfig = "" + msg.obj;
                    // Only the full-load or overload string is shown, compared after trimming, and
                    // each break leaves the switch early. Any other value blanks the status to a
                    // single space.
                    if (mContext.getString(R.string.debugtool_fullload).equals(shareConfig.trim())) {
                        mCarStatus.setText(" "+mContext.getString(R.string.debugtool_fullload));
                        break;
                    }

                    if (mContext.getString(R.string.debugtool_overload).equals(shareConfig.trim())) {
                        mCarStatus.setText(" "+mContext.getString(R.string.debugtool_overload));
                        break;
                    }

                    mCarStatus.setText(" ");
                    break;
                // Disconnect and screen mode both blank every field and stop the arrows. They
                // differ only in the mode text and its colour, which is yellow for the lost
                // connection.
                case INFO_CAR_STATUS_BLUETOOTH_DISCONNECT:
                    mMode.setText(R.string.info_bar_bluetooth_unconnect);
                    mMode.setTextColor(Color.YELLOW);
                    mFloor.setText("");
                    mSpeed.setText("");
                    mDoorStatus.setText("");
                    mCarStatus.setText("");
                    mTwins.setText("");
                    clearSpeedArrow();
                    break;
                case INFO_CAR_STATUS_SCREEN_MODE:
                    mMode.setText(R.string.blb_infobar_title);
                    mMode.setTextColor(Color.WHITE);
                    mFloor.setText("");
                    mSpeed.setText("");
                    mDoorStatus.setText("");
                    mCarStatus.setText("");
                    mTwins.setText("");
                    clearSpeedArrow();
                    break;
                case INFO_TWINS_CHANGED:
                    mTwins.setText((CharSequence) msg.obj);
                    break;
                default:
                    Log.e(TAG, "KEY not found");
                    break;
            }
        }

    };


    public InfoBar(Context context) {
        super(context);
        mContext = context;
    }

    public InfoBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
    }


    /**
     * Call this once before any update, because the handler and showText/hiddenText dereference
     * the views found here.
     */
    public void init() {
        // Inflating against this with attachToRoot false gives the root layout params from this
        // bar. The explicit addView then attaches it.
        mRootView = (LinearLayout) LayoutInflater.from(mContext).inflate(R.layout.info_bar, this, false);
        addView(mRootView);
        mTwins = (TextView) mRootView.findViewById(R.id.info_twins);
        mMode = (TextView) mRootView.findViewById(R.id.info_mode);
        mFloor = (TextView) mRootView.findViewById(R.id.info_floor);
        mSpeed = (TextView) mRootView.findViewById(R.id.info_speed);

        mSpeedArrowUp = (GifView) mRootView.findViewById(R.id.info_speed_arrow_up);
        mSpeedArrowDown = (GifView) mRootView.findViewById(R.id.info_speed_arrow_down);
        mSpeedArrowUp.setGif(R.drawable.speed_arrow_up);
        mSpeedArrowDown.setGif(R.drawable.speed_arrow_down);

        mDoorStatus = (TextView) mRootView.findViewById(R.id.info_door_status);
        mCarStatus = (TextView) mRootView.findViewById(R.id.info_car_status);

        // The bar starts with the same yellow not-connected mode text that
        // INFO_CAR_STATUS_BLUETOOTH_DISCONNECT uses.
        mMode.setText(R.string.info_bar_bluetooth_unconnect);
        mMode.setTextColor(Color.YELLOW);
    }

    /**
     * @param infoKey   Refers to the need to update the message type, this type please refer to the INFO_ *
     * @param infoStr   Values need to be displayed
     */
    public void changeInfoBar(int infoKey, String infoStr) {
        // Posting a message instead of touching views directly lets callers on any thread update
        // the bar. Messages are applied in the order they are queued.
        Message msg = new Message();
        msg.what = infoKey;
        msg.obj = infoStr;
        mHandler.sendMessage(msg);
    }

    /**
     * With a live connection, this shows the examination mode text and hides every other text
     * field, leaving the speed arrows as they are. Without a service or a connection, nothing
     * changes.
     */
    public void showText() {
        BluetoothService service = ExpertSystemMobileActivityGroup.getBluetoothService();
        if (service != null && service.isConnected()) {
            mMode.setText(R.string.info_bar_examination);
            mMode.setTextColor(Color.WHITE);

            mFloor.setVisibility(View.GONE);
            mSpeed.setVisibility(View.GONE);
            mDoorStatus.setVisibility(View.GONE);
            mCarStatus.setVisibility(View.GONE);
            mTwins.setVisibility(View.GONE);
        }
    }

    /**
     * When connected, this undoes showText: the text fields become visible again and the mode
     * shows the reading status. Their contents are not refreshed here.
     */
    public void hiddenText() {
        BluetoothService service = ExpertSystemMobileActivityGroup.getBluetoothService();
        if (service != null && service.isConnected()) {
            mTwins.setVisibility(View.VISIBLE);
            mFloor.setVisibility(View.VISIBLE);
            mSpeed.setVisibility(View.VISIBLE);
            mDoorStatus.setVisibility(View.VISIBLE);
            mCarStatus.setVisibility(View.VISIBLE);
            mMode.setText(R.string.info_bar_reading);
            mMode.setTextColor(Color.WHITE);
        }

    }

    /**
     * The null checks let this run even before init has found the arrow views.
     */
    private  void clearSpeedArrow() {
        if(mSpeedArrowUp!=null){
            mSpeedArrowUp.setVisibility(View.GONE);
            mSpeedArrowUp.stop();
        }

        if(mSpeedArrowDown!=null){
            mSpeedArrowDown.setVisibility(View.GONE);
            mSpeedArrowDown.stop();
        }
    }

}
