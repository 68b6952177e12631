/*
 * Reads the state of four communication links from the controller over Bluetooth and shows each as
 * OK, ET or ER in its own block. A run starts on create and from the test button. readStatus1
 * disables the button, clears the texts, shows a non-cancelable progress dialog and sends the
 * first read. mReadParameterHandler handles that reply with what 0, splits it into four two-bit
 * codes in mCondition, then calls readStatus2. The reply to that read, with what 1, paints the
 * blocks from mCondition, closes the dialog and enables the button again. Tapping a block shows a
 * detail dialog chosen by whether its status reads OK.
 */
package com.talnoria.expertsystem.mobile.activities.parameter;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talnoria.expertsystem.mobile.ExpertSystemMobileActivityGroup;
import com.talnoria.expertsystem.mobile.R;
import com.talnoria.expertsystem.mobile.base.BaseActivity;
import com.talnoria.expertsystem.mobile.common.util.DataUtil;
import com.talnoria.expertsystem.mobile.communication.bluetooth.commandset.ReadParameterValueCommand;
import com.talnoria.expertsystem.mobile.dialog.ESDialog;

public class CommunicationTestActivity extends BaseActivity {

    /**
     * Queried first; its reply carries the four link codes.
     */
    private static final String COMMUNICATION_ADDRESS1 = "C065";

    /**
     * Queried second, only after a non-null first reply; the value of its reply is not read, only
     * its arrival triggers the display.
     */
    private static final String COMMUNICATION_ADDRESS2 = "C060";

    /**
     * Four two-character binary codes, filled by the what 0 reply and read by the what 1 reply;
     * index i matches mStatusTV[i] and mBlocks[i].
     */
    private String[] mCondition = new String[4];

    private TextView[] mStatusTV = new TextView[4];

    private RelativeLayout[] mBlocks = new RelativeLayout[4];

    private Button mTestButton;

    private Button mBackButton;

