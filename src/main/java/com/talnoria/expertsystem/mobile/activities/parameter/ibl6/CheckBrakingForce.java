/*
 * Runs a brake-force check on an elevator controller over Bluetooth and shows the result on
 * screen. At creation it reads the F4-07-27 switch, the firmware version and Fd-26/Fd-27; each
 * read result comes back to mReadHandler keyed by message code. A once-per-second tick in
 * mHeartBeatHandler polls 0x60CE and drives the Start button and log from the elevator status.
 * Start pulses F4-07-30 through a chain of writes whose results arrive on mWriteHandler. On
 * leaving, F4-07-27 is written back to the value read at entry, and the screen closes only after
 * that write succeeds.
 */
package com.talnoria.expertsystem.mobile.activities.parameter.ibl6;

import android.app.Service;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.talnoria.expertsystem.mobile.ExpertSystemMobileActivityGroup;
import com.talnoria.expertsystem.mobile.R;
import com.talnoria.expertsystem.mobile.common.CSVFile;
import com.talnoria.expertsystem.mobile.common.Definition;
import com.talnoria.expertsystem.mobile.common.MarqueeTextView;
import com.talnoria.expertsystem.mobile.common.util.DataUtil;
import com.talnoria.expertsystem.mobile.common.util.PrefUtil;
import com.talnoria.expertsystem.mobile.communication.bluetooth.commandset.ReadParameterCommand;
import com.talnoria.expertsystem.mobile.communication.bluetooth.commandset.WriteParameterValueCommand;
import com.talnoria.expertsystem.mobile.dialog.ESDialog;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 检查制动力
 */
public class CheckBrakingForce extends Ibl6BaseActivity implements View.OnClickListener {
    private TextView tvLogHidden, tvErrCode, tvInfo;
    private MarqueeTextView tvLogBigger;
    private ImageButton ibHelp;
    private Button btnStart;
    private ToggleButton tbEnabled;

    /**
     * Exit action passed to onExit; it runs once the F4-07-27 restore succeeds. onBackPressed sets
     * it to null, so the success path then calls the superclass back handler instead.
     */
    private Runnable mRunnable;

    private ArrayList<String> eErrorInfoList, eHelpInfoList;

    /**
     * Error code compared against the elevator error status during and after a test. It is also
     * the key used to look up ER39 help text.
     */
    private String ER39 = "ER39";
    /**
     * Put into tvErrCode after a normal result; tapping that view while it shows this text opens
     * the brake-force-OK explanation.
     */
    private String OK = "OK";

    /**
     * Gates the 0x60CE poll and the idle button/prompt logic in each tick. The tick loop itself
     * keeps running while this is true. It stays true until F4-07-27 reads as enabled.
     */
    private boolean mIsHeartBeatStoped = true;
    /**
     * Set by Start. Cleared when the mode leaves repair, when ER39 appears, or when the delayed
     * test-over runnable runs.
     */
    private boolean mIsTesting = false;
    /**
     * Remembers in onStop whether polling was active, so onStart can resume it.
     */
    private boolean mResumePolling = false;
    /**
     * Set to true once the F4-07-30 off-on-off pulse has completed.
     */
    private boolean hasTested;
    private int breakForceTestValue = 200;

    private final static int HEART_BEAT_INTERVAL = 1000;

    /**
     * Message codes that share a handler must stay distinct. On mReadHandler they are 101, 1,
     * 8888, 26, 27 and 28. On mWriteHandler they are 11, 2, 12, 13, 14, 9999, 260, 270 and 280.
     */
    private final static int GET_UX11_VALUE = 101;
    private final static int GET_F40727_ENABLED = 1;

    private final static int SET_F40727_ENABLED = 11;
    private final static int SET_F40727_UNENABLED = 2;
    /**
     * Last value read from 0x60CE. readEnabled resets it to 0. While testing, 0 means the test is
     * still running, and a later non-zero value marks the end of the test.
     */
    private int mBrakingForceValue = 0;

    private final static int SET_F40730_ENABLED = 12;
    private final static int SET_F40730_UNENABLED = 13;
    private final static int INIT_F40730_ENABLED = 14;
    /**
     * F4-07-27进入时的值，退出时还原
     */
    private boolean isF727OnWhenEnter = false;


