/*
 * Runs a four-run balance test on an elevator controller through the Bluetooth service. The car
 * runs fully loaded down and then up, then empty down and then up, and the averages recorded on
 * those runs give a percentage that passes from 40 to 50. Start begins a reply chain in mHandler:
 * the total floor count, then a floor table that must enable the bottom and top floors, then the
 * U0-01 value that sets the sampling window, then a prompt for two numbers whose ratio scales the
 * result. startCheck registers a curve reader whose samples reach mHandler with what 4, while
 * mTimerHandler calls the car to the end floor of the current run once a second. mExecuteIndex
 * ties these together: each stop after sampling writes one CSV file and advances the index, and at
 * 2 and at 4 the user is asked whether to go on.
 */
package com.talnoria.expertsystem.mobile.activities.parameter.ibl6.test;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.talnoria.expertsystem.mobile.R;
import com.talnoria.expertsystem.mobile.base.BaseActivity;
import com.talnoria.expertsystem.mobile.common.DataUtil;
import com.talnoria.expertsystem.mobile.common.MathExtend;
import com.talnoria.expertsystem.mobile.common.util.ArrayUtils;
import com.talnoria.expertsystem.mobile.communication.bluetooth.command.WriteInnerCommand;
import com.talnoria.expertsystem.mobile.dialog.ESDialog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Pattern;

/**
 * 功能 ：平衡系数测试
 */
public class BalanceCoefficientActivity extends TestBaseActivity implements View.OnClickListener {

    /**
     * Maps floor numbers 1 to 64 to "byte_bit" keys into the 8-byte floor table; onCreate fills it
     * and READ_TABLE reads it.
     */
    private HashMap<Integer, String> mFloorBitMap = new HashMap<>();

    private Button mBtnStart;
    private Button mBtnStop;

    private TextView tv_notice_1;
    private TextView tv_notice_2;
    private TextView tv_notice_3;
    private TextView tv_notice_4;

    /**
     * Built on the first startCheck and then reused, so stopCheck unregisters the same instance
     * that was registered.
     */
    private ReadCurveCommand mReadCurveCommand;

    // 满载下行
    private final static int FULL_DOWN = 0;
    // 满载上行
    private final static int FULL_UP = 1;
    // 空载下行
    private final static int EMPTY_DOWN = 2;
    // 空载上行
    private final static int EMPTY_UP = 3;

    /**
     * File names under getTestRecordDir, one per run and chosen by mExecuteIndex; each run
     * overwrites its own file, and calculate reads all four back.
     */
    private final static String FULL_DOWN_FILE_NAME = "fullDown.csv";
    private final static String FULL_UP_FILE_NAME = "fullUp.csv";
    private final static String EMPTY_DOWN_FILE_NAME = "emptyDown.csv";
    private final static String EMPTY_UP_FILE_NAME = "emptyUp.csv";

    /**
     * Half the U0-01 reading; samples are kept only while the first reading stays strictly within
     * 0.1 of it, between mRangeBottom and mRangeTop.
     */
    private float mSXW = 0;
    private float mRangeTop = 0f;
    private float mRangeBottom = 0f;
    /**
     * Current run: 0 and 1 are the full-load runs, 2 and 3 the empty runs, and 4 means all are
     * done. A failed run sends it back to 0 or 2, so the whole load phase repeats.
     */
    private int mExecuteIndex = 0;
    /**
     * Ratio of the first entered number to the second. 0 means nothing has been entered yet, and
     * READ_MAX_TOP then opens the input dialog instead of confirming.
     */
    private float ratio = 0;

    /**
     * Set from the what-1 reply; it is the top floor used for the table lookup, the position
     * checks and the call target.
     */
    private int mTotalFloor = 0;

    /**
     * Message code of the once-a-second call loop on mTimerHandler.
     */
    private final static int CMD_CALL = 12;
    /**
     * Parameter address that readF500 reads at creation; a reply of 1 leads the screen to exit.
     */
    private final static String CMD_F500 = "8009";
    /**
     * Message codes that route replies into the matching step of mHandler.
     */
    private final static int READ_TABLE = 11;
    private final static int READ_MAX_TOP = 21;
    protected static final int READ_F500 = 22;

