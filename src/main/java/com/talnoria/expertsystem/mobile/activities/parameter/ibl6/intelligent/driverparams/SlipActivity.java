/*
 * Runs an automatic slip-frequency tuning sequence for an elevator motor over Bluetooth, driven by
 * replies that reach callback tagged with a request code. After Start, each reply triggers the
 * next read or write through the Requester: parameter backup, choosing and checking an enabled
 * floor range, setting idle current, computing a slip frequency from frequency, rated speed and
 * pole count, then test runs between the range ends while Algorithmer collects samples and decides
 * whether to run again. The running flag, cleared by setButtonsStop, breaks the chain: guarded
 * cases drop late replies once a stop, fault or exit has occurred. Static fields hold the floor
 * range, total floors, run count and slip value.
 */
package com.talnoria.expertsystem.mobile.activities.parameter.ibl6.intelligent.driverparams;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import com.talnoria.expertsystem.mobile.ExpertSystemMobileActivityGroup;
import com.talnoria.expertsystem.mobile.R;
import com.talnoria.expertsystem.mobile.activities.parameter.ibl6.intelligent.IntelligentBaseActivity;
import com.talnoria.expertsystem.mobile.common.util.ArrayUtils;
import com.talnoria.expertsystem.mobile.common.util.DataUtil;
import com.talnoria.expertsystem.mobile.communication.bluetooth.command.WriteInnerCommand;
import com.talnoria.expertsystem.mobile.dialog.ESDialog;

/**
 * 智能调滑差
 */
public class SlipActivity extends IntelligentBaseActivity implements View.OnClickListener, Requester.RequesterCallback {


    private Button btnStart, btnStop;
    private Requester mRequester;
    private Algorithmer mAlgorithmer;
    /**
     * Range floors are 1-based; enable checks and car calls pass them minus one.
     */
    public static int mRunningRangeLower;
    public static int mRunningRangeUpper;
    public static int mTotalFloor;
    /**
     * Counts test runs whose slip write was acknowledged; reset to 0 on each Start.
     */
    public static int runTime = 0;
    private int nominalCurrent = 0;
    private Runnable mRunnable;
    /**
     * Posts the delayed slip rewrite; setButtonsStop removes every pending post from it.
     */
    private final Handler mHandler = new Handler();
    /**
     * Once false, the guarded callback cases break instead of issuing the next request.
     */
    private boolean running;//运行标志