    /**
     * 第一次读取F727的值
     */
    private final int FIRST_READ_F727 = 8888;
    /**
     * 退出时候写F727的值
     */
    private final int EXIT_WRITE_F727 = 9999;

    /**
     * Each message sends the next one 1000 ms later before doing any work, so once started the
     * loop ticks until removeCallbacksAndMessages clears it.
     */
    private Handler mHeartBeatHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            sendEmptyMessageDelayed(0, HEART_BEAT_INTERVAL);
            if (!mIsHeartBeatStoped) {
                if (mBluetoothService != null && mBluetoothService.isConnected()) {

                    // 0x60CE读取制动力状态
                    String CommandCode = DataUtil.makeCommandCode("60CE");
                    // The request is the two command bytes from makeCommandCode followed by a
                    // third byte of 4, the same shape readFirmwareVersion uses. The reply is
                    // routed to GET_UX11_VALUE.
                    byte[] testNum1;
                    testNum1 = new byte[]{DataUtil.convertHEXString2bytes(CommandCode)[0],
                            DataUtil.convertHEXString2bytes(CommandCode)[1], 4};
                    read(testNum1, 2, GET_UX11_VALUE);
                }
            }

            // A running test is abandoned as soon as the controller leaves repair mode.
            if (mIsTesting && !mElevatorStatusData.isRepair()) {
                refreshLog(getString(R.string.ibl6_mode_varies_test_failed));
                mIsTesting = false;
            }

            // ER39 appearing mid-test ends the test with the error message. The final verdict is
            // then given by the test-over branch of the read handler.
            if (mIsTesting && ER39.equals(mElevatorStatusData.getErrorStatus(CheckBrakingForce.this))){
                refreshLog(getString(R.string.ibl6_err_test_over));
                mIsTesting = false;
            }