    /**
     * Samples of the current run, each stored as "first_second_hex"; writeDataToFile turns them
     * into CSV rows.
     */
    private ArrayList<String> mDataList = new ArrayList<>();
    /**
     * Set by the first in-window sample of a run. A stopped car seen while it is set ends the run.
     */
    private boolean mIsCarRunning = false;
    /**
     * Latches a repair reading so that it stops the test once, rather than on every following
     * sample.
     */
    private boolean mIsRepairMode = false;

    @SuppressLint("InflateParams")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_balance_coefficient);

        // 设置界面显示
        tv_notice_1 = (TextView) findViewById(R.id.tv_notice_1);
        tv_notice_2 = (TextView) findViewById(R.id.tv_notice_2);
        tv_notice_3 = (TextView) findViewById(R.id.tv_notice_3);
        tv_notice_4 = (TextView) findViewById(R.id.tv_notice_4);
        scrollView = (ScrollView) findViewById(R.id.scroll);
        resetNoticeColor();

        tv_info = (TextView) findViewById(R.id.tv_info);
        append(mTestedResult);

        mBtnStart = (Button) findViewById(R.id.btn_start);
        mBtnStop = (Button) findViewById(R.id.btn_stop);

        // 设置按钮的监听事件
        mBtnStart.setOnClickListener(this);
        mBtnStop.setOnClickListener(this);
        // Start is enabled here only when the link is up; otherwise it keeps the state the layout
        // gives it.
        if (mBluetoothService != null && mBluetoothService.isConnected()) {
            mBtnStart.setEnabled(true);
        }

        mExecuteIndex = 0;

        // 初始化楼层判断
        for (int i = 0, k = 1; i < 8; i++) {
            for (int j = 0; j < 8; j++, k++) {
                // k counts floors from 1, so floor k becomes byte (k-1)/8, bit (k-1)%8; floor 10
                // maps to "1_1".
                mFloorBitMap.put(k, i + "_" + j);
            }
        }

        // The receiver stops sampling when another activity announces its launch.
        registerBroadCastReceiver(mReceiver);

        ((TextView) findViewById(R.id.tv_title)).setText(R.string.test_sbca);
        ((ImageButton) findViewById(R.id.ib_help)).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showDialog(getString(R.string.test_fun_intr), getString(R.string.test_sbca_intr));
            }
        });

        // Checked at once, so a reply of 1 can close the screen before any test starts.
        readF500();
    }

    private void resetNoticeColor() {
        tv_notice_1.setTextColor(Color.GRAY);
        tv_notice_2.setTextColor(Color.GRAY);
        tv_notice_3.setTextColor(Color.GRAY);
        tv_notice_4.setTextColor(Color.GRAY);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // 开始按钮
            case R.id.btn_start:

                // 判断是否在自动定检模式
                int status = BaseActivity.mElevatorStatusData.getLiftStatusFlag(BalanceCoefficientActivity.this);
                // Only status flags 1, 5 and 6 let the test begin. readTopFloor is handed
                // mHandler, so its reply continues the chain there.
                if (status == 1 || status == 5 || status == 6) {
                    readTopFloor(mHandler);
                } else {
                    append(getString(R.string.test_sbca_keep_auto) + "\n");
                    return;
                }

                break;

            // 停止按钮
            case R.id.btn_stop:

                // Stop drops the unfinished run and the entered ratio, so the next start asks for
                // the numbers again and begins from the first full-load run.
                resetNoticeColor();
                ratio = 0;
                tv_notice_2.setText(R.string.test_sbca_tab_2);

                mExecuteIndex = 0;
                mDataList.clear();
                mIsCarRunning = false;
                stopCheck();
                break;

            case R.id.tv_notice_2:
                showInputDialog();
                break;

            default:
                break;
        }
    }

    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // A null reply is shown as a timeout and no step runs, so the chain of reads ends
            // here.
            if (msg.obj == null) {
                displayToast(getString(R.string.test_timeout));
                return;
            }

            final byte[] result = (byte[]) msg.obj;
            switch (msg.what) {

            // 读取F500参数
                case READ_F500:
                    // 0 lets the test go on and 1 shows a prompt whose OK leaves through
                    // onBackPressed; other values do nothing.
                    switch (DataUtil.getInt(result)) {
                    case 0:

                        break;

                    case 1:
                        ESDialog dialog = new ESDialog(mContext);
                        dialog.setTitle(R.string.setupwizard_dialog_prompt);
                        dialog.setMessage(R.string.test_sbca_msg);
                        dialog.setPositiveButton(R.string.setting_btn_ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                onBackPressed();
                                dialog.dismiss();
                            }
                        });
                        dialog.show();
                        break;
                    }
                    break;

            // 读取顶楼
                case READ_TABLE:
                    // The top floor picks the byte and bit, while the bottom floor is always bit 0
                    // of byte 0; with 20 floors the key is "2_3", bit 3 of byte 2.
                    String topBit = mFloorBitMap.get(mTotalFloor);
                    String[] bits = topBit.split("_");

                    boolean isBottom = DataUtil.getBooleanFrom(result[0], 0);
                    boolean isTop = DataUtil.getBooleanFrom(result[Integer.parseInt(bits[0])], Integer.parseInt(bits[1]));
                    if (!isBottom) {
                        append(getString(R.string.test_sbca_bottom_can_stop));
                    }
                    if (!isTop) {
                        append(getString(R.string.test_sbca_top_can_stop));
                    }

                    // U0-01 is read only when both end floors are set in the table; otherwise the
                    // first notice turns red and the chain ends.
                    if (isBottom && isTop) {
                        readData(this, "U0-01", READ_MAX_TOP);
                    } else {
                        tv_notice_1.setTextColor(Color.RED);
                    }

                    break;

            // 系统检查
                case READ_MAX_TOP:
                    // 顶楼
                    String data = DataUtil.accuracyData(DataUtil.getLong(result), 2);

                    // If the reading formats as 3.50, the centre is 1.75 and samples count between
                    // 1.65 and 1.85, both ends excluded.
                    mSXW = Float.valueOf(data) / 2;
                    mRangeTop = mSXW + 0.1f;
                    mRangeBottom = mSXW - 0.1f;

                    int currentFloor = BaseActivity.mElevatorStatusData.getFloorNumber(mContext);
                    // The test goes on only with the car standing at the top floor.
                    if (mTotalFloor == currentFloor) {
                        // 如果已经测试满载
                        if (mExecuteIndex >= EMPTY_DOWN) {
                            tv_notice_3.setTextColor(Color.GREEN);
                            startCheck();
                        } else {
                            if (ratio == 0) {
                                showInputDialog();
                            } else {
                                tv_notice_2.setTextColor(Color.GREEN);
                                showConfirmDialog(getString(R.string.setupwizard_dialog_prompt), getString(R.string.test_sbca_alert),
                                        new DialogInterface.OnClickListener() {

                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                startCheck();
                                            }
                                        });
                            }
                            tv_notice_1.setTextColor(Color.GREEN);
                        }

                    } else {
                        // Not at the top: the start chain ends here, and the first notice turns
                        // red only if no ratio has been entered yet.
                        if (ratio == 0) {
                            tv_notice_1.setTextColor(Color.RED);
                        }
                        append(getString(R.string.test_sbca_not_top));
                    }
                    break;

            // 读取S16000数据
                case 4:
                    // 故障停梯时
                    if (BaseActivity.mElevatorStatusData.isRepair() && !mIsRepairMode) {
                        // A repair reading while the flag is clear stops the test and sets the
                        // flag; any other sample clears the flag again.
                        mIsRepairMode = true;
                        stopCheck();
                        append(getString(R.string.test_sbca_repair_mode));
                        return;
                    } else {
                        mIsRepairMode = false;
                    }

                    // 不在同一个楼层
                    int nowFloor = BaseActivity.mElevatorStatusData.getFloorNumber(mContext);
                    // A car standing still at neither the top floor nor floor 1 loses the run. The
                    // index returns to the start of its load phase (0 or 2) and sampling stops.
                    if (!BaseActivity.mElevatorStatusData.isRunning() && mTotalFloor != nowFloor && 1 != nowFloor) {
                        append(getString(R.string.test_not_in_pos));

                        // 停止读取
                        if (mExecuteIndex < EMPTY_DOWN) {

                            mExecuteIndex = 0;
                            tv_notice_3.setTextColor(Color.RED);
                        } else {

                            mExecuteIndex = EMPTY_DOWN;
                            tv_notice_4.setTextColor(Color.RED);
                        }
                        stopCheck();
                        return;
                    }

                    // The first two bytes, formatted with two decimals, are the value tested
                    // against the window.
                    String S16000 = DataUtil.accuracyData((long) DataUtil.getInt(ArrayUtils.copyOfRange(result, 0, 2)), 2);
                    float S16000_Data = Float.parseFloat(S16000);

                    // 顶层和底层的值
                    if (mRangeTop > S16000_Data && S16000_Data > mRangeBottom) {
                        mIsCarRunning = true;

                        // Bytes 2 and 3 are read as unsigned 16-bit and turned into a signed
                        // value: 65436 is at least 32768, so it becomes 100 with a minus sign.
                        long rpm_long = DataUtil.getInt(ArrayUtils.copyOfRange(result, 2, 4));
                        String sign;
                        if (rpm_long >= 32768) {
                            rpm_long = 65536 - rpm_long;
                            sign = "-";
                        } else {
                            sign = "";
                        }
                        data = sign + DataUtil.accuracyData(rpm_long, 2);
                        // The hex of the whole sample is kept as the third field for the CSV row.
                        mDataList.add(S16000_Data + "_" + data + "_" + DataUtil.convertBytes2HEXString(result));
                    }

                    // A stop after in-window samples closes the run. writeDataToFile picks its
                    // file from the index, so the increment has to come after the write.
                    if (!BaseActivity.mElevatorStatusData.isRunning() && mIsCarRunning) {
                        mIsCarRunning = false;
                        writeDataToFile(mDataList);
                        mDataList.clear();

                        mExecuteIndex++;

                        // After the second full-load run the call loop pauses while the load is
                        // changed. Yes resumes calling at index 2; no discards both full runs and
                        // returns to 0.
                        if (mExecuteIndex == EMPTY_DOWN) {
                            append(getString(R.string.test_sbca_full_over));
                            mTimerHandler.removeMessages(CMD_CALL);
                            showConfirmDialog(getString(R.string.setupwizard_dialog_prompt), getString(R.string.test_sbca_full_alert),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            mTimerHandler.sendEmptyMessage(CMD_CALL);
                                            tv_notice_3.setTextColor(Color.GREEN);
                                        }
                                    }, new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            tv_notice_3.setTextColor(Color.RED);
                                            mExecuteIndex = 0;
                                            mBtnStart.setEnabled(true);
                                            stopCheck();
                                        }
                                    });

                        }

                        // After the fourth run the loop has already ended, since the index passed
                        // EMPTY_UP. Yes computes the result from the four files and clears the
                        // ratio; no redoes the empty runs from 2.
                        if (mExecuteIndex == EMPTY_UP + 1) {
                            mBtnStart.setEnabled(true);
                            showConfirmDialog(getString(R.string.setupwizard_dialog_prompt), getString(R.string.test_sbca_empty_alert),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            stopCheck();
                                            mExecuteIndex = 0;
                                            tv_notice_2.setText(R.string.test_sbca_tab_2);
                                            resetNoticeColor();
                                            calculate();
                                            ratio = 0;
                                        }
                                    }, new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            tv_notice_4.setTextColor(Color.RED);
                                            stopCheck();
                                            mExecuteIndex = EMPTY_DOWN;
                                        }
                                    });
                        }
                    }
                    break;

            // 读取总楼层
                case 1:
                    // Then reads 8 units from "A094", the floor table that READ_TABLE checks.
                    mTotalFloor = DataUtil.getInt(result);
                    ReadParameterCommand command = new ReadParameterCommand(makeCommand("A094", 8), READ_TABLE, this);
                    mBluetoothService.sendCommand(command);
                    break;
            }
        }

    };

    private Handler mTimerHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == CMD_CALL) {
                String errStatus = mElevatorStatusData.getErrorStatus(mContext);
                int flag = mElevatorStatusData.getLiftStatusFlag(mContext);
                String teststatus = "";

                // A call goes out only with an empty error status and flag 1, 5 or 6; anything
                // else aborts the run.
                if ("".equals(errStatus) && (flag == 1 || flag == 5 || flag == 6)) {

                    // An index past EMPTY_UP ends the loop without rescheduling it.
                    if (mExecuteIndex > EMPTY_UP) {
                        return;
                    }

                    // Rescheduling comes first, so the call and its message repeat every second
                    // for the whole run.
                    this.sendEmptyMessageDelayed(CMD_CALL, 1000);
                    // Up runs target mTotalFloor - 1 and down runs target 0; with 12 floors a
                    // full-load up run sends 11.
                    int floor = mExecuteIndex == FULL_UP || mExecuteIndex == EMPTY_UP ? mTotalFloor - 1 : 0;

                    WriteInnerCommand command = new WriteInnerCommand(floor, null);
                    mBluetoothService.sendCommand(command);

                    switch (mExecuteIndex) {
                        case FULL_DOWN:
                            // 满载下行
                            append(getString(R.string.test_sbca_full_down));
                            break;

                        case FULL_UP:
                            append(getString(R.string.test_sbca_full_up));
                            break;

                        case EMPTY_DOWN:
                            append(getString(R.string.test_sbca_empty_down));
                            break;

                        case EMPTY_UP:
                            append(getString(R.string.test_sbca_empty_up));
                            break;

                        default:
                            break;
                    }

                } else {

                    // Flags 1, 5 and 6 reach here only with a non-empty error status, which is
                    // then reported. Unlisted flags report an empty status.
                    switch (flag) {
                    case 1:
                    case 5:
                    case 6:
                        teststatus = errStatus;
                        append(getString(R.string.test_sbca_error_sub) + teststatus + getString(R.string.test_sbca_error_sub_2));
                        break;

                    case 2:
                        teststatus = getString(R.string.debugtool_lift_status_checking);
                        append(getString(R.string.test_sbca_status_sub) + teststatus + getString(R.string.test_sbca_status_sub_2));
                        break;

                    case 3:
                        teststatus = getString(R.string.debugtool_lift_locked);
                        append(getString(R.string.test_sbca_status_sub) + teststatus + getString(R.string.test_sbca_status_sub_2));
                        break;

                    case 4:
                        teststatus = getString(R.string.debugtool_fire_control);
                        append(getString(R.string.test_sbca_status_sub) + teststatus + getString(R.string.test_sbca_status_sub_2));
                        break;

                    case 7:
                        teststatus = getString(R.string.debugtool_self_rescue);
                        append(getString(R.string.test_sbca_status_sub) + teststatus + getString(R.string.test_sbca_status_sub_2));
                        break;

                    default:
                        append(getString(R.string.test_sbca_status_sub) + teststatus + getString(R.string.test_sbca_status_sub_2));
                        break;
                    }

                    // Same rollback as the position check: the current load phase restarts from
                    // its first run.
                    if (mExecuteIndex < EMPTY_DOWN) {

                        mExecuteIndex = 0;
                        tv_notice_3.setTextColor(Color.RED);
                    } else {

                        mExecuteIndex = EMPTY_DOWN;
                        tv_notice_4.setTextColor(Color.RED);
                    }

                    mIsCarRunning = false;

                    this.removeMessages(CMD_CALL);
                    stopCheck();
                }
            }
        }
    };

    /**
     * 注册广播接受者
     */
    BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Stops sampling and unregisters itself when another activity starts.
            if ("new_activity_launched".equals(intent.getAction())) {
                stopCheck();
                unregisterReceiver(mReceiver);
            }
        }
    };

    private void readF500() {
        if (mBluetoothService != null && mBluetoothService.isConnected()) {
            // Reads one unit at CMD_F500; the reply reaches mHandler as READ_F500.
            ReadParameterCommand command = new ReadParameterCommand(makeCommand(CMD_F500, 1), READ_F500, mHandler);
            mBluetoothService.sendCommand(command);
        }
    }

    private void showInputDialog() {
        final ESDialog dialog = new ESDialog(this);
        dialog.setTitle(getString(R.string.test_sbca_pre_input));

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);

        final EditText et_Z = new EditText(BalanceCoefficientActivity.this);
        et_Z.setTextColor(Color.BLACK);
        et_Z.setInputType(InputType.TYPE_CLASS_NUMBER);
        // The first field takes up to 3 digits and the second up to 4, both with number input.
        et_Z.setFilters(new InputFilter[] { new InputFilter.LengthFilter(3) });
        et_Z.setHint(R.string.test_sbca_input_kg);
        et_Z.setFocusable(true);
        et_Z.setFocusableInTouchMode(true);
        et_Z.requestFocus();
        // One-shot timer that opens the keyboard for the first field after 300 ms and then cancels
        // itself.
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                InputMethodManager inputManager = (InputMethodManager) et_Z.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.showSoftInput(et_Z, 0);
                timer.cancel();
            }
        }, 300);

        final EditText et_Z0 = new EditText(BalanceCoefficientActivity.this);
        et_Z0.setTextColor(Color.BLACK);
        et_Z0.setInputType(InputType.TYPE_CLASS_NUMBER);
        et_Z0.setHint(R.string.test_sbca_input_all_kg);
        et_Z0.setFilters(new InputFilter[] { new InputFilter.LengthFilter(4) });

        layout.addView(et_Z);
        layout.addView(et_Z0);

        dialog.setView(layout);
        dialog.setAutoCancel(false);
        dialog.setPositiveButton(R.string.setting_btn_ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                String input_Z = et_Z.getText().toString();
                String input_Z0 = et_Z0.getText().toString();
                // Both fields must be non-empty and match the numeric pattern before the integer
                // checks run.
                if (TextUtils.isEmpty(input_Z) || !Pattern.matches("^\\d*[.]?\\d+$", input_Z)) {
                    displayToast(getString(R.string.test_sbca_input_kg));
                } else {
                    if (TextUtils.isEmpty(input_Z0) || !Pattern.matches("^\\d*[.]?\\d+$", input_Z0)) {
                        displayToast(getString(R.string.test_sbca_input_all_kg));
                    } else {
                        // Checks run in order: zero, then the first below 2% of the second (15
                        // against 1000 fails, since 15 < 20), then the first above the second. 500
                        // and 1000 pass and give a ratio of 0.5.
                        if (Integer.parseInt(input_Z0) == 0 || Integer.parseInt(input_Z) == 0) {
                            displayToast(getString(R.string.test_sbca_input_not_0));
                        } else if (Integer.parseInt(input_Z) < Integer.parseInt(input_Z0) * 0.02) {
                            // limit <= 2%
                            displayToast(getString(R.string.test_sbca_light));
                        } else if (Integer.parseInt(input_Z) > Integer.parseInt(input_Z0)) {
                            displayToast(getString(R.string.test_sbca_too_havy));
                        } else {
                            ratio = Float.parseFloat(input_Z) / Float.parseFloat(input_Z0);
                            tv_notice_2.setText(getString(R.string.test_sbca_tab_2_sub) + input_Z + "/" + input_Z0);
                            tv_notice_2.setTextColor(Color.GREEN);
                            // Only valid input closes the dialog, and auto cancel is off, so
                            // invalid input leaves it open with a toast.
                            dialog.dismiss();

                            showConfirmDialog(getString(R.string.setupwizard_dialog_prompt), getString(R.string.test_sbca_alert),
                                    new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            startCheck();
                                        }
                                    });
                        }
                    }
                }
            }
        });
        dialog.setNegativeButton(R.string.setting_btn_cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                // Cancelling without a ratio marks the ratio notice red.
                if (0 == ratio) {
                    tv_notice_2.setTextColor(Color.RED);
                }
            }
        });
        dialog.show();
    }

    private void startCheck() {
        mBtnStart.setEnabled(false);
        mBtnStop.setEnabled(true);
        if (mBluetoothService != null && mBluetoothService.isConnected()) {

            if (mReadCurveCommand == null) {
                // Fixed request for the sample stream; its replies come back to mHandler as what
                // 4.
                byte[] buffer = DataUtil.convertHEXString2bytes("22007AC0536400000000");
                mReadCurveCommand = new ReadCurveCommand(buffer, mHandler, 4);
            }

            // Registration starts the sample stream, and the first CMD_CALL sends the first floor
            // call at once. Without a connection only the button states change.
            mBluetoothService.registerBroadcastData(mReadCurveCommand);
            mTimerHandler.sendEmptyMessage(CMD_CALL);
        }
    }

    private void stopCheck() {
        // Clears the run state and stops the call loop. mExecuteIndex is left alone, so each
        // caller sets where the test resumes.
        mIsCarRunning = false;
        mDataList.clear();
        mTimerHandler.removeMessages(CMD_CALL);

        mBtnStart.setEnabled(true);
        if (mBluetoothService != null && mBluetoothService.isConnected()) {
            if (mReadCurveCommand != null) {
                // Sampling is stopped only while connected and once a command has been built.
                mBluetoothService.unRegisterBroadcastData(mReadCurveCommand);
            }
        }
    }

    private void calculate() {
        String dir = getTestRecordDir();

        File emptyDown = new File(dir + EMPTY_DOWN_FILE_NAME);
        File emptyUp = new File(dir + EMPTY_UP_FILE_NAME);
        File fullDown = new File(dir + FULL_DOWN_FILE_NAME);
        File fullUp = new File(dir + FULL_UP_FILE_NAME);

        try {
            // All four files must exist; otherwise nothing is reported and the check is not marked
            // finished.
            if (emptyDown.isFile() && emptyDown.exists() // 判断文件是否存在
                    && emptyUp.isFile() && emptyUp.exists() && fullDown.isFile() && fullDown.exists() && fullUp.isFile()
                    && fullUp.exists()) {

                // Averages the second CSV column, the signed value from bytes 2 and 3.
                float S16000_emptyDown = getAvgValue(emptyDown);
                float S16000_emptyUp = getAvgValue(emptyUp);
                float S16000_fullDown = getAvgValue(fullDown);
                float S16000_fullUp = getAvgValue(fullUp);

                float result;

                // Equal full and empty averages would divide by zero, so they are reported as
                // abnormal instead.
                if (S16000_emptyDown == S16000_fullDown || S16000_emptyUp == S16000_fullUp) {
                    append(getString(R.string.test_sbca_nopass_abnormal));
                    mTestedResult = getString(R.string.test_sbca_nopass_abnormal);
                } else {
                    float up = S16000_emptyDown + S16000_emptyUp;
                    // Example: empty down 2, empty up 2, full down -2 and full up -2 give up = 4
                    // and 4/4 + 4/4 = 2. Dividing by 4 gives 0.5, a ratio of 0.9 makes it 0.45,
                    // and times 100 that is 45, a pass.
                    result = (up / (S16000_emptyDown - S16000_fullDown) + up / (S16000_emptyUp - S16000_fullUp)) / 4;
                    result *= ratio;
                    result *= 100;
                    result = MathExtend.round(result, 3);

                    append(getString(R.string.test_sbca_result) + result + "%\n");
                    mTestedResult = getString(R.string.test_sbca_result) + result + "%\n";

                    // 40 and 50 themselves pass; only values outside that range fail.
                    if (result < 40) {
                        append(getString(R.string.test_sbca_nopass_small) + "\n");
                        mTestedResult += getString(R.string.test_sbca_nopass_small);
                        setPass(false);
                    } else if (result > 50) {
                        append(getString(R.string.test_sbca_nopass_big) + "\n");
                        mTestedResult += getString(R.string.test_sbca_nopass_big);
                        setPass(false);
                    } else {
                        append(getString(R.string.test_sbca_pass) + "\n");
                        mTestedResult += getString(R.string.test_sbca_pass);
                        setPass(true);
                    }
                }

                // The check is marked finished for the abnormal case as well as for a computed
                // result.
                setCheckFinish(true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void writeDataToFile(ArrayList<String> list) {
        File file = null;
        String name = null;
        FileWriter out = null;

        try {
            // Called before mExecuteIndex is advanced, so the index still names the run that just
            // ended.
            switch (mExecuteIndex) {
                case FULL_DOWN:
                    name = FULL_DOWN_FILE_NAME;
                    break;

                case FULL_UP:
                    name = FULL_UP_FILE_NAME;
                    break;

                case EMPTY_DOWN:
                    name = EMPTY_DOWN_FILE_NAME;
                    break;

                case EMPTY_UP:
                    name = EMPTY_UP_FILE_NAME;
                    break;

                default:
                    break;
            }
            file = new File(getTestRecordDir() + name);

            // 删除之前的
            if (file.exists()) {
                file.delete();
            }

            // The file is recreated empty, so a repeated phase leaves no rows from an earlier
            // attempt.
            file.createNewFile();
            out = new FileWriter(file);

            StringBuilder sb = new StringBuilder();
            String[] split;
            // Each record becomes the row "first,second,hex".
            for (String str : list) {
                split = str.split("_");
                sb.append(split[0] + ",");
                sb.append(split[1] + ",");
                sb.append(split[2] + "\n");
            }
            out.write(sb.toString());
            out.close();

            switch (mExecuteIndex) {
                case FULL_DOWN:
                    append(getString(R.string.test_sbca_full_over_down));
                    break;

                case FULL_UP:
                    append(getString(R.string.test_sbca_full_over_up));
                    break;

                case EMPTY_DOWN:
                    append(getString(R.string.test_sbca_empty_over_down));
                    break;

                case EMPTY_UP:
                    append(getString(R.string.test_sbca_empty_over_up));
                    break;

                default:
                    break;
            }

        } catch (IOException e) {
            // A failed write only shows a toast; the caller still advances the index, so the run
            // counts as done.
            displayToast(getString(R.string.test_sbca_save_fail));

            e.printStackTrace();
        }
    }

    private float getAvgValue(File csvFile) throws NumberFormatException, IOException {
        InputStreamReader fr = new InputStreamReader(new FileInputStream(csvFile));
        BufferedReader br = new BufferedReader(fr);
        String rLine = "";
        String[] strs;
        float sum = 0;
        float avg = 0;
        int num = 0;

        // Sums the second field of each line; a line that doesn't parse throws to calculate.
        while ((rLine = br.readLine()) != null) {
            strs = rLine.split(",");
            sum += Float.parseFloat(strs[1]);
            num++;
        }
        fr.close();
        // Rows with 1.50 and 2.50 in the second field average to 2.0.
        avg = sum / num;

        return avg;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Leaving the screen stops sampling and the call loop but keeps the run index.
        stopCheck();
    }

    @Override
    public void onBackPressed() {
        // Hands mTestedResult back through exitWithResult, then unregisters the receiver.
        exitWithResult(mTestedResult);

        unregisterBroadCastReceiver(mReceiver);
    }

}
