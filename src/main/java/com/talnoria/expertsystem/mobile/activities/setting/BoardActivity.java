/*
 * Mirrors a two-row, sixteen-column character screen from the controller over Bluetooth and lets
 * the user press five keys on it. The toggle turns screen mode on or off. Turning it on sends a
 * fixed command five times, stops the heartbeat and sets the screen write state; turning it off
 * undoes those steps. Each key sends the hex string in its tag, and mFeedbackHandler receives the
 * replies. That handler fills both rows and sets the cursor column and visibility, which the blink
 * handler reads every 400 ms to invert one cell on the second row. The blink loop starts in
 * onCreate and runs until onDestroy removes its messages.
 */
package com.talnoria.expertsystem.mobile.activities.setting;

import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.talnoria.expertsystem.mobile.ExpertSystemMobileActivityGroup;
import com.talnoria.expertsystem.mobile.R;
import com.talnoria.expertsystem.mobile.base.BaseActivity;
import com.talnoria.expertsystem.mobile.common.util.CodeUtils;
import com.talnoria.expertsystem.mobile.common.util.DataUtil;
import com.talnoria.expertsystem.mobile.communication.bluetooth.BluetoothService;
import com.talnoria.expertsystem.mobile.communication.bluetooth.CommandCar;
import com.talnoria.expertsystem.mobile.communication.bluetooth.CommunicationDataCar;
import com.talnoria.expertsystem.mobile.dialog.ESDialog;

import java.lang.reflect.Array;

public class BoardActivity extends BaseActivity implements View.OnClickListener{

    /**
     * Milliseconds between blink passes; each pass flips the cursor cell, so a full on-and-off
     * cycle takes 800 ms.
     */
    private static final int CURSOR_BLINK_DURATION = 400;
    private ToggleButton mSwitch;
    /**
     * Indexed [row][column], with rows 0..1 and columns 0..15; setScreenText writes into it and
     * the blink handler recolours row 1.
     */
    private TextView[][] mTVScreenChars;
    /**
     * Cursor column on row 1, taken from feedback; any value outside 0..15 makes the blink handler
     * skip drawing and only reschedule.
     */
    private int mCursorPosition;
    /**
     * Blink phase: when true, the next pass draws the cursor cell inverted (white on black).
     */
    private boolean cursorStatus = false;
    /**
     * Set from the two cursor flag bytes in feedback; while false the cursor cell stays plain.
     */
    private boolean mShowCursor = false;
    boolean flag = true;
    private ESDialog mProgressDialog;
    private Button[] mBtns;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(LayoutParams.FLAG_KEEP_SCREEN_ON,
                LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_board);

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        mSwitch = (ToggleButton) findViewById(R.id.screen_enable_swich);
        // Starts from the activity group's shared screen-mode flag, so coming back to this screen
        // shows the mode already in force.
        mSwitch.setChecked(ExpertSystemMobileActivityGroup.IS_SCREEN_MODE);
        mSwitch.setOnClickListener(this);
        
        LinearLayout[] mScreenLineLayouts = new LinearLayout[]{
                (LinearLayout) findViewById(R.id.screen_line_0),
                (LinearLayout) findViewById(R.id.screen_line_1),
        };
        
