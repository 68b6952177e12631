/*
 * Lets the user call the elevator to a chosen floor over Bluetooth and see the controller's
 * result. onCreate first checks the lift status flag. When it is zero, only a tip is shown and
 * nothing is sent. Otherwise readFloorCount asks for the floor count, and the TOTAL_FLOOR reply in
 * mHandler fills mFloorCallStatusList with one row per floor for the ButtonItemAdapter. Tapping a
 * row's button shows a non-cancelable progress dialog and sends an operating command for that
 * floor. The TEST_FLOOR reply closes the dialog and shows the status in a new dialog, and msg.what
 * tells the two kinds of reply apart.
 */
package com.talnoria.expertsystem.mobile.activities.parameter;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ListView;

import com.talnoria.expertsystem.mobile.ExpertSystemMobileActivityGroup;
import com.talnoria.expertsystem.mobile.R;
import com.talnoria.expertsystem.mobile.base.BaseActivity;
import com.talnoria.expertsystem.mobile.base.ButtonItemAdapter;
import com.talnoria.expertsystem.mobile.common.Logger;
import com.talnoria.expertsystem.mobile.common.util.DataUtil;
import com.talnoria.expertsystem.mobile.communication.bluetooth.commandset.OperatingCommand;
import com.talnoria.expertsystem.mobile.communication.bluetooth.commandset.ReadParameterValueCommand;
import com.talnoria.expertsystem.mobile.dialog.ESDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class CallingTestActivity extends BaseActivity {

    private static final String TAG = "CallingTestActivity";

    /**
     * Value of msg.what for the floor-count reply; readFloorCount passes it as both what and arg.
     */
    private static final int TOTAL_FLOOR = 0;

    /**
     * Value of msg.what for the result of a floor call sent through sendOperatingCommand.
     */
    private static final int TEST_FLOOR = 1;

    private static final String TOTAL_FLOOR_ADDRESS = "A000";

    private ListView mCallingTestListView;

    private ButtonItemAdapter mFloorCallingTestAdapter;

    private int mTotalFloorCount = 0;

    /**
     * Backing list shared with mFloorCallingTestAdapter; each map holds a "floor" label and a
     * "status" button text, and the click handler adds one to a row's tag to get its floor.
     */
    private ArrayList<Map<String, String>> mFloorCallStatusList = new ArrayList<Map<String, String>>();

    /**
     * Set by a row click, then dismissed and cleared by the TEST_FLOOR reply; the timeout listener
     * dismisses it without clearing the field.
     */
    private ESDialog mProgressDialog;

    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Logger.d(TAG, "" + msg.obj);
            // A null obj is treated as a timeout for either request; the progress dialog is not
            // closed here and is left to its own ten-second timeout.
            if (msg.obj == null) {
                String timeoutText = getString(R.string.calling_test_running_timeout);
                displayToast(timeoutText);
            } else {
                switch (msg.what) {
                case TEST_FLOOR:
                    // The getWindow() check skips a dialog without a window, and clearing the
                    // field makes a repeated reply skip this block.
                    if (mProgressDialog != null && mProgressDialog.getWindow() != null) {
                        mProgressDialog.dismiss();
                        mProgressDialog = null;
                    }

                    String statusCode = String.valueOf(msg.obj);
                    // Characters 4 and 5 of the reply string hold the status: "00" invalid, "02"
                    // success, "03" failure; any other value closes the progress dialog and shows
                    // nothing. The string must be at least six characters long or substring
                    // throws.
                    String statusCodeNumber = statusCode.substring(4, 6);
                    if ("00".equals(statusCodeNumber)) {// 呼叫无效
                        String statusMessage = getString(R.string.calling_test_invalid);
                        ESDialog dialog = new ESDialog(CallingTestActivity.this);
                        dialog.setTitle(R.string.calling_test_query_status);
                        dialog.setMessage(statusMessage);
                        dialog.setPositiveButton(R.string.setting_btn_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface arg0, int arg1) {

                            }
                        });
                        dialog.show();
                    } else if ("02".equals(statusCodeNumber)) {// 呼叫成功
                        String statusMessage = getString(R.string.calling_test_running_success);
                        ESDialog dialog = new ESDialog(CallingTestActivity.this);
                        dialog.setTitle(R.string.calling_test_query_status);
                        dialog.setMessage(statusMessage);
                        dialog.setPositiveButton(R.string.setting_btn_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface arg0, int arg1) {

                            }
                        });
                        dialog.show();
                    } else if ("03".equals(statusCodeNumber)) {// 呼叫失败
                        // On failure characters 6 and 7 are appended as the code, e.g. a reply
                        // with "03" at 4–5 and "1A" at 6–7 gives a message ending in "1A"; this
                        // needs at least eight characters.
                        String code = statusCode.substring(6, 8);
                        String statusMessage = getString(R.string.calling_test_running_failed)
                                + code;
                        ESDialog dialog = new ESDialog(CallingTestActivity.this);
                        dialog.setTitle(R.string.calling_test_query_status);
                        dialog.setMessage(statusMessage);
                        dialog.setPositiveButton(R.string.setting_btn_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface arg0, int arg1) {

                            }
                        });
                        dialog.show();
                    }

                    break;
                case TOTAL_FLOOR:
                    // The reply object must be a Long; the floor count is its int value, and a
                    // count of zero or less adds no rows.
                    mTotalFloorCount = ((Long) msg.obj).intValue();
                    // Rows are appended to whatever the list already holds, numbered from 1, e.g.
                    // a count of 3 adds rows labelled 1, 2 and 3, each followed by the
                    // querying-end text.
                    for (int i = 1; i <= mTotalFloorCount; ++i) {
                        Map<String, String> item = new HashMap<String, String>();
                        item.put("floor", i + getString(R.string.calling_test_querying_end));
                        item.put("status", getString(R.string.calling_test_click));
                        mFloorCallStatusList.add(item);
                    }
                    // The adapter is created in onCreate after readFloorCount has sent its
                    // request; this call needs it to exist by the time the reply is handled.
                    mFloorCallingTestAdapter.notifyDataSetChanged();
                    break;

                default:
                    break;
                }
            }
        }

    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calling_test);

        // With a flag of zero the method returns before the floor read, list and adapter are set
        // up, so no command is sent from this screen.
        if (mElevatorStatusData.getLiftStatusFlag(this) == 0) {
            findViewById(R.id.calling_test_tip).setVisibility(View.VISIBLE);
            return;
        } else {
            findViewById(R.id.calling_test_tip).setVisibility(View.GONE);
        }
        // Sent before the adapter exists; it also fills mBluetoothService, which
        // sendOperatingCommand uses without fetching it.
        readFloorCount();
        mCallingTestListView = (ListView) findViewById(R.id.calling_test_listview);
        android.view.View.OnClickListener onClickListener = new android.view.View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // show query progress dialog

                String positionString = arg0.getTag().toString();
                // The tag must hold the row position as a decimal string; the floor number is
                // position + 1.
                int position = Integer.parseInt(positionString);

                String titleString = getString(R.string.calling_test_query_status);
                String messageString = getString(R.string.calling_test_querying_front)
                        + (position + 1) + getString(R.string.calling_test_querying_end);
                mProgressDialog = new ESDialog(CallingTestActivity.this);
                mProgressDialog.setTitle(titleString);
                mProgressDialog.setMessage(messageString);
                mProgressDialog.setImage(R.drawable.es_dialog_loading);
                mProgressDialog.setIsAnimation(true);
                mProgressDialog.setCancelable(false);
                // After ten seconds without a result a timeout toast is shown and the dialog
                // dismissed; mProgressDialog still points at it afterwards.
                mProgressDialog.setTimeOut(10000L, new ESDialog.OnTimeOutListener() {

                    @Override
                    public void onTimeOut(ESDialog dialog) {

                        displayToast(getString(R.string.common_time_out));
                        mProgressDialog.dismiss();
                    }
                });
                mProgressDialog.show();

                // FF01
                int code = position + 1;
                // The floor number becomes uppercase hex padded to at least two digits, e.g.
                // position 10 gives floor 11, "B", then "0B" and the code "FF0B".
                String result = Integer.toHexString(code).toUpperCase(); //转换成十六进制
                int length = result.length();
                while(length < 2) {
                    result = "0" + result;
                    length ++;
                }
                String hexString = "FF" + result;
                byte[] codeArray = DataUtil.convertHEXString2bytes(DataUtil
                        .makeCommandCode(hexString));
                // The reply comes back to mHandler as TEST_FLOOR; if the link is down nothing is
                // sent and the progress dialog stays until its timeout.
                sendOperatingCommand(codeArray, mHandler, TEST_FLOOR);
            }
        };
        mFloorCallingTestAdapter = new ButtonItemAdapter(this, mFloorCallStatusList,
                onClickListener);
        mCallingTestListView.setAdapter(mFloorCallingTestAdapter);
    }

    /**
     * Builds a three-byte read request: the first two bytes of the converted code for
     * TOTAL_FLOOR_ADDRESS followed by a fixed 0x01.
     */
    private void readFloorCount() {
        String floorhexString = DataUtil.makeCommandCode(TOTAL_FLOOR_ADDRESS);
        byte[] floorCommand = DataUtil
                .convertHEXString2bytes(floorhexString);
        byte[] command = new byte[3];
        command[0] = floorCommand[0];
        command[1] = floorCommand[1];
        command[2] = 0x01;

        // The reply reaches mHandler with what TOTAL_FLOOR.
        sendReadParameterCommand(command, TOTAL_FLOOR, TOTAL_FLOOR, false);
    }

    /**
     * Method sendReadParameterCommand.<br>
     * <b>功能：</b>发送指令给底层<br>
     * <b>步骤：</b><br>
     * 1. 下发指令<br>
     */
    private void sendReadParameterCommand(byte[] data, int what, int arg, boolean isOnly) {
        // The service is fetched from the activity group on first use and kept in the field; while
        // it is absent or not connected the command is dropped and no reply arrives.
        if (mBluetoothService == null) {
            mBluetoothService = ExpertSystemMobileActivityGroup.getBluetoothService();
        }
        if (mBluetoothService != null && mBluetoothService.isConnected()) {
            ReadParameterValueCommand command = new ReadParameterValueCommand(data, mHandler, what,
                    arg);
            mBluetoothService.sendCommand(command);
        }
    }

    /**
     * Method sendOperatingCommand.<br>
     */
    public void sendOperatingCommand(byte[] data, Handler handler, int what) {

        // Unlike sendReadParameterCommand this does not fetch the service, so it sends only if an
        // earlier read already stored a connected one. The caller's handler and what go into the
        // OperatingCommand with a fixed arg of 1.
        if (mBluetoothService != null && mBluetoothService.isConnected()) {
            OperatingCommand command = new OperatingCommand(data, handler, what,
                    1);

            mBluetoothService.sendCommand(command);
        }
    }

    @Override
    protected void close() {
        finish();
    }

}
