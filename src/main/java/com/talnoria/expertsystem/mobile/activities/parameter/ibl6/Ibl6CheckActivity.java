package com.talnoria.expertsystem.mobile.activities.parameter.ibl6;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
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
import com.talnoria.expertsystem.mobile.dialog.ESDialog;

import java.util.ArrayList;

/**
 * Common flow of the IBL6 function checks (drag, abnormal car movement, fire safety, temperature
 * adaptive, voltage-drop adaptive), in the manner of CheckBrakingForce: an enable bit of F4-07 that
 * may be changed only in repair mode, a Start that pulses the trigger bit off, on, off while the
 * car is in repair mode with the door locked, a polled two-byte result register, the two-line log,
 * the error code coloured by setTextOnUI, help and fault text from the ibl6_error_help_info assets,
 * and on exit the enable bit written back to its value at entry.
 * <p>
 * Result register: 0 idle, 1 testing, 2 passed, 3 failed.
 */
public abstract class Ibl6CheckActivity extends Ibl6BaseActivity implements View.OnClickListener {
    private TextView tvLogHidden, tvErrCode, tvInfo;
    private MarqueeTextView tvLogBigger;
    private ImageButton ibHelp;
    private Button btnStart;
    private ToggleButton tbEnabled;

    private Runnable mRunnable;

    private ArrayList<String> eErrorInfoList, eHelpInfoList;

    protected final static String OK = "OK";

    private final static int RESULT_TESTING = 1;
    private final static int RESULT_PASSED = 2;
    private final static int RESULT_FAILED = 3;

    private boolean mIsHeartBeatStoped = true;
    private boolean mIsTesting = false;
    /**
     * Set once the trigger pulse has been acknowledged; only results read after it belong to the
     * current test.
     */
    private boolean mTriggered = false;
    /** A verdict is on screen, so the error-code view stays visible. */
    private boolean mHasResult = false;

    private final static int HEART_BEAT_INTERVAL = 1000;

    private final static int GET_ENABLED = 1;
    private final static int GET_RESULT = 101;
    private final static int FIRST_READ_ENABLED = 8888;

    private final static int SET_ENABLED = 11;
    private final static int SET_UNENABLED = 2;
    private final static int INIT_TRIGGER = 14;
    private final static int SET_TRIGGER = 12;
    private final static int RESET_TRIGGER = 13;
    private final static int EXIT_WRITE_ENABLED = 9999;

    /**
     * Read codes from this value up belong to the subclass readings and go to onReading.
     */
    protected final static int READING_BASE = 200;

    /**
     * 进入时使能位的值，退出时还原
     */
    private boolean isEnabledWhenEnter = false;

    /** Layout of the screen; it holds the views named in init. */
    protected abstract int getLayoutId();

    /** Enable bit, "group-number-bit", e.g. "F4-07-20". */
    protected abstract String getEnableBit();

    /** Trigger bit pulsed by Start. */
    protected abstract String getTriggerBit();

    /** Address of the result register, e.g. "60D0". */
    protected abstract String getResultAddress();

    /** Key of the help text in ibl6_error_help_info/help_info_*.txt. */
    protected abstract String getHelpKey();

    /** Title of the help dialog. */
    protected abstract int getTitleId();

    /** The error-code view; fire safety and temperature use their own ids. */
    protected int getErrCodeViewId() {
        return R.id.tv_err_code;
    }

    /** Text put into the error-code view when the check passes. */
    protected String getOkCode() {
        return OK;
    }

    /** Finds the views of the live readings. */
    protected void initReadings() {
    }

    /** Sends the reads of the live readings, once a second while connected. */
    protected void readReadings() {
    }

    /** Shows one reading; what is the code passed to readRegister. */
    protected void onReading(int what, Object value) {
    }