            // The log text is checked first so the error line is logged and Start is disabled only
            // once per error, not on every tick. ER39 gets no generic error line because the test
            // branches report it themselves.
            if (mElevatorStatusData.getIsError(CheckBrakingForce.this)) {
                setTextOnUI(tvErrCode, mElevatorStatusData.getErrorStatus(CheckBrakingForce.this));
                if (!getString(R.string.ibl6_error_exists).equals(tvLogBigger.getText()
                        .toString())) {
                    if (!ER39.equals(tvErrCode.getText().toString())) {
                        refreshLog(getString(R.string.ibl6_error_exists));
                    }
                    tvErrCode.setVisibility(View.VISIBLE);

                    setButtonOnUI(btnStart, false);
                }

            } else {

                // Once the error clears, two empty log entries are written after the error line.
                if (getString(R.string.ibl6_error_exists).equals(tvLogBigger.getText().toString())) {
                    refreshLog("");
                    refreshLog("");
                }

                // The OK code stays visible only while the normal-result message is the current
                // log line.
                if (!getString(R.string.ibl6_bf_normal).equals(tvLogBigger.getText().toString())) {
                    tvErrCode.setVisibility(View.INVISIBLE);
                }

                // Idle logic runs only while no test is running and polling is on. Start is
                // enabled only in repair mode with the door locked. Each prompt is logged only
                // when it differs from the current line.
                if (!mIsTesting && !mIsHeartBeatStoped) {
                    if (mElevatorStatusData.isRepair() && mElevatorStatusData.isDoorLocked(CheckBrakingForce.this)) {
                        setButtonOnUI(btnStart, true);

                        // The push-start prompt replaces only an empty log or the lock-and-repair
                        // prompt, so a test result already on screen is left in place.
                        if ("".equals(tvLogBigger.getText().toString())
                                || getString(R.string.ibl6_set_lockeddoor_repair).equals(
                                tvLogBigger.getText().toString())) {
                            refreshLog(getString(R.string.ibl6_push_start));
                        }
                    } else {
                        setButtonOnUI(btnStart, false);
                        if (!getString(R.string.ibl6_set_lockeddoor_repair).equals(
                                tvLogBigger.getText().toString())) {
                            refreshLog(getString(R.string.ibl6_set_lockeddoor_repair));
                        }
                    }
                }
            }

        }
    };

    /**
     * Read results arrive here with msg.what set to the code passed to read() or getEnabledByName.
     * Messages with a null obj are dropped, so the target fields keep their previous values.
     */
    private final Handler mReadHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.obj == null) {
                return;
            }
            // An enabled F4-07-27 starts polling and checks the toggle. In repair mode the confirm
            // dialog then picks a path by firmware version. Outside repair mode it only shows a
            // notice.
            if (msg.what == GET_F40727_ENABLED) {
                boolean enabled = (Boolean) msg.obj;
                if (enabled) {
                    mIsHeartBeatStoped = false;
                    setToggleButtonOnUI(tbEnabled, enabled);
                    if (mElevatorStatusData.isRepair()) {

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                final ESDialog dlg = new ESDialog(CheckBrakingForce.this);
                                dlg.setTitle(getString(R.string.ibl6_prompt));
                                dlg.setMessage(getString(R.string.ibl6_braking_enable_dialog_context_repair));
                                dlg.setPositiveButton(getString(R.string.ibl6_confirm),
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                                // The firmware version picks the path. For example,
                                                // 10017120 opens the Fd-26/Fd-27 input dialog, and
                                                // 10017110 writes 100 to Fx-62. A value below
                                                // 10017108, including the default 0 when the version
                                                // reply has not arrived yet, disables Start and
                                                // stops polling.
                                                if (version >= 10017118) {
                                                    showInputDialog();
                                                } else if (version < 10017118 && version >= 10017108) {
                                                    writeFx62To100();
                                                } else {
                                                    btnStart.setEnabled(false);
                                                    mIsHeartBeatStoped = true;
                                                    showDialog(getString(R.string.es_dlg_prompt),
                                                            getString(R.string.no_brake_force_function));
                                                }
                                            }
                                        });
                                dlg.show();
                            }
                        });

                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                final ESDialog dlg = new ESDialog(CheckBrakingForce.this);
                                dlg.setTitle(getString(R.string.ibl6_prompt));
                                dlg.setMessage(getString(R.string.ibl6_braking_enable_dialog_context_normal));
                                dlg.setPositiveButton(getString(R.string.ibl6_confirm),
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        });
                                dlg.show();
                            }
                        });

                    }

                } else {
                    // A disabled switch stops polling and keeps Start off.
                    setButtonOnUI(btnStart, false);
                    mIsHeartBeatStoped = true;

                }
            } else if (msg.what == GET_UX11_VALUE) {
                mBrakingForceValue = (Integer) msg.obj;

                boolean testOver = hasTested;

                // A zero value during a test logs the testing line once, because the current log
                // text is compared first.
                if (mBrakingForceValue == 0 && mIsTesting
                        && !getString(R.string.ibl6_brakingforce_testing).equals(tvLogBigger.getText().toString())) {
                    refreshLog(getString(R.string.ibl6_brakingforce_testing));
                } else if (mBrakingForceValue != 0
                        && getString(R.string.ibl6_brakingforce_testing).equals(tvLogBigger.getText().toString())) {

                    // A non-zero value after the testing line waits 1000 ms, then gives the result
                    // only if the test is still running. An empty error status sets the OK info;
                    // any other status sets not-OK and shows the code.
                    Handler timerHandler = new Handler();
                    timerHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (mIsTesting) {
                                refreshLog(getString(R.string.ibl6_test_over));// 测试结束
                                String errorCode = mElevatorStatusData.getErrorStatus(CheckBrakingForce.this);
                                if ("".equals(errorCode)) {
                                    setTextOnUI(tvInfo, getString(R.string.ibl6_bf_ok));
                                } else {
                                    setTextOnUI(tvInfo, getString(R.string.ibl6_bf_not_ok));
                                    setTextOnUI(tvErrCode, errorCode);
                                }

                                mIsTesting = false;
                            }
                        }
                    }, 1000);
                } else if (getString(R.string.ibl6_test_over).equals(tvLogBigger.getText().toString())) {
                    String errorCode = mElevatorStatusData.getErrorStatus(CheckBrakingForce.this);
                    if (ER39.equals(errorCode)){// 当ER39 刚好出现时
                        refreshLog(getString(R.string.ibl6_bf_insufficient));// 此轿厢不满足制动力测试条件
                    } else if (!"".equals(errorCode)){// 测试期间出现故障
                        refreshLog(getString(R.string.ibl6_err_test_over));
                    }else{
                        refreshLog(getString(R.string.ibl6_bf_normal));// 制动力正常
                        setTextOnUI(tvErrCode, OK);
                        tvErrCode.setVisibility(View.VISIBLE);

                    }
                }

            } else if (msg.what == FIRST_READ_F727) {

                // Stored so the exit path can restore the switch to its entry state. It stays
                // false if this read never returns.
                isF727OnWhenEnter = (Boolean) msg.obj;
            } else if (msg.what == GET_FD26) {
                // Both Fd values prefill the input dialog and start at 0 until their reads return.
                fd_26 = (Integer) msg.obj;
            } else if (msg.what == GET_FD27) {
                fd_27 = (Integer) msg.obj;
            } else if (msg.what == GET_VERSION) {
                version = (Integer) msg.obj;
            }

        }

    };

    /**
     * Fd-26/Fd-27 codes: SET_FD27 success re-reads both values. A failed write of either one
     * reopens the input dialog.
     */
    private final int GET_FD26 = 26;
    private final int GET_FD27 = 27;
    private final int SET_FD26 = 260;
    private final int SET_FD27 = 270;
    private final int GET_VERSION = 28;
    private final int SET_FX62 = 280;

    /**
     * Write results arrive with a Long in obj. A value of 1 is treated as success and anything
     * else as failure.
     */
    private final Handler mWriteHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.obj == null) {
                return;
            }
            // A successful toggle write re-reads F4-07-27, which re-runs the enabled or disabled
            // path above. A failure reverts the toggle, because the click has already flipped it.
            if (msg.what == SET_F40727_ENABLED) {
                if ((Long) msg.obj == 1) {
                    displayToast(getString(R.string.ibl6_enable_success));
                    readEnabled();
                } else {
                    displayToast(getString(R.string.ibl6_enable_failed));
                    setToggleButtonOnUI(tbEnabled, false);
                }
            } else if (msg.what == SET_F40727_UNENABLED) {
                if ((Long) msg.obj == 1) {
                    displayToast(getString(R.string.ibl6_disable_success));
                    readEnabled();
                } else {
                    displayToast(getString(R.string.ibl6_disable_failed));
                    setToggleButtonOnUI(tbEnabled, true);
                }
            } else if (msg.what == INIT_F40730_ENABLED) {
                if ((Long) msg.obj == 1) {
                    setEnabledByName("F4-07-30", mWriteHandler, true, SET_F40730_ENABLED);
                } else {
                    displayToast(getString(R.string.ibl6_trigger_enable_failed));
                }
            } else if (msg.what == SET_F40730_ENABLED) {
                if ((Long) msg.obj == 1) {
                    setEnabledByName("F4-07-30", mWriteHandler, false, SET_F40730_UNENABLED);

                } else {
                    displayToast(getString(R.string.ibl6_trigger_enable_failed));
                }
            } else if (msg.what == SET_F40730_UNENABLED) {
                // The pulse is done: Start stays disabled, and the result comes from the 0x60CE
                // polls.
                if ((Long) msg.obj == 1) {
                    hasTested = true;
                    btnStart.setEnabled(false);
                } else {
                    displayToast(getString(R.string.ibl6_trigger_disable_failed));
                }
            } else if (msg.what == EXIT_WRITE_F727) {
                if ((Long) msg.obj == 1) {
                    if (mRunnable != null) {
                        runOnUiThread(mRunnable);
                    } else {
                        CheckBrakingForce.super.onBackPressed();
                    }
                } else {
                    displayToast(getString(isF727OnWhenEnter
                            ? R.string.ibl6_enable_failed : R.string.ibl6_disable_failed));
                    mIsHeartBeatStoped = !tbEnabled.isChecked();
                    startHeartBeat();
                }
            } else if (msg.what == SET_FD26) {
                // A successful Fd-26 write needs no action here, because writeFd26Fd27 has already
                // sent Fd-27 and its result triggers the re-read.
                if ((Long) msg.obj != 1) {
                    displayToast(getString(R.string.es_txt_import_param_failure));
                    showInputDialog();
                }
            } else if (msg.what == SET_FD27) {
                if ((Long) msg.obj == 1) {
                    readFd26Fd27();
                } else {
                    displayToast(getString(R.string.es_txt_import_param_failure));
                    showInputDialog();
                }
            } else if (msg.what == SET_FX62) {
                // Only a failed Fx-62 write is reported.
                if ((Long) msg.obj != 1) {
                    displayToast(getString(R.string.es_txt_import_param_failure));
                }
            }

        }
    };

    private ESDialog inputDialog;

    private int fd_26;
    private int fd_27;

    private int version;

    /**
     * init must run before initLogTextView because it looks up the two log views. The four reads
     * that follow return asynchronously to mReadHandler, in no order that the rest of the code
     * relies on.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_check_braking_force);

        init();
        initLogTextView(tvLogHidden, tvLogBigger);

        // F4-07-27 is read twice, under two message codes. The first read drives the UI, and the
        // second records the entry value to restore on exit.
        readEnabled();
        readFirmwareVersion();
        getEnabledByName("F4-07-27", mReadHandler, FIRST_READ_F727);
        readFd26Fd27();
    }

    @Override
    public void onStart() {
        super.onStart();
        // This restarts the tick loop, and status polling resumes if it was active when the
        // screen stopped.
        if (mResumePolling) {
            mIsHeartBeatStoped = false;
        }
        startHeartBeat();
    }

    /**
     * The polling state is saved before stopHeartBeat forces the flag to true, so onStart can
     * restore it.
     */
    @Override
    protected void onStop() {
        super.onStop();
        mResumePolling = !mIsHeartBeatStoped;
        mIsHeartBeatStoped = true;
        stopHeartBeat();
    }

    /**
     * 开始读心跳
     */
    private void startHeartBeat() {
        // Pending ticks are cleared first so that repeated starts never run two loops at once.
        mHeartBeatHandler.removeCallbacksAndMessages(null);
        mHeartBeatHandler.sendEmptyMessage(0);
    }

    /**
     * 停止读心跳
     */
    private void stopHeartBeat() {
        mIsHeartBeatStoped = true;
        mHeartBeatHandler.removeCallbacksAndMessages(null);
    }

    /**
     * The stored 0x60CE value is reset so a stale non-zero reading cannot end the next test early.
     */
    private void readEnabled() {
        mBrakingForceValue = 0;
        getEnabledByName("F4-07-27", mReadHandler, GET_F40727_ENABLED);
    }

    /**
     * Error and help records are loaded from asset files chosen by the language tag and by the
     * model saved under "pattern". The views are then bound and this activity is registered as
     * their click listener.
     */
    private void init() {
        String model = PrefUtil.getInstance(this).get("pattern");
        String errorInfoFileName = "ibl6_error_help_info/error_info_" + Definition.LANGUAGE_TAG + ".txt";
        CSVFile errorFile = new CSVFile("error_ibl6", getAssets(), errorInfoFileName, model);
        eErrorInfoList = errorFile.getErrorRecordAll();

        String helpInfoFileName = "ibl6_error_help_info/help_info_" + Definition.LANGUAGE_TAG + ".txt";
        CSVFile helpFile = new CSVFile("help", getAssets(), helpInfoFileName, model);
        eHelpInfoList = helpFile.getHelpRecordAll();

        tbEnabled = (ToggleButton) findViewById(R.id.tb_swich);

        tvLogHidden = (TextView) findViewById(R.id.tv_log_normal);
        tvLogBigger = (MarqueeTextView) findViewById(R.id.tv_log_bigger);
        tvInfo = (TextView) findViewById(R.id.tv_info);
        tvErrCode = (TextView) findViewById(R.id.tv_err_code);
        ibHelp = (ImageButton) findViewById(R.id.ib_help);
        btnStart = (Button) findViewById(R.id.btn_start);

        tvErrCode.setOnClickListener(this);
        ibHelp.setOnClickListener(this);
        btnStart.setOnClickListener(this);
        tbEnabled.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tb_swich:// 开关
                if (ExpertSystemMobileActivityGroup.getBluetoothService() != null
                        && ExpertSystemMobileActivityGroup.getBluetoothService().isConnected()) {
                    // The click has already flipped the toggle, so an edit refused outside repair
                    // mode flips it back.
                    if (!mElevatorStatusData.isRepair()) {
                        displayToast(getString(R.string.ibl6_not_repair_cant_modify));
                        tbEnabled.setChecked(!tbEnabled.isChecked());
                        return;
                    }
                    // The checked state after the click is the value requested for F4-07-27.
                    if (tbEnabled.isChecked()) {

                        setEnabledByName("F4-07-27", mWriteHandler, true, SET_F40727_ENABLED);

                    } else {
                        setEnabledByName("F4-07-27", mWriteHandler, false, SET_F40727_UNENABLED);
                    }
                } else {
                    displayToast(getString(R.string.common_bluetooth_disconnect));
                    setToggleButtonOnUI(tbEnabled, !tbEnabled.isChecked());
                }
                break;
            case R.id.ib_help:
                String message = getHelpRecord("check_braking", eHelpInfoList);
                showDialog(getString(R.string.ibl6_function_braking_force), message);

                break;
            // Start clears the previous result, marks the test as running, and begins the F4-07-30
            // pulse. Nothing happens beyond the toast when Bluetooth is disconnected.
            case R.id.btn_start:
                if (ExpertSystemMobileActivityGroup.getBluetoothService() != null
                        && ExpertSystemMobileActivityGroup.getBluetoothService().isConnected()) {

                    setTextOnUI(tvInfo, "");
                    tvErrCode.setVisibility(View.INVISIBLE);
                    mIsTesting = true;
                    setEnabledByName("F4-07-30", mWriteHandler, false, INIT_F40730_ENABLED);

                } else {
                    displayToast(getString(R.string.common_bluetooth_disconnect));
                }
                break;
            case R.id.tv_err_code:
                // The dialog depends on the shown code: OK explains the good result, ER39 shows
                // its help record, and any other code asks for the current fault to be cleared.
                if (OK.equals(tvErrCode.getText().toString())) {
                    String errOkMessage = getString(R.string.ibl6_braking_err_ok_content);
                    showDialog(getString(R.string.ibl6_prompt), errOkMessage);
                } else if (ER39.equals(tvErrCode.getText().toString())) {
                    String message1 = getHelpRecord(ER39, eErrorInfoList);
                    showDialog(ER39, message1);
                } else {
                    String message1 = getString(R.string.ibl6_remove_current_fault);
                    showDialog(tvErrCode.getText().toString(), message1);
                }
                break;

            default:
                break;
        }
    }

    /**
     * The Bluetooth service is fetched on first use. If it is missing or disconnected, nothing is
     * sent and no message ever reaches mReadHandler. The third argument becomes the reply's
     * message code.
     */
    private void read(byte[] data, int length, int zero) {
        ReadParameterCommand command = null;
        if (mBluetoothService == null)
            mBluetoothService = ExpertSystemMobileActivityGroup.getBluetoothService();
        if (mBluetoothService != null && mBluetoothService.isConnected()) {
            command = new ReadParameterCommand(data, mReadHandler, length, zero);
            mBluetoothService.sendCommand(command);
        }
    }

    /**
     * Same lookup as read(). Results go to mWriteHandler under the given code.
     */
    private void write(byte[] data, int what) {

        WriteParameterValueCommand command = null;
        if (mBluetoothService == null)
            mBluetoothService = ExpertSystemMobileActivityGroup.getBluetoothService();
        if (mBluetoothService != null && mBluetoothService.isConnected()) {
            command = new WriteParameterValueCommand(data, mWriteHandler, what);
            mBluetoothService.sendCommand(command);
        }
    }

    /**
     * Confirming exit stops the tick loop and writes the entry value back to F4-07-27.
     * EXIT_WRITE_F727 then runs the stored action. When disconnected, the action runs directly.
     */
    @Override
    public void onExit(Runnable runnable) {

        mRunnable = runnable;
        final ESDialog dlg = new ESDialog(this);
        dlg.setTitle(getString(R.string.ibl6_prompt));
        dlg.setMessage(getString(R.string.ibl6_exit_or_not));
        dlg.setPositiveButton(getString(R.string.ibl6_yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                stopHeartBeat();

                if (mBluetoothService != null && mBluetoothService.isConnected()) {
                    setEnabledByName("F4-07-27", mWriteHandler, isF727OnWhenEnter, EXIT_WRITE_F727);
                } else {
                    runOnUiThread(mRunnable);
                }
            }
        });
        dlg.setNegativeButton(getString(R.string.ibl6_no), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

            }
        });
        dlg.show();

    }

    @Override
    public void onBackPressed() {

        final ESDialog dlg = new ESDialog(this);
        dlg.setTitle(getString(R.string.ibl6_prompt));
        dlg.setMessage(getString(R.string.ibl6_exit_or_not));
        dlg.setPositiveButton(getString(R.string.ibl6_yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                stopHeartBeat();

                // Clearing the exit action makes the success branch in mWriteHandler fall back to
                // the default back behaviour.
                mRunnable = null;
                if (mBluetoothService != null && mBluetoothService.isConnected()) {
                    setEnabledByName("F4-07-27", mWriteHandler, isF727OnWhenEnter, EXIT_WRITE_F727);
                } else {
                    CheckBrakingForce.super.onBackPressed();
                }
            }
        });
        dlg.setNegativeButton(getString(R.string.ibl6_no), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

            }
        });
        dlg.show();

    }

    /**
     * Fd-26 (0x81CC) and Fd-27 (0x81CE) are read with a third request byte of 2. Their results
     * land in fd_26 and fd_27.
     */
    private void readFd26Fd27() {
        String CommandCode = "";
        byte[] testNum1;

        // Fd-26读取
        CommandCode = DataUtil.makeCommandCode("81CC");
        testNum1 = new byte[]{
                DataUtil.convertHEXString2bytes(CommandCode)[0],
                DataUtil.convertHEXString2bytes(CommandCode)[1],
                2
        };
        read(testNum1, 2, GET_FD26);

        // Fd-27读取
        CommandCode = "";
        CommandCode = DataUtil.makeCommandCode("81CE");
        testNum1 = new byte[]{
                DataUtil.convertHEXString2bytes(CommandCode)[0],
                DataUtil.convertHEXString2bytes(CommandCode)[1],
                2
        };
        read(testNum1, 2, GET_FD27);
    }

    /**
     * Each frame is four bytes: two command bytes, then the value converted to two bytes. Fd-26 is
     * sent first, then Fd-27, without waiting for the first result.
     */
    private void writeFd26Fd27(int d26, int d27) {

        // Fd-26写入
        String CommandCode = "";
        byte[] testNum1 = new byte[4];

        CommandCode = DataUtil.makeCommandCode("81CC");
        testNum1[0] = DataUtil.convertHEXString2bytes(CommandCode)[0];
        testNum1[1] = DataUtil.convertHEXString2bytes(CommandCode)[1];
        System.arraycopy(DataUtil.converInt2Btyes(d26, 2), 0, testNum1, 2, 2);
        write(testNum1, SET_FD26);

        // Fd-27写入
        CommandCode = "";
        testNum1 = new byte[4];

        CommandCode = DataUtil.makeCommandCode("81CE");
        testNum1[0] = DataUtil.convertHEXString2bytes(CommandCode)[0];
        testNum1[1] = DataUtil.convertHEXString2bytes(CommandCode)[1];
        System.arraycopy(DataUtil.converInt2Btyes(d27, 2), 0, testNum1, 2, 2);
        write(testNum1, SET_FD27);

    }

    /**
     * The dialog is prefilled with the last values read, which are 0 if no read has returned. OK
     * writes both values only when both fields are filled and in range.
     */
    private void showInputDialog() {
        inputDialog = new ESDialog(this);
        inputDialog.setTitle(getString(R.string.es_dlg_prompt));

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView tip0 = new TextView(this);
        tip0.setTextColor(getResources().getColor(R.color.red));
        tip0.setText(getString(R.string.es_dlg_brake_force_confirm));
        tip0.setGravity(Gravity.LEFT);
        TextView tip1 = new TextView(this);
        tip1.setTextColor(getResources().getColor(R.color.black));
        tip1.setText(getString(R.string.es_dlg_brake_force_d26));
        tip1.setGravity(Gravity.LEFT);

        final EditText et_fd26 = new EditText(this);
        et_fd26.setTextColor(0xff000000);
        et_fd26.setInputType(InputType.TYPE_CLASS_NUMBER);
        // The two-digit limit covers the 40–50 range, and the three-digit limit on Fd-27 covers
        // 30–130.
        et_fd26.setFilters(new InputFilter[]{new InputFilter.LengthFilter(2)});
        et_fd26.setHint(getString(R.string.es_dlg_brake_force_range) + "40 ~ 50");
        et_fd26.setText(String.valueOf(fd_26));

        et_fd26.setFocusable(true);
        et_fd26.setFocusableInTouchMode(true);
        et_fd26.requestFocus();

        // The soft keyboard is requested 300 ms later from the timer thread, and the timer then
        // cancels itself.
        final Timer keyboardTimer = new Timer();
        keyboardTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                InputMethodManager inputManager = (InputMethodManager) et_fd26.getContext()
                        .getSystemService(Service.INPUT_METHOD_SERVICE);
                inputManager.showSoftInput(et_fd26, 0);
                keyboardTimer.cancel();
            }
        }, 300);

        TextView tip2 = new TextView(this);
        tip2.setTextColor(getResources().getColor(R.color.black));
        tip2.setText(getString(R.string.es_dlg_brake_force_d27));
        tip2.setGravity(Gravity.LEFT);

        final EditText et_fd27 = new EditText(this);
        et_fd27.setTextColor(0xff000000);
        et_fd27.setInputType(InputType.TYPE_CLASS_NUMBER);
        et_fd27.setHint(getString(R.string.es_dlg_brake_force_range) + "30 ~ 130");
        et_fd27.setText(String.valueOf(fd_27));
        et_fd27.setFilters(new InputFilter[]{new InputFilter.LengthFilter(3)});

        layout.addView(tip0);
        layout.addView(tip1);
        layout.addView(et_fd26);
        layout.addView(tip2);
        layout.addView(et_fd27);
        inputDialog.setView(layout);
        inputDialog.setAutoCancel(false);
        inputDialog.setPositiveButton(R.string.setting_btn_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface di, int arg1) {
                // Empty fields are refused before parsing, so parseInt never sees an empty string.
                if (et_fd26.getText().toString().equals("") || et_fd27.getText().toString().equals("")) {
                    displayToast(getString(R.string.es_dlg_brake_force_setting_cannot_null));
                    return;
                }

                // For example, 45 and 130 pass and are written. 39 or 131 shows the range toast
                // and leaves the dialog open.
                if (Integer.parseInt(et_fd26.getText().toString()) >= 40
                        && Integer.parseInt(et_fd26.getText().toString()) <= 50
                        && Integer.parseInt(et_fd27.getText().toString()) >= 30
                        && Integer.parseInt(et_fd27.getText().toString()) <= 130) {
                    writeFd26Fd27(Integer.parseInt(et_fd26.getText().toString()),
                            Integer.parseInt(et_fd27.getText().toString()));
                    di.dismiss();
                } else {
                    displayToast(getString(R.string.es_dlg_brake_force_range_exceed));
                }
            }

        });
        inputDialog.setNegativeButton(R.string.setting_btn_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface di, int arg1) {
                di.dismiss();
            }
        });
        inputDialog.show();
    }

    /**
     * Reads 0x6030 with the same request shape as the 0x60CE poll. The reply sets version, which
     * decides the path after enabling.
     */
    private void readFirmwareVersion() {
        String CommandCode = "";
        byte[] testNum1;

        // 0x6030参数值
        CommandCode = DataUtil.makeCommandCode("6030");
        testNum1 = new byte[]{
                DataUtil.convertHEXString2bytes(CommandCode)[0],
                DataUtil.convertHEXString2bytes(CommandCode)[1], 4
        };
        read(testNum1, 2, GET_VERSION);
    }

    /**
     * Writes 100 to Fx-62 at 0x82E6 in the same four-byte frame as the Fd writes.
     */
    private void writeFx62To100() {
        // Fx-62写入
        String CommandCode = "";
        byte[] testNum1 = new byte[4];

        CommandCode = DataUtil.makeCommandCode("82E6");
        testNum1[0] = DataUtil.convertHEXString2bytes(CommandCode)[0];
        testNum1[1] = DataUtil.convertHEXString2bytes(CommandCode)[1];
        System.arraycopy(DataUtil.converInt2Btyes(100, 2), 0, testNum1, 2, 2);
        write(testNum1, SET_FX62);
    }
}