    private int frequency = 0;//当前频率
    private int motorNominnalRate = 0;//额定转速
    /**
     * Filled by codes 23 and 24 and handed to recoverParameters when code 17 reports a fault.
     */
    public int[] backupParameters = {0, 0};//备份调滑差需要修改的参数


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intelligent);

        // The Requester gets this activity as its callback, so every reply it receives comes back
        // through callback with a request code.
        mRequester = new Requester(this);
        mAlgorithmer = new Algorithmer(this);
        String title = getIntent().getStringExtra("title");
        ((TextView) findViewById(R.id.titleText)).setText(title);
        scrollView = (ScrollView) findViewById(R.id.scroll);
        console = (TextView) findViewById(R.id.console);

        btnStart = (Button) findViewById(R.id.btn1);
        btnStop = (Button) findViewById(R.id.btn3);

        btnStart.setOnClickListener(this);
        btnStop.setOnClickListener(this);

        // Start enabled, Stop disabled and all observers off until the user presses Start.
        setButtonsStop();

        initHelpButton(this.getClass());

        // The motor type is read only when connected; otherwise only the message is shown, and
        // Start later refuses with a toast.
        if (ExpertSystemMobileActivityGroup.getBluetoothService() != null
                && ExpertSystemMobileActivityGroup.getBluetoothService().isConnected()) {
            readMotorType();
            console(getString(R.string.intel_driver_or_private_close_door_manully), true);
            console(getString(R.string.intel_avoid_half_way_cut));
        } else {
            console(getString(R.string.intel_bt_disconnected_cant_continue), true);
        }
    }

    public static int runMode = 0;
    /**
     * Kept in thousandths as far as the console goes: it prints s divided by 1000.
     */
    public static int s = 0;//最后的滑差频率

    @Override
    public void callback(byte[] data, int requestCode) {
        // A null reply ends the whole sequence whichever request produced it.
        if (data == null) {
            console(getString(R.string.intel_data_error));
            setButtonsStop();
            showEnd();
            return;
        }

        switch (requestCode) {
            /**No.1.a 检测运行范围下限楼层是否使能 */
            case 18:
                // A disabled lower floor moves the lower end up one floor and checks again, giving
                // up once it passes the total. Example: lower 2 disabled, 3 enabled, so the range
                // starts at 3.
                if (DataUtil.getInt(data) == 1) {
                    checkRunRangeUpper();
                } else {
                    mRunningRangeLower++;
                    if (mRunningRangeLower > mTotalFloor) {
                        console(getString(R.string.intel_run_range_unavailable));
                        setButtonsStop();
                        break;
                    } else {
                        checkRunRangeLower();
                    }
                }
                break;
            /**No.1.b 检测运行范围上限楼层是否使能 */
            case 19:
                if (DataUtil.getInt(data) == 1) {
                    // Both ends are now enabled; the lower end must lie strictly below the upper
                    // one, or no test run is possible.
                    if (mRunningRangeLower >= mRunningRangeUpper) {
                        console(getString(R.string.intel_run_range_unavailable));
                        setButtonsStop();
                        break;
                    }
                    mRequester.readNominalCurrent();
                } else {
                    // A disabled upper floor moves the upper end down one floor and checks again.
                    mRunningRangeUpper--;
                    if (mRunningRangeUpper < 0) {
                        console(getString(R.string.intel_run_range_unavailable));
                        setButtonsStop();
                        break;
                    } else {
                        checkRunRangeUpper();
                    }
                }
                break;

            case 20: {
                // Reports the lift status read at this point and ends the sequence.
                String liftStatus = mElevatorStatusData.getLiftStatus(this);
                console(getString(R.string.intel_elevator_is_set) + liftStatus
                        + getString(R.string.intel_stop_debug));
                setButtonsStop();
                break;
            }

            case 21:
                // Stopping and then marking running again clears pending posts and every observer,
                // restarts only the repair heartbeat, and restarts the chain from reading the
                // nominal current.
                console(getString(R.string.intel_half_way_cut_detected));
                setButtonsStop();
                setButtonsRunning();
                mRequester.readNominalCurrent();
                break;

            case 22:
                console(getString(R.string.intel_car_is_running_to) + mRunningRangeLower
                        + getString(R.string.intel_floor));
                break;

            /** 备份参数 */
            case 23:
                // The two backed-up values arrive one after another; the second triggers the range
                // calculation.
                backupParameters[0] = DataUtil.getInt(data);
                mRequester.backupParameterS();
                break;

            case 24:
                backupParameters[1] = DataUtil.getInt(data);
                mRequester.CalculateRunningRange();
                break;

            /** No.2 读取额定电流 */
            case 101:
                nominalCurrent = DataUtil.getInt(data);
                mRequester.readIdleCurrent();
                break;

            /** No.3读取空闲电流 */
            case 102:
                int currentIdle = DataUtil.getInt(data);
                double cis = currentIdle;
                // An idle current strictly between 25% and 40% of nominal is kept; anything else
                // becomes 33%. Example: nominal 10000 gives the window (2500, 4000), so a read of
                // 2000 is replaced by 3300 and the console shows 3.3.
                if (cis > 0.25 * nominalCurrent && cis < 0.4 * nominalCurrent) {

                } else {
                    currentIdle = (int) (0.33 * nominalCurrent);
                }
                mRequester.writeIdleCurrent(currentIdle);
                console(getString(R.string.intelslip_idle_current_set) + (float) currentIdle / 1000);
                break;

            /**No.4 写入空闲电流 */
            case 103:
                if (!running) {
                    setButtonsStop();
                    break;
                }
                // An acknowledgement of 1 means the write succeeded.
                Long lWriteIdle = DataUtil.getLong(data);
                if (lWriteIdle == 1) {
                    mRequester.readFrequency();
                } else {
                    console(getString(R.string.intelslip_write_idle_current_failed));
                    setButtonsStop();
                }
                break;

            /** No.5 获取当前频率 */
            case 104:
                frequency = DataUtil.getInt(data);
                mRequester.readMotorNominalRate();
                break;

            /** No.6 获取电机额定转速 */
            case 105:
                motorNominnalRate = DataUtil.getInt(data);
                mRequester.readPoleNumber();
                break;

            /**No.7 计算转差频率 */
            case 106:
                int pole = DataUtil.getInt(data);
                // Integer arithmetic truncates. Example: frequency 50000, rated speed 1450, 4
                // poles gives 5800000 / 120 = 48333, so s = 1667, which is kept. With 1440 rpm, s
                // = 2000, which is not below 2000 and becomes 1500.
                s = frequency - (motorNominnalRate * pole * 1000) / 120;
                //计算结果不在(800, 2000)范围内时按1500处理
                if (s > 800 && s < 2000) {
                } else {
                    if (s <= 800) {
                        s = 15 * 100;
                    } else if (s >= 2000) {
                        s = 15 * 100;
                    }
                }
                // Before any test run, the car is sent to the lower end of the range, passed as a
                // zero-based floor index.
                mRequester.initElevatorToRangeLower(mRunningRangeLower - 1);
                break;

            /** No.8 写入滑差频率 */
            case 107:
                if (!running) {
                    setButtonsStop();
                    break;
                }
                Long lWriteFS = DataUtil.getLong(data);
                if (lWriteFS == 1) {
                    console(getString(R.string.intelslip_slip_is_set) + (float) s / 1000);

                    // Each acknowledged slip write starts one test run: Algorithmer is reset, a
                    // call to the upper floor is sent as a zero-based index, and heartbeat
                    // watching and curve sampling begin.
                    runTime++;
                    mAlgorithmer.init();
                    WriteInnerCommand writeInnerCommand = new WriteInnerCommand(mRunningRangeUpper - 1, null);
                    if (ExpertSystemMobileActivityGroup.getBluetoothService() != null) {
                        ExpertSystemMobileActivityGroup.getBluetoothService().sendCommand(writeInnerCommand);
                    }
                    console(getString(R.string.intel_car_is_running_to) + mRunningRangeUpper + getString(R.string.intel_floor));
                    mRequester.startRunningObserveHeartBeat();
                    mRequester.startReadCurve();
                } else {
                    console(getString(R.string.intelslip_write_slip_failed));
                    setButtonsStop();
                }
                break;

            /** No.9 读取总楼层并确定运行范围 */
            case 108:
                // Examples: 15 floors gives the range 2 to 10, 8 floors gives 2 to 7, and 4 floors
                // gives 1 to 4. Both ends are then checked for being enabled, starting with the
                // lower.
                if (!running) {
                    setButtonsStop();
                    showEnd();
                    break;
                }
                mTotalFloor = DataUtil.getInt(data);
                if (mTotalFloor > 10) {
                    mRunningRangeUpper = 10;
                    mRunningRangeLower = 2;
                } else {
                    if (mTotalFloor > 5) {
                        mRunningRangeUpper = mTotalFloor - 1;
                        mRunningRangeLower = 2;
                    } else {
                        //小于等于5层，那么就是正常的从1层开始运行
                        mRunningRangeUpper = mTotalFloor;
                        mRunningRangeLower = 1;
                    }
                }
                checkRunRangeLower();
                break;

            /** No.11心跳包故障检测-有故障 */
            case 17:
                // On a reported fault the sequence stops and the backed-up parameters are written
                // back.
                console(getString(R.string.intel_error_exists));
                setButtonsStop();
                mRequester.recoverParameters(backupParameters);
                break;
            /**
             * No.10 运行结束，继续调整或写入最终滑差频率
             */
            case 7: {
                if (!running) {
                    setButtonsStop();
                    break;
                }
                // Sampling and heartbeat watching stop before Algorithmer decides. If isGoOn is
                // true, s is written again after 2000 ms, a post that any stop cancels. Otherwise
                // s is written as the final value.
                mRequester.stopRunningObserveHeartBeat();
                mRequester.stopReadCurve();
                if (mAlgorithmer.isGoOn()) {
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mRequester.writeParameterS(s);
                        }
                    }, 2000);
                } else {
                    console(getString(R.string.intelslip_done_slip_is_set) + (float) s / 1000);
                    mRequester.writeParemeterSFinish(s);
                }
            }
            break;


            /** No.12 收集所需数据 */
            case 6:
                // Bytes 0 to 1 and bytes 2 to 3 are read as two values, converted by transData and
                // appended to the lists. This case has no running guard.
                int iqref = DataUtil.getInt(ArrayUtils.copyOfRange(data, 0, 2));
                int vabc = DataUtil.getInt(ArrayUtils.copyOfRange(data, 2, 4));
                iqref = mAlgorithmer.transData(iqref);
                vabc = mAlgorithmer.transData(vabc);
                mAlgorithmer.voltageList.add(vabc);
                mAlgorithmer.iqRefList.add(iqref);
                break;
            case 51:
                if (!running) {
                    setButtonsStop();
                    break;
                }
                // An acknowledgement of 1 for the final write ends the sequence with sampling and
                // heartbeat stopped.
                Long lFloor = DataUtil.getLong(data);
                if (lFloor == 1){
                    mRequester.stopReadCurve();
                    mRequester.stopRunningObserveHeartBeat();
                    setButtonsStop();
                } else {
                    console(getString(R.string.intelslip_write_slip_failed));
                    setButtonsStop();
                }
                break;

            /** No.14 读取电机类型 */
            case 100:
                int type = DataUtil.getInt(data);
                String motorType0 = getString(R.string.intelslip_motor_type);
                String motorType = motorType0 + (type == 1 ? getString(R.string.intelslip_asyn_motor) : getString(R.string.intelslip_syn_motor));
                console(motorType);

                // Type 1 is reported as asynchronous. Any other type disables Start and shows a
                // prompt that tuning is not needed.
                if (type != 1) {//如果不是异步电机
                    btnStart.setEnabled(false);
                    dialogAlert = new ESDialog(this);
                    dialogAlert.setTitle(getString(R.string.ibl6_prompt));
                    dialogAlert.setMessage(getString(R.string.intel_intelslip_no_need_to_set));
                    dialogAlert.setImage(R.drawable.es_dialog_alert);
                    dialogAlert.setPositiveButton(R.string.setting_btn_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                            dismissDialog();
                        }
                    });
                    dialogAlert.show();
                }
                break;
        }
    }


    private void setButtonsStop() {
        running = false;
        // Removing all callbacks cancels a pending delayed rewrite of s, so no run starts after a
        // stop.
        mHandler.removeCallbacksAndMessages(null);
        showEnd();
        btnStart.setEnabled(true);
        btnStop.setEnabled(false);
        // All four observers are stopped whether or not they were started.
        mRequester.stopReadCurve();
        mRequester.stopObserveInitHeartBeat();
        mRequester.stopRunningObserveHeartBeat();
        mRequester.stopObserveRepairHeartBeat();
    }

    private void setButtonsRunning() {
        running = true;
        btnStart.setEnabled(false);
        btnStop.setEnabled(true);
        // Only the repair heartbeat starts here; the running heartbeat and curve reading start per
        // test run.
        mRequester.startObserveRepairHeartBeat();
    }

    /**
     * 读取电机类型
     */
    private void readMotorType() {
        mRequester.readMotorType();
    }

    /**
     * 检测运行范围下限楼层是否使能
     */
    public void checkRunRangeLower() {
        // Builds "F4-00-" plus the zero-based floor index; the enable result comes back as request
        // code 18.
        String code = "F4-00" + "-" + String.valueOf(mRunningRangeLower - 1);
        getEnabledByName(code, mRequester.mReadGetEnableHandler,
                18);
    }

    /**
     * 检测运行范围上限楼层是否使能
     */
    public void checkRunRangeUpper() {
        // The same lookup for the upper end, answered as request code 19.
        String code = "F4-00" + "-" + String.valueOf(mRunningRangeUpper - 1);
        getEnabledByName(code, mRequester.mReadGetEnableHandler,
                19);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        // Leaving the screen stops the sequence and every observer.
        setButtonsStop();
        super.onStop();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn1:
                if (ExpertSystemMobileActivityGroup.getBluetoothService() == null
                        || !ExpertSystemMobileActivityGroup.getBluetoothService().isConnected()) {
                    displayToast(getString(R.string.common_bluetooth_disconnect));
                    break;
                }
                // Only lift status flags 1, 5 and 6 allow a start; any other flag shows a toast
                // and nothing is sent.
                int type = mElevatorStatusData.getLiftStatusFlag(this);
                if (type == 1 ||
                        type == 5 ||
                        type == 6) {
                } else {
                    displayToast(getString(R.string.intel_set_normal_driver_private));
                    break;
                }

                setButtonsRunning();
                // The chain begins with the idle-current backup, and the run count is reset for
                // the new sequence.
                mRequester.backupIdleCurrent();
                runTime = 0;
                console(getString(R.string.intel_debugging));
                break;
            case R.id.btn3:
                setButtonsStop();
                break;
            default:
                break;
        }
    }

    /**
     * 退出运行测试
     */
    @Override
    public void onExit(final Runnable runnable) {
        // The runnable is stored and runs on the UI thread only after the user confirms and the
        // sequence has stopped.
        mRunnable = runnable;
        ESDialog dialog = new ESDialog(this);
        dialog.setTitle(getString(R.string.ibl6_prompt));
        dialog.setMessage(getString(R.string.ibl6_exit_or_not));

        dialog.setPositiveButton(getString(R.string.ibl6_yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                setButtonsStop();
                runOnUiThread(mRunnable);
            }
        });

        dialog.setNegativeButton(getString(R.string.ibl6_no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    @Override
    public void onBackPressed() {
        // Back navigation asks for confirmation and stops the sequence before calling the parent's
        // onBackPressed.
        ESDialog dialog = new ESDialog(this);
        dialog.setTitle(getString(R.string.ibl6_prompt));
        dialog.setMessage(getString(R.string.ibl6_exit_or_not));

        dialog.setPositiveButton(getString(R.string.ibl6_yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                setButtonsStop();
                SlipActivity.super.onBackPressed();
            }
        });

        dialog.setNegativeButton(getString(R.string.ibl6_no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }
}