        // Array.newInstance with dimensions 2 and 16 builds the same TextView[2][16] that new
        // TextView[2][16] would.
        mTVScreenChars = (TextView[][]) Array.newInstance(TextView.class, 2, 16);
        for (int i = 0; i < 2; i++) {
            for (int j= 0; j < 16; j++) {
                mTVScreenChars[i][j] = new TextView(this);
                // Width 0 with weight 1 gives all 16 cells of a row equal width.
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                        0,
                        LinearLayout.LayoutParams.MATCH_PARENT, 1.0f);
                mTVScreenChars[i][j].setLayoutParams(layoutParams);
                mTVScreenChars[i][j].setGravity(Gravity.CENTER);
                mTVScreenChars[i][j].setText("");
                mTVScreenChars[i][j].setTextColor(Color.BLACK);
                mTVScreenChars[i][j].setTextSize(22);
                mScreenLineLayouts[i].addView(mTVScreenChars[i][j]);
            }
        }
        
        // Each button's tag holds the hex command string that onClick sends for it.
        mBtns = new Button[5];
        mBtns[0] = (Button) findViewById(R.id.blb_btn0);
        mBtns[1] = (Button) findViewById(R.id.blb_btn1);
        mBtns[2] = (Button) findViewById(R.id.blb_btn2);
        mBtns[3] = (Button) findViewById(R.id.blb_btn3);
        mBtns[4] = (Button) findViewById(R.id.blb_btn4);
        for(int i =0; i< mBtns.length; i++) {
            mBtns[i].setOnClickListener(this);
        }
        // Blanks both rows; formatting "" to width 16 yields 16 spaces.
        setScreenText(0, "");
        setScreenText(1, "");
        this.mCursorPosition = 0;
        startCursorBlink();
        
        // Takes the shared service from the activity group when the inherited field is still null.
        if (mBluetoothService == null) {
            mBluetoothService = ExpertSystemMobileActivityGroup.getBluetoothService();
        }
    }

    
    /**
     * Listener for views click event.
     * @param v View object which is the target of clicking.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.screen_enable_swich) {
            ToggleButton stb = (ToggleButton) v;
            ExpertSystemMobileActivityGroup activityGroup = (ExpertSystemMobileActivityGroup) getParent();
            // The toggle has already flipped by the time the click arrives, so isChecked gives the
            // new mode.
            if (stb.isChecked()) {
                initScreenMode();
                showAlertDialog();
            } else {
                // The heartbeat and write state are restored only when a service is available; the
                // shared flag and the screen are cleared either way.
                if (isBluetoothService()) {
                    activityGroup.startHeartBeat();
                    mBluetoothService.setWriteState(BluetoothService.WRITE_STATE_NONE);
                }
                activityGroup.setScreenMode(false);
                setScreenText(0, "");
                setScreenText(1, "");
            }
        }else {
            // Any other click comes from one of the five keys, whose tag is the command to send.
            sendHEXCommand(v.getTag().toString());
        }
    }
    
    /**
     * Shows the screen-mode alert text; its confirm button only calls dismissProgressDialog.
     */
    private void showAlertDialog() {
        ESDialog mESDialog = new ESDialog(this);
        String title = getResources().getString(R.string.es_dlg_prompt);
        String alertInfo = getResources().getString(R.string.blb_alert);
        ESDialog dlg = new ESDialog(this);
        dlg.setTitle(title);
        dlg.setMessage(alertInfo);
        dlg.setPositiveButton(R.string.es_dlg_confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogNo, int which) {
                dismissProgressDialog();
            }
        });
        dlg.show();
    }
    
    /**
     * The shared flag is set before the Bluetooth check, so screen mode is recorded even without a
     * connection. With a service, the command goes out five times, and then the heartbeat stops
     * and the write state switches to screen.
     */
    private void initScreenMode() {
        ExpertSystemMobileActivityGroup activityGroup = (ExpertSystemMobileActivityGroup) getParent();
        activityGroup.setScreenMode(true);
        if (isBluetoothService()) {
            sendHEXCommand("5a9a");
            sendHEXCommand("5a9a");
            sendHEXCommand("5a9a");
            sendHEXCommand("5a9a");
            sendHEXCommand("5a9a");
            activityGroup.stopHeartBeat();
            mBluetoothService.setWriteState(BluetoothService.WRITE_STATE_SCREEN);
        }
    }
    
    private void setScreenText(final int row, String text) {
        // A null text leaves the row as it was.
        if (null != text) {
            // The format right-aligns the text in a width of 16. For example, "AB" becomes 14
            // spaces followed by AB, so cells 14 and 15 show A and B. Longer text is not cut by
            // the format, and the loop shows only its first 16 characters.
            String str = String.format("%1$16s", text);
            for(int i =0; i < 16; i++) {
                char ch = str.charAt(i);
                mTVScreenChars[row][i].setText(String.valueOf(ch));
            }
        }
    }
    
    private void startCursorBlink() {
         mCursorBlinkHandler.sendEmptyMessage(0);
    }
    
    /**
     * Each pass clears the highlight on all of row 1, draws the cursor phase if needed, and
     * reschedules itself after 400 ms, so the loop keeps going even while the column is invalid.
     */
    private Handler mCursorBlinkHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (mCursorPosition >= 0 && mCursorPosition < 16) {
                TextView cursorTV = mTVScreenChars[1][mCursorPosition];
                for (int i = 0; i < mTVScreenChars[1].length; i++) {
                    mTVScreenChars[1][i].setBackgroundColor(Color.TRANSPARENT);
                    mTVScreenChars[1][i].setTextColor(Color.BLACK);
                }
                if (mShowCursor) {
                    if (cursorStatus) {
                        cursorTV.setBackgroundColor(Color.BLACK);
                        cursorTV.setTextColor(Color.WHITE);
                        cursorStatus = false;
                    } else {
                        cursorTV.setBackgroundColor(Color.TRANSPARENT);
                        cursorTV.setTextColor(Color.BLACK);
                        cursorStatus = true;
                    }
                } else {
                    cursorTV.setBackgroundColor(Color.TRANSPARENT);
                }
                this.sendEmptyMessageDelayed(0, CURSOR_BLINK_DURATION);
            } else {
                sendEmptyMessageDelayed(0, CURSOR_BLINK_DURATION);
            }
        }
    };
    
    /**
     * Only messages with what 0x03 and a non-null payload change the screen. Bytes 1..16 fill row
     * 0 and bytes 17..32 fill row 1. Bytes 33 and 34 are the cursor flags, and byte 35 minus 0x40
     * is the cursor column; for example, 0x45 gives column 5.
     */
    private final Handler mFeedbackHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg != null && msg.obj != null) {
                int address = msg.what;
                byte[] feedbackData = (byte[]) msg.obj;
                if (0x03 == address) {
                    byte[] firstLine = new byte[16];
                    byte[] secondLine = new byte[16];
                    System.arraycopy(feedbackData, 1, firstLine, 0, 16);
                    System.arraycopy(feedbackData, 16 + 1, secondLine, 0, 16);
                    setScreenText(0, CodeUtils.bytes2String(firstLine));
                    setScreenText(1, CodeUtils.bytes2String(secondLine));
                    // Java bytes are signed, so only 1..127 count as positive, and values of 0x80
                    // and above leave the cursor hidden.
                    if (0 < feedbackData[16 + 18] || 0 < feedbackData[16 + 17]) {
                        mShowCursor = true;
                    } else {
                        mShowCursor = false;
                    }
                    mCursorPosition = feedbackData[16*2 + 3] - 0x40;
                }
            }
        }
    };
    
    /**
     * Sends only when a service is present. The reply is read through mFeedbackHandler, which is
     * passed along with the command, while the command's own callback just returns 0.
     */
    private void sendHEXCommand(String CommandData) {
        if (isBluetoothService()) {
            CommandCar newCommand= new CommandCar(CommunicationDataCar.DataMeaning.WCR, DataUtil.convertHEXString2bytes(CommandData)) {
                @Override
                public int callback(byte[] feedbackData) {
                    return 0;
                }
            };
            mBluetoothService.writeWcrCommand(newCommand, mFeedbackHandler);
        }
    }
    
    /**
     * 取消progressbar
     */
    private void dismissProgressDialog() {
        // The window check guards the dismiss call; setting the field to null makes any later call
        // do nothing.
        if (mProgressDialog != null && mProgressDialog.getWindow() != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }
    
    @Override 
    protected void onPause() {
        super.onPause();
        dismissProgressDialog();
    }

    @Override
    protected void onDestroy() {
        // Removing the pending blink messages ends the loop, so the handler stops touching the
        // views once the activity is gone.
        mCursorBlinkHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
