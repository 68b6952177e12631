/*
 * Shows one elevator parameter passed in by Intent and lets the user watch it live, edit it on
 * scroll wheels, or toggle its bits in a switch list, talking to the board over Bluetooth.
 * setupData picks the view from the setting type. In monitor mode each read reply lands in
 * mReadParameterHandler, which stores the value and schedules mGetMonitorParameterHandler one
 * second later to read again and refresh the view. Wheel confirmation first reads the total floor
 * count, and TotalFloorCallBack then checks it and writes the value, while switch confirmation
 * writes at once. mWriteHandler reports the outcome and broadcasts the changed position.
 */
package com.talnoria.expertsystem.mobile.activities.parameter;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;

import com.talnoria.expertsystem.mobile.ExpertSystemMobileActivityGroup;
import com.talnoria.expertsystem.mobile.R;
import com.talnoria.expertsystem.mobile.base.BaseActivity;
import com.talnoria.expertsystem.mobile.common.Logger;
import com.talnoria.expertsystem.mobile.common.util.DataUtil;
import com.talnoria.expertsystem.mobile.common.util.FileUtils;
import com.talnoria.expertsystem.mobile.common.util.PrefUtil;
import com.talnoria.expertsystem.mobile.communication.bluetooth.BluetoothService;
import com.talnoria.expertsystem.mobile.communication.bluetooth.command.ReadParametersCommand;
import com.talnoria.expertsystem.mobile.communication.bluetooth.commandset.ReadParameterValueCommand;
import com.talnoria.expertsystem.mobile.communication.bluetooth.commandset.WriteParameterValueCommand;
import com.talnoria.expertsystem.mobile.data.Parameter;
import com.talnoria.expertsystem.mobile.data.TerminalInfo;
import com.talnoria.expertsystem.mobile.views.MoniterView;
import com.talnoria.expertsystem.mobile.views.SwitcherListView;
import com.talnoria.expertsystem.mobile.views.WheelWidgetView;
import com.talnoria.expertsystem.mobile.views.wheelwidget.WheelView;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ParameterSettingActivity extends ParameterSettingBaseActivity {

    private static final String TAG = "ParameterSettingActivity";

    /**
     * Threshold compared with msg.what in mReadParameterHandler: only replies whose what is
     * greater than this value schedule the next monitor read.
     */
    private static final int FX = 13;

    /**
     * F0组的组ID
     */
    private static final int F0 = 0;

    /**
     * F0组楼层数设置项目ID
     */
    private static final int F0_05 = 175;

    /**
     * Message codes for mGetMonitorParameterHandler: CONTINUE re-reads the parameter and refreshes
     * the monitor view, while NOTCONTINUE is accepted and does nothing.
     */
    private static final int NOTCONTINUE = 0;

    private static final int CONTINUE = 1;

    /***
     * MONITOR TIME SETUP
     */
    private static final int GET_MONITOR_PARAMETER_COMMANDSLEEP = 1000;
    /**
     * These three codes are the only ones shown as a 32-terminal state grid. Every other monitored
     * code shows just its number.
     */
    private static final String U1_00_CODE = "U1-00";
    private static final String U2_00_CODE = "U2-00";
    private static final String U3_00_CODE = "U3-00";
    /**
     * Terminal label prefixes used by makeTerminalNum. The BMU variants replace the U3-00 prefix
     * for certain terminal models.
     */
    private static final String U1_00_PRE = "X";
    private static final String U2_00_PRE = "Y";
    private static final String U3_00_PRE = "C";
    private static final String U3_00_PRE_BMU_X = "X";
    private static final String U3_00_PRE_BMU_I = "I";
    /**
     * Cap applied to the total floor count read from the board in TotalFloorCallBack.
     */
    private static final int MAX_FLOOR_COUNT = 64; // 楼层数最多64
    // 总楼层数
    private static int TOTAL_FLOOR_NUMBER = -1;

    /**
     * Comes from the "setting_paramater_type" extra. If the extra is missing it stays -1, and
     * setupData then adds no view at all.
     */
    private int mSettingParamType = -1;
    /**
     * Single instance passed to every ReadParametersCommand sent by getTotalFloor, so each
     * floor-count reply goes through the same checks.
     */
    TotalFloorCallBack totalFloorCallBack = new TotalFloorCallBack();

    /**
     * Finishes a wheel confirmation once the total floor count arrives: it clamps the count,
     * rejects floor targets above it, blocks writes in lift status 9, and only then writes the
     * parameter.
     */
    class TotalFloorCallBack implements ReadParametersCommand.OnCallBackListener
    {
        @Override
        public void callback(final byte[] data)
        {

            // The work is moved to the UI thread because it reads the wheel view result and shows
            // toasts.
            runOnUiThread(new Runnable() {

                @Override
                public void run()
                {
                    // A null reply ends here with no toast and nothing written.
                    if(data != null)
                    {
                        // The count is stored in a static field, so it outlives this activity
                        // instance. Example: a board reporting 80 floors is stored as 64.
                        TOTAL_FLOOR_NUMBER = Math.min(DataUtil.getInt(data), MAX_FLOOR_COUNT);
                        // F0-01 to F0-04 hold floor numbers, so they must not exceed the total.
                        // Example: total 20 with a wheel result of 25 shows a toast and writes
                        // nothing.
                        if ("F0-01".equals(mSelectedParameter.code)
                                || "F0-02".equals(mSelectedParameter.code)
                                || "F0-03".equals(mSelectedParameter.code)
                                || "F0-04".equals(mSelectedParameter.code))
                        {

                            if (mWheelWidgetView.getResult() > TOTAL_FLOOR_NUMBER)
                            {
                                displayToast(getString(R.string.cannot_more_than_total_floor));
                                return;
                            }

                        }

                        // If no elevator status data has been received yet, no write happens at
                        // all.
                        if (BaseActivity.mElevatorStatusData != null)
                        {
                            int liftStatusFlag = BaseActivity.mElevatorStatusData
                                    .getLiftStatusFlagForParameterSetting(ParameterSettingActivity.this);

                            // 状态标志为9时不允许设置参数
                            if (liftStatusFlag == 9)
                            {
                                // The toast names the current lift status so the user sees why the
                                // write was refused.
                                String message = String.format(
                                        getString(R.string.parmeter_setting_not_repair_status),
                                        BaseActivity.mElevatorStatusData
                                                .getLiftStatus(ParameterSettingActivity.this));
                                displayToast(message);
                                return;
                            }

                            if (mSelectedParameter != null)
                            {
                                writeParametersToMainBoard(mSelectedParameter);
                            }

                        }
                    }
                }});
        }
    }

    /**
     * Root container that receives the single view chosen in setupData.
     */
    private FrameLayout mFrameLayout;

    private WheelWidgetView mWheelWidgetView;

    private SwitcherListView mSwitcherListView;

    private MoniterView mMoniterView;

    private Parameter mSelectedParameter;

    /**
     * Display string for the value. setupData sets it, and every successful read reply replaces
     * it.
     */
    private String mCurrentValue;

    /**
     * Cached only for wheel mode; the wheel confirm listener iterates it to stop any scroll still
     * in progress.
     */
    private WheelView[] mWheelViews;

    /**
     * Index of this parameter in the caller's list. It is used for mParameters and for the
     * CHANGE_VALUE broadcast.
     */
    private int mPosition;

    /**
     * Static, so all instances share it. Each send path fetches it again from the activity group
     * if it is still null.
     */
    private static BluetoothService mBluetoothService;

    /**
     * Bytes of the terminal-state word. Bit i gives the state of terminal i in
     * updateTerminalStateInfos.
     */
    private byte[] mTerminalMonitorData = null;

    /**
     * Bit-packed switch states sent as the value bytes of an order-1 write.
     */
    private byte[] mListParametersByte = new byte[4];

    private boolean[] mSmallParameters;

    /**
     * Set true at the end of setupData so the first onResume does not start a second read; monitor
     * mode has already sent one. onPause clears it, so later resumes start a read for any setting
     * type.
     */
    private boolean mMonitorFirstIn = false;

    /**
     * Set in onPause so a read reply arriving after the pause does not schedule another poll.
     */
    private boolean mPaused = false;

    float x_begin = 0.0f;

    float x_end = 0.0f;

    float y_begin = 0.0f;

    float y_end = 0.0f;

    /**
     * One list shared with MoniterView: updateTerminalStateInfos clears and refills this same
     * object.
     */
    private List<TerminalInfo> mTerminalStateInfos;

    private Handler mDelayHandler = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_parameterfinal);

        mFrameLayout = (FrameLayout) findViewById(R.id.final_root);

        setupData(getIntent(), true);

    }

    /**
     * Reads the "position", "prmt_list" and "setting_paramater_type" extras and builds the
     * matching view. onCreate passes skipAnimation true, so the view appears without the change
     * animation.
     */
    private void setupData(Intent intent, boolean skipAnimation) {
        mPosition = intent.getIntExtra("position", -1);

        mSelectedParameter = (Parameter) intent
                .getSerializableExtra("prmt_list");
        // 数值类型为bit,需要特殊处理当前值
        if (mSelectedParameter.bitVariable == 1) {
            mCurrentValue = String.valueOf(getIntFromNum(
                    mSelectedParameter.currentValue, mSelectedParameter.several));
        } else {
            // 按精度显示当前值
            mCurrentValue = DataUtil.accuracyData(
                    mSelectedParameter.currentValue, mSelectedParameter.decDegit);
        }
        mSettingParamType = intent.getIntExtra("setting_paramater_type", -1);
        Logger.d(TAG, "mSettingParamType === " + mSettingParamType);

        mBluetoothService = ExpertSystemMobileActivityGroup
                .getBluetoothService();
        boolean bluetoothConnectFlag = false;
        // The connection state is passed to SwitcherListView only.
        if ((mBluetoothService != null && mBluetoothService.isConnected())) {
            bluetoothConnectFlag = true;
        }
        Animation animation = null;
        // The animation is loaded only when it will be started, so it stays null when animations
        // are skipped.
        if (!skipAnimation) {
            animation = AnimationUtils.loadAnimation(this,
                    R.anim.parameter_change);
        }
        // 3: 开关列表, 0: 监控, 1: 滚轮设置
        if (mSettingParamType == 3) {
            mSwitcherListView = new SwitcherListView(ParameterSettingActivity.this,
                    mSelectedParameter, bluetoothConnectFlag);
            mSwitcherListView
                    .setSwitcherListOnClickListener(mSwitcherListOnClickListener);

            if (!skipAnimation) {
                mSwitcherListView.startAnimation(animation);
            }
            mFrameLayout.addView(mSwitcherListView);
        } else if (mSettingParamType == 0) {
            // The list is created before the view so that MoniterView and updateTerminalStateInfos
            // share the same instance.
            mTerminalStateInfos = new ArrayList<TerminalInfo>();
            mMoniterView = new MoniterView(ParameterSettingActivity.this, mSelectedParameter, mTerminalStateInfos);
            if (!skipAnimation) {
                mMoniterView.startAnimation(animation);
            }
            mFrameLayout.addView(mMoniterView);

            // Sends the first read. Its reply starts the one-second polling loop through
            // mReadParameterHandler.
            setupParameter(mSelectedParameter, mSelectedParameter.groupId,
                    mPosition);

            // mSelectedParameter.currentValue 监控参数的值 -> mTerminalMonitorData
            // 此值表示端子状态
            mTerminalMonitorData = DataUtil.longToByte(mSelectedParameter.currentValue);

            // The initial grid is built from the value passed in by Intent, before any reply
            // arrives.
            if (U1_00_CODE.equals(mSelectedParameter.code)) {
                updateTerminalStateInfos(mTerminalMonitorData, mSelectedParameter.code);
            } else if (U2_00_CODE.equals(mSelectedParameter.code)) {
                updateTerminalStateInfos(mTerminalMonitorData, mSelectedParameter.code);
            } else if (U3_00_CODE.equals(mSelectedParameter.code)) {
                updateTerminalStateInfos(mTerminalMonitorData, mSelectedParameter.code);
            }
        } else if (mSettingParamType == 1) {
            String tempUnit = mSelectedParameter.unit;
            String tempRange = mSelectedParameter.range;
            TextUtils.isEmpty(tempUnit);
            // F0组楼层设置项以楼层号显示
            if (mSelectedParameter.groupId == F0
                    && (Integer.valueOf(mSelectedParameter.id) >= F0_05)) {
                mCurrentValue = translateFloorNum(mSelectedParameter.currentValue);
                mWheelWidgetView = new WheelWidgetView(
                        ParameterSettingActivity.this, mSelectedParameter, mCurrentValue, true);
            } else {
                String displayValue = mCurrentValue;
                // A negative min means the range is signed, so the value is reformatted to
                // intDegit integer digits before the wheels show it.
                if (Float.parseFloat(mSelectedParameter.min) < 0f) {
                    // 调整带小数的负数的显示值；
                    displayValue = DataUtil.formatIntegerDigits(mCurrentValue,
                            mSelectedParameter.intDegit);
                }
                mWheelWidgetView = new WheelWidgetView(
                        ParameterSettingActivity.this, mSelectedParameter,
                        displayValue);
            }

            mWheelWidgetView.setWheelOnChangeListener(mWheelOnClickListener);

            if (!skipAnimation) {
                mWheelWidgetView.startAnimation(animation);
            }
            mFrameLayout.addView(mWheelWidgetView);

            // Wheel mode is the only mode that sets this array, and mWheelOnClickListener depends
            // on it.
            mWheelViews = mWheelWidgetView.getWheelViews();
        }
        mMonitorFirstIn = true;
    }

    /**
     * A touch-down more than the window touch slop outside the decor view closes the activity.
     * Every touch is consumed.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (isOutOfBounds(ParameterSettingActivity.this, event)) {
                finish();
            }
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Removes any pending poll. A reply still in flight will not arm another poll because
        // mPaused is set.
        mGetMonitorParameterHandler.removeMessages(CONTINUE);
        mMonitorFirstIn = false;
        mPaused = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        mPaused = false;

        if (mBluetoothService == null) {
            mBluetoothService = ExpertSystemMobileActivityGroup
                    .getBluetoothService();
        }

        // Restarts polling after a pause. It does not run on the first resume, because setupData
        // set mMonitorFirstIn.
        if (mBluetoothService != null && mBluetoothService.isConnected()
                && !mMonitorFirstIn) {
            mGetMonitorParameterHandler.sendEmptyMessage(CONTINUE);
        }
    }

    private WheelWidgetView.WheelOnClickListener mWheelOnClickListener = new WheelWidgetView.WheelOnClickListener() {

        @Override
        public void onPositiveBtnClick() {

            // Scrolling is stopped first so that getResult, read later in TotalFloorCallBack,
            // reflects the wheels' final positions.
            for (int i = 0; i < mWheelViews.length; i++) {
                if (mWheelViews[i].getScrollingPerformed()) {
                    mWheelViews[i].finishScrolling();
                }
            }
            // When not connected, confirming only closes the view and nothing is written.
            if (mBluetoothService != null && mBluetoothService.isConnected())
            {
                // 在点击前发送总楼层数命令到电梯；
                getTotalFloor();
            }

            // This runs right after the floor-count read is queued, so finishing is requested
            // before TotalFloorCallBack performs the write.
            ParameterSettingActivity.this.onBackPressed();
        }

        @Override
        public void onBackBtnClick() {
            ParameterSettingActivity.this.onBackPressed();
        }

    };



    /**
     * Unlike wheel mode, the switch path checks lift status itself and writes with no floor-count
     * read. A status-9 refusal returns early, so the view stays open.
     */
    private SwitcherListView.SwitcherListOnClickListener mSwitcherListOnClickListener = new SwitcherListView.SwitcherListOnClickListener() {

        @Override
        public void onPositiveBtnClick() {

            if (mBluetoothService != null && mBluetoothService.isConnected()) {
                /*****显示运行状态 */
                if (BaseActivity.mElevatorStatusData != null
                        && BaseActivity.mElevatorStatusData
                        .getLiftStatusFlagForParameterSetting(ParameterSettingActivity.this) == 9) {
                    String message = String.format(
                            getString(R.string.parmeter_setting_not_repair_status),
                            BaseActivity.mElevatorStatusData
                                    .getLiftStatus(ParameterSettingActivity.this));
                    displayToast(message);
                    return;
                }
                if (mSelectedParameter != null) {
                    uploadParameters(mSelectedParameter);
                }
            }

            ParameterSettingActivity.this.onBackPressed();
        }

        @Override
        public void onBackBtnClick() {
            ParameterSettingActivity.this.onBackPressed();
        }

    };

    /**
     * Poll tick: sends a new read and shows the value stored by the previous reply, because the
     * new reply arrives asynchronously.
     */
    private final Handler mGetMonitorParameterHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case CONTINUE:
                     setupParameter(mSelectedParameter, mSelectedParameter.groupId, mPosition);
                    if (mMoniterView != null) {
                        mMoniterView.setText(mCurrentValue);
                        if (U1_00_CODE.equals(mSelectedParameter.code) || U2_00_CODE.equals(mSelectedParameter.code)
                                || U3_00_CODE.equals(mSelectedParameter.code)) {
                            updateTerminalStateInfos(mTerminalMonitorData, mSelectedParameter.code);
                        }
                    }
                    break;

                case NOTCONTINUE:
                    break;
                default:
                    Log.e(TAG, "KEY not found");
                    break;
            }
        }
    };

    /**
     * Turns a read reply into mCurrentValue and, for terminal codes, into mTerminalMonitorData.
     */
    private final Handler mReadParameterHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // Only replies whose what is above FX (13) arm the next poll, one second later, and
            // not while paused. A pending poll is replaced, so only one loop runs. This happens
            // before the null check, so polling continues after a failed read.
            if (msg.what > FX && !mPaused) {
                // **** 记录读取监控参数的时间
                SimpleDateFormat Msec = new SimpleDateFormat(
                        "yyyy-MM-dd   hh:mm:ss");
                Logger.d(
                        TAG,
                        "START----Get Monitor Parameter Handler: "
                                + Msec.format(new Date()));
                // *****

                mGetMonitorParameterHandler.removeMessages(CONTINUE);
                mGetMonitorParameterHandler.sendEmptyMessageDelayed(CONTINUE, GET_MONITOR_PARAMETER_COMMANDSLEEP);
            }

            // A failed read leaves mCurrentValue unchanged and only shows a toast.
            if (msg.obj == null) {
                String msgReddelayFailure = getResources().getString(R.string.setupwizard_dialog_reddelay_failure);
                displayToast(msgReddelayFailure);
            } else {
                int decimals = mSelectedParameter.decDegit;

                long data;
                // These U6 codes are signed. Their raw bytes are converted with the parameter
                // length before scaling.
                if ("U6-01".equals(mSelectedParameter.code)
                        || "U6-02".equals(mSelectedParameter.code)
                        || "U6-04".equals(mSelectedParameter.code)
                        || "U6-05".equals(mSelectedParameter.code)
                        || "U6-06".equals(mSelectedParameter.code)
                        || "U6-07".equals(mSelectedParameter.code)) {
                    // 有符号参数
                    byte[] bytesTran = (byte[]) msg.obj;
                    data = translateSignParameter(bytesTran, mSelectedParameter.length);
                    mCurrentValue = DataUtil.accuracyData(data, decimals);
                } else if (U1_00_CODE.equals(mSelectedParameter.code)
                        || U2_00_CODE.equals(mSelectedParameter.code)
                        || U3_00_CODE.equals(mSelectedParameter.code)) {
                    // 端子状态监控数据
                    mTerminalMonitorData = DataUtil.longToByte((Long) msg.obj);
                    // The terminal bytes saved just above are drawn on the next poll tick, not
                    // immediately.
                    data = (Long) msg.obj;
                } else {
                    data = (Long) msg.obj;
                }
                // Applies the decimal digits to whatever raw value the branch above produced.
                mCurrentValue = DataUtil.accuracyData(data, decimals);
            }

        }
    };

    /**
     * Handles a write reply: a Long of 1 means success, 0 means failure, any other value is
     * unknown, and null means no reply.
     */
    private final Handler mWriteHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.obj == null) {
                String msgWritedelayFailure = getResources().getString(
                        R.string.setupwizard_dialog_writedelay_failure);
                displayToast(msgWritedelayFailure);
            } else {
                String msg_status = "";
                if (((Long)msg.obj).longValue() == 1) {
                    msg_status += getString(R.string.setupwizard_text_uploadsuccess);

                    // On success the edited parameter replaces its entry in mParameters. The
                    // broadcast carries the position so that listeners can refresh that row.
                    mParameters[mPosition] = mSelectedParameter;

                    Intent intent = new Intent("CHANGE_VALUE");

                    intent.putExtra("position", mPosition);

                    sendBroadcast(intent);
                } else if (((Long)msg.obj).longValue() == 0) {
                    msg_status += getString(R.string.setupwizard_text_uploadfailure);
                } else {
                    msg_status += getString(R.string.setupwizard_text_uploadunknown);
                }
                displayToast(msg_status);
            }
        }
    };

    /**
     * Only order-1 parameters are written from the switch list; for other orders this does
     * nothing. The frame holds two command-code bytes followed by length value bytes, so length 2
     * gives 4 bytes.
     */
    private void uploadParameters(Parameter mSelectedParameter) {
        if (mSelectedParameter.order == 1) {
            // The packed bytes must hold at least length bytes for the copy below.
            mSmallParameters = mSwitcherListView.getSmallParameters();
            mListParametersByte = DataUtil.getBytesFrom(mSmallParameters);
            mSelectedParameter.currentValue = DataUtil
                    .getLong(mListParametersByte);
            String codeString = DataUtil.makeCommandCode(mSelectedParameter.address);
            byte[] parms = new byte[mSelectedParameter.length + 2];
            System.arraycopy(DataUtil.convertHEXString2bytes(codeString), 0, parms, 0, 2);
            System.arraycopy(mListParametersByte, 0, parms, 2, mSelectedParameter.length);

            sendWriteParameterCommand(parms, mSelectedParameter.id);
        }
    }

    /**
     * Keeps the first two bytes of the value's byte form and has DataUtil render them as a floor
     * label.
     */
    private String translateFloorNum(long currentValue) {
        byte[] bpar = DataUtil.longToByte(currentValue);
        byte[] par = new byte[2];
        System.arraycopy(bpar, 0, par, 0, 2);
        return DataUtil.getFloorParameter(par);
    }

    /**
     * Order-1 parameters send the packed switch bits. All others take the wheel result, merged
     * into one bit or used whole, and encode it after the two command-code bytes.
     */
    private void writeParametersToMainBoard(Parameter mSelectedParameter) {
        if (mSelectedParameter.order == 1) {
            mListParametersByte = DataUtil.getBytesFrom(mSmallParameters);
            mSelectedParameter.currentValue = DataUtil
                    .getLong(mListParametersByte);
            // 功能代码转换为命令代码
            String codeString = DataUtil.makeCommandCode(mSelectedParameter.address);
            byte[] parms = new byte[mSelectedParameter.length + 2];

            System.arraycopy(DataUtil.convertHEXString2bytes(codeString), 0, parms, 0, 2);
            System.arraycopy(mListParametersByte, 0, parms, 2, mSelectedParameter.length);

            sendWriteParameterCommand(parms, mSelectedParameter.id);
        } else {
            // 数值类型为bit,需要特殊处理当前值
            String codeString = DataUtil
                    .makeCommandCode(mSelectedParameter.address);

            // A bit parameter changes only its own bit. A result other than 0 or 1 leaves the
            // value unchanged, but the frame is still sent.
            if (mSelectedParameter.bitVariable == 1) {
                long currentResult = mWheelWidgetView.getResult();
                if (currentResult == 0) {
                    // 清除当前值中该参数所在位
                    mSelectedParameter.currentValue &= getNum(false,
                            mSelectedParameter.several);
                } else if (currentResult == 1) {
                    // 置位当前值中该参数所在位，其他位不变；
                    mSelectedParameter.currentValue |= getNum(true,
                            mSelectedParameter.several);
                }
            } else if (mWheelWidgetView.getResult() != Parameter.INITIAL_UNSUREVALUE) {
                mSelectedParameter.currentValue = mWheelWidgetView.getResult();
            } else {
                return; // no valid value on the wheels (out of range): nothing is written
            }
            long valueResult = mSelectedParameter.currentValue;
            // Frame size is two command-code bytes plus the parameter's value length.
            int RECEIVE_NUM = mSelectedParameter.length + 2;

            double minVal = Double.parseDouble(mSelectedParameter.min);
            byte[] parms = new byte[RECEIVE_NUM];

            System.arraycopy(DataUtil.convertHEXString2bytes(codeString), 0, parms, 0, 2);
            // 如果是7段显示，直接按long转换
            if (mSelectedParameter.isLed == 1) {
                // Seven-segment values skip the signed handling and are copied from their long
                // byte form.
                System.arraycopy(DataUtil.longToByte(valueResult), 0, parms, 2,
                        mSelectedParameter.length);
            } else {

                // 负数转换，按short类型处理；
                if (minVal < 0) {

                    // Signed values must fit a short, from -32768 to 32767. Anything outside that
                    // range makes Short.parseShort throw.
                    String valStr = Long.toString(valueResult);

                    short valShort = Short.parseShort(valStr);

                    // Only length bytes are copied from the short's byte form.
                    System.arraycopy(DataUtil.shortToByte(valShort),
                            0, parms, 2, mSelectedParameter.length);
                } else {
                    System.arraycopy(DataUtil.longToByte(valueResult),
                            0, parms, 2, mSelectedParameter.length);
                }

            }
            sendWriteParameterCommand(parms, mSelectedParameter.id);
        }
    }


    /**
     * Rebuilds all 32 terminal entries from the stored pattern's "UTD" name array. Each entry gets
     * a label, a name and, when data is present, the bit state.
     */
    private void updateTerminalStateInfos(byte[] terminalMonitorData, String code)
    {
        String terminalPattern = PrefUtil.getInstance(this).get("pattern");

        String[] terminalNames = FileUtils.getJsonToArray(terminalPattern,
                "UTD");
        mTerminalStateInfos.clear();
        TerminalInfo mTerminalInfo;

        // 每次显示32个端子；U2-00和U3-00的端子名称在名称数组中分别从第32和第64个开始
        int nameOffset = 0;
        if (U2_00_CODE.equals(code)) {
            // Name indices are offset per code; U3-00, for example, uses names 64 to 95. The name
            // array must therefore hold at least offset plus 32 entries.
            nameOffset = 32;
        } else if (U3_00_CODE.equals(code)) {
            nameOffset = 64;
        }

        for (int i = 0; i < 32; i++) {
            mTerminalInfo = new TerminalInfo();
            mTerminalInfo.setmTerminalNum(makeTerminalNum(i));
            // When there is no monitor data, the state setter is never called for the entry.
            if (terminalMonitorData != null) {
                mTerminalInfo.setmState(DataUtil.getBooleanFrom(
                        terminalMonitorData, i));
            }

            mTerminalInfo.setmTerminalName(terminalNames[nameOffset + i]);

            mTerminalStateInfos.add(mTerminalInfo);

        }

        // 显示端子状态
        mMoniterView.showGridView(mTerminalStateInfos);

    }

    /**
     * Builds a terminal label from the monitored code and the stored pattern. Examples: U1-00 with
     * i=5 gives "X05"; U1-00 under MU_V6 with i=26 gives "X32"; U3-00 under BMU_V5 with i=2 gives
     * "X34" and with i=7 gives "I02".
     */
    private String makeTerminalNum(final int i) {
        String terminalPattern = PrefUtil.getInstance(this).get("pattern");
        String preChar = "";
        int shownNumber = i;
        if (U1_00_CODE.equals(mSelectedParameter.code)) {
            if (i == 26 && "MU_V6".equals(terminalPattern)) {
                // MU_V6机型下第26号端子显示为X32
                shownNumber = 32;
            }
            preChar = U1_00_PRE;
        } else if (U2_00_CODE.equals(mSelectedParameter.code)) {
            preChar = U2_00_PRE;
        } else if (U3_00_CODE.equals(mSelectedParameter.code)) {
            preChar = U3_00_PRE;
            // BMU_V5或BMU_V6机型更改前缀字符和码数
            if ("BMU_V6".equals(terminalPattern)
                    || "BMU_V5".equals(terminalPattern)) {

                // 前5个端子显示为X32起，其余显示为I00起
                if (i < 5) {
                    shownNumber = i + 32;
                    preChar = U3_00_PRE_BMU_X;
                } else {
                    shownNumber = i - 5;
                    preChar = U3_00_PRE_BMU_I;
                }
            }
            // KLB_2ND机型的特殊码数
            if ("KLB_2ND".equals(terminalPattern)) {
                if (shownNumber == 29) {
                    preChar = U3_00_PRE_BMU_X;
                    shownNumber = 40;
                }
                if (shownNumber == 30) {
                    preChar = U3_00_PRE_BMU_X;
                    shownNumber = 32;
                }
            }

        }

        return preChar + leftPad(shownNumber);

    }

    /**
     * Pads to at least two digits: 7 becomes "07", 40 stays "40", and 100 stays "100".
     */
    private String leftPad(int num) {
        DecimalFormat decimalFormat = new DecimalFormat("00");
        return decimalFormat.format(num);
    }

    /**
     * 发送读取参数当前值的命令
     */
    private void setupParameter(Parameter param, int groupId, int mPosition) {
        // The read frame is the two command-code bytes of the address followed by one byte holding
        // the value length. A null parameter sends nothing.
        if (param != null) {
            String codeString = DataUtil.makeCommandCode(param.address);
            byte[] value = {DataUtil.convertHEXString2bytes(codeString)[0], // 第一位
                    DataUtil.convertHEXString2bytes(codeString)[1], // 第二位
                    (byte) param.length};
            sendReadParameterCommand(value, groupId, mPosition, false);
        }
    }

    private void sendReadParameterCommand(byte[] value, int groupId,
                                          int mPosition, boolean isContinue) {
        // The service is fetched lazily here as well as in onResume.
        if (mBluetoothService == null) {
            mBluetoothService = ExpertSystemMobileActivityGroup
                    .getBluetoothService();
        }

        // When disconnected, the read is silently dropped, so no reply arrives and the polling
        // loop stops until the next resume.
        if (mBluetoothService != null && mBluetoothService.isConnected()) {
            ReadParameterValueCommand rpv = new ReadParameterValueCommand(
                    value, mReadParameterHandler, groupId, mPosition);
            mBluetoothService.sendCommand(rpv);
        }
    }

    @Override
    public void onBackPressed() {
        // Closing always just finishes, with no result set.
        finish();
    }

    private void sendWriteParameterCommand(byte[] value, int id) {
        if (mBluetoothService == null) {
            mBluetoothService = ExpertSystemMobileActivityGroup
                    .getBluetoothService();
        }
        // A write made while disconnected is dropped without any toast, and mWriteHandler never
        // runs.
        if (mBluetoothService != null && mBluetoothService.isConnected()) {
            WriteParameterValueCommand wpv = new WriteParameterValueCommand(
                    value, mWriteHandler, id);
            mBluetoothService.sendCommand(wpv);
        }
    }

    /**
     * Tolerates the scaled window touch slop on every side. With a slop of 8 and a width of 400,
     * x=405 counts as inside and x=409 as outside.
     */
    private boolean isOutOfBounds(Activity context, MotionEvent event) {
        final int x = (int) event.getX();
        final int y = (int) event.getY();
        final int slop = ViewConfiguration.get(context)
                .getScaledWindowTouchSlop();
        final View decorView = context.getWindow().getDecorView();
        return (x < -slop) || (y < -slop)
                || (x > (decorView.getWidth() + slop))
                || (y > (decorView.getHeight() + slop));
    }

    /**
     * Queues a one-unit read at 0xA000. The reply goes to totalFloorCallBack, which performs the
     * pending wheel write.
     */
    public void getTotalFloor()
    {
        if (mBluetoothService != null && mBluetoothService.isConnected()) {

            ReadParametersCommand rpc = new ReadParametersCommand(0xA000, (byte)1, totalFloorCallBack);
            mBluetoothService.sendCommand(rpc);

        }
    }
}