    private Handler mHeartBeatHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            sendEmptyMessageDelayed(0, HEART_BEAT_INTERVAL);
            if (mBluetoothService != null && mBluetoothService.isConnected()) {
                readReadings();
                // The result is polled only while the function is enabled.
                if (!mIsHeartBeatStoped) {
                    readRegister(getResultAddress(), 2, ReadParameterCommand.TYPE_INT, GET_RESULT);
                }
            }

            // Leaving repair mode while a test runs ends the test as failed.
            if (mIsTesting && !mElevatorStatusData.isRepair()) {
                refreshLog(getString(R.string.ibl6_mode_varies_test_failed));
                mIsTesting = false;
            }

            if (mElevatorStatusData.getIsError(Ibl6CheckActivity.this)) {
                String errorCode = mElevatorStatusData.getErrorStatus(Ibl6CheckActivity.this);
                // A fault during the test ends it as failed.
                if (mIsTesting) {
                    mIsTesting = false;
                    mHasResult = true;
                    refreshLog(getString(R.string.ibl6_err_test_over));
                    setTextOnUI(tvInfo, getString(R.string.ibl6_check_fail));
                }
                setTextOnUI(tvErrCode, errorCode);
                tvErrCode.setVisibility(View.VISIBLE);
                if (!getString(R.string.ibl6_error_exists).equals(tvLogBigger.getText().toString())
                        && !getString(R.string.ibl6_err_test_over).equals(tvLogBigger.getText().toString())) {
                    refreshLog(getString(R.string.ibl6_error_exists));
                }
                setButtonOnUI(btnStart, false);
            } else {
                // Once the fault clears, the error notice is removed from the log.
                if (getString(R.string.ibl6_error_exists).equals(tvLogBigger.getText().toString())) {
                    refreshLog("");
                    refreshLog("");
                }
                if (!mHasResult) {
                    tvErrCode.setVisibility(View.INVISIBLE);
                }

                // Start is offered only while polling, not testing, and in repair mode with the
                // door locked.
                if (!mIsTesting && !mIsHeartBeatStoped) {
                    if (mElevatorStatusData.isRepair() && mElevatorStatusData.isDoorLocked(Ibl6CheckActivity.this)) {
                        setButtonOnUI(btnStart, true);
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

    private final Handler mReadHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.obj == null) {
                return;
            }
            if (msg.what >= READING_BASE) {
                onReading(msg.what, msg.obj);
            } else if (msg.what == GET_ENABLED) {
                boolean enabled = (Boolean) msg.obj;
                setToggleButtonOnUI(tbEnabled, enabled);
                if (enabled) {
                    mIsHeartBeatStoped = false;
                } else {
                    // When disabled, the result read stops and the start button is blocked.
                    setButtonOnUI(btnStart, false);
                    mIsHeartBeatStoped = true;
                }
            } else if (msg.what == FIRST_READ_ENABLED) {
                isEnabledWhenEnter = (Boolean) msg.obj;
            } else if (msg.what == GET_RESULT) {
                if (!mIsTesting || !mTriggered) {
                    return;
                }
                int result = (Integer) msg.obj;
                if (result == RESULT_TESTING) {
                    if (!getString(R.string.ibl6_testing).equals(tvLogBigger.getText().toString())) {
                        refreshLog(getString(R.string.ibl6_testing));
                    }
                } else if (result == RESULT_PASSED) {
                    mIsTesting = false;
                    mHasResult = true;
                    refreshLog(getString(R.string.ibl6_test_over));
                    setTextOnUI(tvInfo, getString(R.string.ibl6_check_pass));
                    setTextOnUI(tvErrCode, getOkCode());
                    tvErrCode.setVisibility(View.VISIBLE);
                } else if (result == RESULT_FAILED) {
                    mIsTesting = false;
                    mHasResult = true;
                    refreshLog(getString(R.string.ibl6_test_over));
                    setTextOnUI(tvInfo, getString(R.string.ibl6_check_fail));
                    String errorCode = mElevatorStatusData.getErrorStatus(Ibl6CheckActivity.this);
                    if (!"".equals(errorCode)) {
                        setTextOnUI(tvErrCode, errorCode);
                        tvErrCode.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
    };

    private final Handler mWriteHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Write replies carry a Long; 1 means the write succeeded.
            if (msg.obj == null) {
                return;
            }
            boolean ok = (Long) msg.obj == 1;
            if (msg.what == SET_ENABLED) {
                if (ok) {
                    displayToast(getString(R.string.ibl6_enable_success));
                    readEnabled();
                } else {
                    displayToast(getString(R.string.ibl6_enable_failed));
                    setToggleButtonOnUI(tbEnabled, false);
                }
            } else if (msg.what == SET_UNENABLED) {
                if (ok) {
                    displayToast(getString(R.string.ibl6_disable_success));
                    readEnabled();
                } else {
                    displayToast(getString(R.string.ibl6_disable_failed));
                    setToggleButtonOnUI(tbEnabled, true);
                }
            } else if (msg.what == INIT_TRIGGER) {
                if (ok) {
                    setEnabledByName(getTriggerBit(), mWriteHandler, true, SET_TRIGGER);
                } else {
                    mIsTesting = false;
                    displayToast(getString(R.string.ibl6_trigger_enable_failed));
                }
            } else if (msg.what == SET_TRIGGER) {
                if (ok) {
                    setEnabledByName(getTriggerBit(), mWriteHandler, false, RESET_TRIGGER);
                } else {
                    mIsTesting = false;
                    displayToast(getString(R.string.ibl6_trigger_enable_failed));
                }
            } else if (msg.what == RESET_TRIGGER) {
                // The pulse is complete, so the results read from now on belong to this test.
                if (ok) {
                    mTriggered = true;
                    btnStart.setEnabled(false);
                } else {
                    mIsTesting = false;
                    displayToast(getString(R.string.ibl6_trigger_disable_failed));
                }
            } else if (msg.what == EXIT_WRITE_ENABLED) {
                if (ok) {
                    leave();
                } else {
                    displayToast(getString(isEnabledWhenEnter
                            ? R.string.ibl6_enable_failed : R.string.ibl6_disable_failed));
                    startHeartBeat();
                    readEnabled();
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId());

        init();
        initLogTextView(tvLogHidden, tvLogBigger);

        getEnabledByName(getEnableBit(), mReadHandler, FIRST_READ_ENABLED);
    }

    @Override
    public void onStart() {
        super.onStart();
        // onStop stopped the result polling; the enable read restarts it when the bit is set.
        startHeartBeat();
        readEnabled();
    }

    @Override
    protected void onStop() {
        super.onStop();
        stopHeartBeat();
    }

    private void startHeartBeat() {
        mHeartBeatHandler.removeCallbacksAndMessages(null);
        mHeartBeatHandler.sendEmptyMessage(0);
    }

    private void stopHeartBeat() {
        mIsHeartBeatStoped = true;
        mHeartBeatHandler.removeCallbacksAndMessages(null);
    }

    private void readEnabled() {
        getEnabledByName(getEnableBit(), mReadHandler, GET_ENABLED);
    }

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
        tvErrCode = (TextView) findViewById(getErrCodeViewId());
        ibHelp = (ImageButton) findViewById(R.id.ib_help);
        btnStart = (Button) findViewById(R.id.btn_start);
        btnStart.setEnabled(false);

        tvErrCode.setOnClickListener(this);
        ibHelp.setOnClickListener(this);
        btnStart.setOnClickListener(this);
        tbEnabled.setOnClickListener(this);

        initReadings();
    }

    @Override
    public void onClick(View v) {
        if (v == tvErrCode) {
            String code = tvErrCode.getText().toString();
            if (getOkCode().equals(code)) {
                showDialog(getString(R.string.ibl6_prompt), tvInfo.getText().toString());
            } else {
                String message = getHelpRecord(code, eErrorInfoList);
                if (message == null) {
                    message = getString(R.string.ibl6_remove_current_fault);
                }
                showDialog(code, message);
            }
            return;
        }
        switch (v.getId()) {
            case R.id.tb_swich:// 开关
                if (ExpertSystemMobileActivityGroup.getBluetoothService() != null
                        && ExpertSystemMobileActivityGroup.getBluetoothService().isConnected()) {
                    // Outside repair mode the toggle is put back, because the click already
                    // changed it.
                    if (!mElevatorStatusData.isRepair()) {
                        displayToast(getString(R.string.ibl6_not_repair_cant_modify));
                        tbEnabled.setChecked(!tbEnabled.isChecked());
                        return;
                    }
                    if (tbEnabled.isChecked()) {
                        setEnabledByName(getEnableBit(), mWriteHandler, true, SET_ENABLED);
                    } else {
                        setEnabledByName(getEnableBit(), mWriteHandler, false, SET_UNENABLED);
                    }
                } else {
                    displayToast(getString(R.string.common_bluetooth_disconnect));
                    setToggleButtonOnUI(tbEnabled, !tbEnabled.isChecked());
                }
                break;
            case R.id.ib_help:
                showDialog(getString(getTitleId()), getHelpRecord(getHelpKey(), eHelpInfoList));
                break;
            case R.id.btn_start:
                if (ExpertSystemMobileActivityGroup.getBluetoothService() != null
                        && ExpertSystemMobileActivityGroup.getBluetoothService().isConnected()) {
                    setTextOnUI(tvInfo, "");
                    tvErrCode.setVisibility(View.INVISIBLE);
                    mHasResult = false;
                    mTriggered = false;
                    mIsTesting = true;
                    btnStart.setEnabled(false);
                    // The trigger bit is written off, then on, then off; each write waits for the
                    // previous acknowledgement in mWriteHandler.
                    setEnabledByName(getTriggerBit(), mWriteHandler, false, INIT_TRIGGER);
                } else {
                    displayToast(getString(R.string.common_bluetooth_disconnect));
                }
                break;
            default:
                break;
        }
    }

    /**
     * Reads byteCount bytes at address; the reply reaches mReadHandler under what, as a byte[] for
     * TYPE_BYTE or an Integer for TYPE_INT. Nothing is sent when not connected.
     */
    protected void readRegister(String address, int byteCount, int type, int what) {
        if (mBluetoothService == null)
            mBluetoothService = ExpertSystemMobileActivityGroup.getBluetoothService();
        if (mBluetoothService != null && mBluetoothService.isConnected()) {
            String commandCode = DataUtil.makeCommandCode(address);
            byte[] data = new byte[]{DataUtil.convertHEXString2bytes(commandCode)[0],
                    DataUtil.convertHEXString2bytes(commandCode)[1], (byte) byteCount};
            ReadParameterCommand command = new ReadParameterCommand(data, mReadHandler, type, what);
            mBluetoothService.sendCommand(command);
        }
    }

    /**
     * Stops polling and writes the enable bit back to its value at entry; leave() follows its
     * acknowledgement. When disconnected, leave() runs at once.
     */
    private void restoreAndLeave() {
        stopHeartBeat();
        if (mBluetoothService != null && mBluetoothService.isConnected()) {
            setEnabledByName(getEnableBit(), mWriteHandler, isEnabledWhenEnter, EXIT_WRITE_ENABLED);
        } else {
            leave();
        }
    }

    private void leave() {
        if (mRunnable != null) {
            runOnUiThread(mRunnable);
        } else {
            super.onBackPressed();
        }
    }

    private void confirmExit() {
        final ESDialog dlg = new ESDialog(this);
        dlg.setTitle(getString(R.string.ibl6_prompt));
        dlg.setMessage(getString(R.string.ibl6_exit_or_not));
        dlg.setPositiveButton(getString(R.string.ibl6_yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                restoreAndLeave();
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
    public void onExit(Runnable runnable) {
        mRunnable = runnable;
        confirmExit();
    }

    @Override
    public void onBackPressed() {
        mRunnable = null;
        confirmExit();
    }
}