    private ESDialog mProgressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_communication_test);

        mTestButton = (Button) findViewById(R.id.communication_test_button_test);
        mBackButton = (Button) findViewById(R.id.communication_back_button_back);

        mStatusTV[0] = (TextView) findViewById(R.id.communication_test_status0);
        mStatusTV[1] = (TextView) findViewById(R.id.communication_test_status1);
        mStatusTV[2] = (TextView) findViewById(R.id.communication_test_status2);
        mStatusTV[3] = (TextView) findViewById(R.id.communication_test_status3);

        mBlocks[0] = (RelativeLayout) findViewById(R.id.communication_test_block0);
        mBlocks[1] = (RelativeLayout) findViewById(R.id.communication_test_block1);
        mBlocks[2] = (RelativeLayout) findViewById(R.id.communication_test_block2);
        mBlocks[3] = (RelativeLayout) findViewById(R.id.communication_test_block3);

        for (RelativeLayout view : mBlocks) {
            // Each block gets its own listener, which picks the link from the block's tag parsed
            // as an int.
            view.setOnClickListener(new CommunicationListener());
        }
        // The first run starts as soon as the views are bound; it does nothing while the link is
        // down.
        readStatus1();// start Read

        mTestButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Reruns the whole two-step read.
                readStatus1();
            }

        });

        mBackButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                onBackPressed();
            }

        });

    }

    /**
     * Method readStatus1.<br>
     * <b>功能：</b>第一条指令
     */
    private void readStatus1() {
        // The button is disabled while a read is under way and re-enabled once it ends. While the
        // link is down it stays clickable.
        if (mBluetoothService == null) {
            mBluetoothService = ExpertSystemMobileActivityGroup.getBluetoothService();
        }
        if (mBluetoothService != null && mBluetoothService.isConnected()) {
            mTestButton.setClickable(false);
            // Only the texts are cleared; block backgrounds keep the last result until new codes
            // are painted.
            clearStatus();

            mProgressDialog = new ESDialog(CommunicationTestActivity.this);
            mProgressDialog.setTitle(R.string.communication_test_detail_waiting_title);
            mProgressDialog.setMessage(R.string.communication_test_detail_waiting_message);
            mProgressDialog.setImage(R.drawable.es_dialog_loading);
            mProgressDialog.setIsAnimation(true);
            mProgressDialog.setCancelable(false);
            // If no result comes within ten seconds the dialog closes and the button is enabled
            // again.
            mProgressDialog.setTimeOut(10000L, new ESDialog.OnTimeOutListener() {

                @Override
                public void onTimeOut(ESDialog dialog) {
                    displayToast(getString(R.string.common_time_out));
                    dialog.dismiss();
                    mTestButton.setClickable(true);
                }
            });
            mProgressDialog.show();

            String hexString = DataUtil.makeCommandCode(COMMUNICATION_ADDRESS1);

            byte[] data = DataUtil.convertHEXString2bytes(hexString);

            byte[] newData = new byte[3];

            newData[0] = data[0];
            newData[1] = data[1];
            // The third byte is fixed at 1; the reply arrives with what 0 and arg -1.
            newData[2] = 1;

            sendReadParameterCommand(newData, 0, -1, false);
        }
    }

    /**
     * Method readStatus2.<br>
     * <b>功能：</b>On the basis of the first instruction response result, receiving
     * data correctly, the second instruction should be sent.
     */
    private void readStatus2() {
        String hexString = DataUtil.makeCommandCode(COMMUNICATION_ADDRESS2);

        byte[] data = DataUtil.convertHEXString2bytes(hexString);

        // Six bytes are allocated but only the first three are set, so the last three stay zero;
        // the third byte here is 4.
        byte[] newData = new byte[6];

        newData[0] = data[0];
        newData[1] = data[1];
        newData[2] = 0x4;

        // what 1 routes this reply to the display step; if the link is down nothing is sent and
        // only the progress dialog's timeout enables the button again.
        sendReadParameterCommand(newData, 1, -1, false);

    }

    private final Handler mReadParameterHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            // A null obj ends the chain: readStatus2 is not sent, the dialog closes and the
            // button is enabled again.
            if (msg.obj == null) {

                String timeoutText = getResources().getString(
                        R.string.setupwizard_dialog_reddelay_failure);
                displayToast(timeoutText);
                dismissProgressDialog();
                mTestButton.setClickable(true);
            } else {

                if (msg.what == 0) {

                    // The value must be a Long. Its binary digits are parsed as a decimal int and
                    // zero-padded to eight characters, e.g. 5 gives "101", then 101, then
                    // "00000101". Values of 1024 and above have eleven or more binary digits and
                    // make parseInt throw NumberFormatException; values from 256 to 1023 give more
                    // than eight digits and only the first eight are used.
                    long value = (Long) msg.obj;
                    String snumber = String.format("%08d",
                            Integer.parseInt(Long.toBinaryString(value)));
                    for (int i = 0; i < 4; ++i) {

                        // Splits the eight digits into four pairs from the most significant end,
                        // so pair 0 is bits 7–6 and pair 3 is bits 1–0.
                        mCondition[i] = snumber.substring(2 * i, 2 * (i + 1));
                    }
                    // this is for reversal
                    String temp = mCondition[1];
                    // Swapping pairs 1 and 2 puts bits 3–2 at index 1 and bits 5–4 at index 2;
                    // with 5 the codes become "00", "01", "00", "01".
                    mCondition[1] = mCondition[2];
                    mCondition[2] = temp;

                    // The second read goes out only after a non-null first reply; readStatus2 sets
                    // up no dialog or timeout of its own and relies on the one from readStatus1.
                    readStatus2();
                }

                if (msg.what == 1) {
                    for (int i = 0; i < 4; i++) {

                        // "00" shows OK with the ok background; "10" shows ET, and "11" and "01"
                        // show ER, all three with the error background. Any other value leaves the
                        // text empty and the background unchanged.
                        if ("00".equals(mCondition[i])) {

                            mStatusTV[i].setText("OK");
                            mBlocks[i].setBackgroundResource(R.drawable.communication_background_ok);
                        } else if ("10".equals(mCondition[i])) {
                            mStatusTV[i].setText("ET");
                            mBlocks[i]
                                    .setBackgroundResource(R.drawable.communication_background_err);
                        } else if ("11".equals(mCondition[i])) {
                            mStatusTV[i].setText("ER");
                            mBlocks[i]
                                    .setBackgroundResource(R.drawable.communication_background_err);
                        } else if ("01".equals(mCondition[i])) {
                            mStatusTV[i].setText("ER");
                            mBlocks[i]
                                    .setBackgroundResource(R.drawable.communication_background_err);
                        }
                    }
                    dismissProgressDialog();
                    mTestButton.setClickable(true);
                }
            }
        }
    };

    private void clearStatus() {
        for (TextView status : mStatusTV) {
            status.setText("");
        }
    }

    private void dismissProgressDialog() {
        // The getWindow() check skips a dialog without a window, and clearing the field makes a
        // second call do nothing.
        if (mProgressDialog != null && mProgressDialog.getWindow() != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }

    /**
     * Reads the tapped view's tag as an int: 0 to 3 pick that link's title and its ok or error
     * detail, and any other int shows the generic failure dialog.
     */
    public class CommunicationListener implements View.OnClickListener {

        @Override
        public void onClick(View arg0) {
            String tag = String.valueOf(arg0.getTag());
            String title;
            String message;
            switch (Integer.parseInt(tag)) {
            case 0:
                title = getString(R.string.communication_test_item0);

                // Only a status text equal to "OK" gives the ok detail, so a cleared or
                // never-filled block shows the error detail.
                if ("OK".equals(mStatusTV[0].getText())) {
                    message = getString(R.string.communication_test_detail_ok0);
                } else {
                    message = getString(R.string.communication_test_detail_er0);
                }
                break;
            case 1:
                title = getString(R.string.communication_test_item1);
                if ("OK".equals(mStatusTV[1].getText())) {
                    message = getString(R.string.communication_test_detail_ok1);
                } else {
                    message = getString(R.string.communication_test_detail_er1);
                }
                break;
            case 2:
                title = getString(R.string.communication_test_item2);
                if ("OK".equals(mStatusTV[2].getText())) {
                    message = getString(R.string.communication_test_detail_ok2);
                } else {
                    message = getString(R.string.communication_test_detail_er2);
                }
                break;
            case 3:
                title = getString(R.string.communication_test_item3);
                if ("OK".equals(mStatusTV[3].getText())) {
                    message = getString(R.string.communication_test_detail_ok3);
                } else {
                    message = getString(R.string.communication_test_detail_er3);
                }
                break;

            default:
                title = getString(R.string.communication_test_detail_failed_title);
                message = getString(R.string.communication_test_detail_failed_message);
                break;
            }
            ESDialog dialog = new ESDialog(CommunicationTestActivity.this);
            dialog.setTitle(title);
            dialog.setMessage(message);
            dialog.setPositiveButton(R.string.setting_btn_ok, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface arg0, int arg1) {

                }
            });
            dialog.show();
        }

    }

    /**
     * Method sendReadParameterCommand.<br>
     * <b>功能：</b>发送指令给底层<br>
     * <b>步骤：</b><br>
     * 1. 下发指令<br>
     */
    private void sendReadParameterCommand(byte[] data, int what, int arg, boolean isOnly) {
        // Same lazy fetch as in readStatus1; with no connected service the request is dropped and
        // no reply reaches mReadParameterHandler.
        if (mBluetoothService == null) {
            mBluetoothService = ExpertSystemMobileActivityGroup.getBluetoothService();
        }
        if (mBluetoothService != null && mBluetoothService.isConnected()) {
            // Both reads reply to mReadParameterHandler, whose what 0 and what 1 branches tell
            // them apart.
            ReadParameterValueCommand command = new ReadParameterValueCommand(data,
                    mReadParameterHandler, what, arg);
            mBluetoothService.sendCommand(command);
        }
    }

    @Override
    protected void close() {
        finish();
    }

}
