package com.talnoria.expertsystem.mobile.activities.parameter.ibl6.intelligent.runningcurve;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import com.talnoria.expertsystem.mobile.ExpertSystemMobileActivityGroup;
import com.talnoria.expertsystem.mobile.R;
import com.talnoria.expertsystem.mobile.activities.parameter.ibl6.intelligent.IntelligentBaseActivity;
import com.talnoria.expertsystem.mobile.common.util.DataUtil;
import com.talnoria.expertsystem.mobile.communication.bluetooth.command.WriteInnerCommand;
import com.talnoria.expertsystem.mobile.dialog.ESDialog;

/**
 * 智能调运行曲线
 * <p>
 * Backs up B1, B2 and P1 to P4, finds an enabled run range, writes curve parameters chosen from
 * the nominal speed and runs the car up to the upper end of the range and back down to the lower
 * end. A fault or leaving the normal, driver or private mode writes the backups back.
 */
public class RunningCurveActivity extends IntelligentBaseActivity implements View.OnClickListener,
        Requester.RequesterCallback {

    private Button btnStart, btnStop;
    private Requester mRequester;
    private Runnable mRunnable;
    private boolean running;//运行标志

    /**
     * Read by the Requester's run observer: the car goes up to mRunningRangeUpper, then down to
     * mRunningRangeLower.
     */
    public static int mRunningRangeUpper;
    public static int mRunningRangeLower;
    public static int mTotalFloor;

    /** Acceleration B1 and jerk P1 to P4, in hundredths, written for the nominal speed */
    private int mAccel = 0;
    private int mJerk = 0;
    /** 备份参数: B1, B2, P1, P2, P3, P4, the order recoverParameters writes them in */
    public int[] backupParameters = {0, 0, 0, 0, 0, 0};
    /** Set once all six backups are held, so a stop before that writes nothing back. */
    private boolean mBackedUp;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intelligent);

        mRequester = new Requester(this);
        ((TextView) findViewById(R.id.titleText)).setText(getIntent().getStringExtra("title"));
        scrollView = (ScrollView) findViewById(R.id.scroll);
        console = (TextView) findViewById(R.id.console);

        btnStart = (Button) findViewById(R.id.btn1);
        btnStop = (Button) findViewById(R.id.btn3);
        btnStart.setOnClickListener(this);
        btnStop.setOnClickListener(this);

        setButtonsStop();

        initHelpButton(this.getClass());

        if (ExpertSystemMobileActivityGroup.getBluetoothService() != null
                && ExpertSystemMobileActivityGroup.getBluetoothService().isConnected()) {
            console(getString(R.string.intel_driver_or_private_close_door_manully), true);
            console(getString(R.string.intel_avoid_half_way_cut));
        } else {
            console(getString(R.string.intel_bt_disconnected_cant_continue), true);
        }
    }

    @Override
    public void callback(byte[] data, int requestCode) {
        // Any request that returns no data ends the run.
        if (data == null) {
            console(getString(R.string.intel_data_error));
            stopAndRecover();
            return;
        }

        switch (requestCode) {
            /** 备份参数 */
            case Requester.BACKUP_B1:
                backupParameters[0] = DataUtil.getInt(data);
                mRequester.backupB2();
                break;
            case Requester.BACKUP_B2:
                backupParameters[1] = DataUtil.getInt(data);
                mRequester.backupP1();
                break;
            case Requester.BACKUP_P1:
                backupParameters[2] = DataUtil.getInt(data);
                mRequester.backupP2();
                break;
            case Requester.BACKUP_P2:
                backupParameters[3] = DataUtil.getInt(data);
                mRequester.backupP3();
                break;
            case Requester.BACKUP_P3:
                backupParameters[4] = DataUtil.getInt(data);
                mRequester.backupP4();
                break;
            case Requester.BACKUP_P4:
                backupParameters[5] = DataUtil.getInt(data);
                mBackedUp = true;
                if (!running) {
                    stopAndRecover();
                    break;
                }
                mRequester.CalculateRunningRange();
                break;

            /** 读取总楼层并确定运行范围 */
            case Requester.CALCULATE_RUNNING_RANGE:
                if (!running) {
                    stopAndRecover();
                    break;
                }
                mTotalFloor = DataUtil.getInt(data);
                // Above 10 floors the run is from floor 2 to 10, from 6 to 10 floors from 2 to one
                // below the top, and at 5 floors or fewer over every floor.
                if (mTotalFloor > 10) {
                    mRunningRangeUpper = 10;
                    mRunningRangeLower = 2;
                } else if (mTotalFloor > 5) {
                    mRunningRangeUpper = mTotalFloor - 1;
                    mRunningRangeLower = 2;
                } else {
                    mRunningRangeUpper = mTotalFloor;
                    mRunningRangeLower = 1;
                }
                checkRunRangeLower();
                break;

            /** 检测运行范围下限楼层是否使能 */
            case Requester.CHECK_RANGE_ABLED_LOWER:
                if (!running) {
                    stopAndRecover();
                    break;
                }
                if (DataUtil.getInt(data) == 1) {
                    checkRunRangeUpper();
                } else {
                    mRunningRangeLower++;
                    if (mRunningRangeLower > mTotalFloor) {
                        console(getString(R.string.intel_run_range_unavailable));
                        stopAndRecover();
                    } else {
                        checkRunRangeLower();
                    }
                }
                break;

            /** 检测运行范围上限楼层是否使能 */
            case Requester.CHECK_RANGE_ABLED_UPPER:
                if (!running) {
                    stopAndRecover();
                    break;
                }
                if (DataUtil.getInt(data) == 1) {
                    if (mRunningRangeLower >= mRunningRangeUpper) {
                        console(getString(R.string.intel_run_range_unavailable));
                        stopAndRecover();
                        break;
                    }
                    mRequester.readNominalSpeed();
                } else {
                    mRunningRangeUpper--;
                    if (mRunningRangeUpper < 0) {
                        console(getString(R.string.intel_run_range_unavailable));
                        stopAndRecover();
                    } else {
                        checkRunRangeUpper();
                    }
                }
                break;

            /** 读取额定速度，确定曲线参数 */
            case Requester.READ_NOMINAL_SPEED: {
                if (!running) {
                    stopAndRecover();
                    break;
                }
                // The speed is in hundredths of m/s. Faster cars get a steeper curve: up to 1.00
                // m/s 0.50, up to 1.75 m/s 0.60, up to 2.50 m/s 0.70, above that 0.80, for the
                // acceleration B1, the deceleration B2 and the four corners P1 to P4.
                int nominalSpeed = DataUtil.getInt(data);
                if (nominalSpeed <= 100) {
                    mAccel = 50;
                } else if (nominalSpeed <= 175) {
                    mAccel = 60;
                } else if (nominalSpeed <= 250) {
                    mAccel = 70;
                } else {
                    mAccel = 80;
                }
                mJerk = mAccel;
                mRequester.writeCurveParameters(mAccel, Requester.ADDRESS_ACCEL_B1, Requester.WRITE_ACCEL_B1);
                console(getString(R.string.intelpi_b1_is_set) + (float) mAccel / 100);
                break;
            }

            /** 依次写入曲线参数 */
            case Requester.WRITE_ACCEL_B1:
                if (isWritten(data)) {
                    mRequester.writeCurveParameters(mAccel, Requester.ADDRESS_DECEL_B2, Requester.WRITE_DECEL_B2);
                    console(getString(R.string.intelpi_b2_is_set) + (float) mAccel / 100);
                }
                break;
            case Requester.WRITE_DECEL_B2:
                if (isWritten(data)) {
                    mRequester.writeCurveParameters(mJerk, Requester.ADDRESS_CURVE_P1, Requester.WRITE_CURVE_P1);
                    console(getString(R.string.intelpi_p1_is_set) + (float) mJerk / 100);
                }
                break;
            case Requester.WRITE_CURVE_P1:
                if (isWritten(data)) {
                    mRequester.writeCurveParameters(mJerk, Requester.ADDRESS_CURVE_P2, Requester.WRITE_CURVE_P2);
                    console(getString(R.string.intelpi_p2_is_set) + (float) mJerk / 100);
                }
                break;
            case Requester.WRITE_CURVE_P2:
                if (isWritten(data)) {
                    mRequester.writeCurveParameters(mJerk, Requester.ADDRESS_CURVE_P3, Requester.WRITE_CURVE_P3);
                    console(getString(R.string.intelpi_p3_is_set) + (float) mJerk / 100);
                }
                break;
            case Requester.WRITE_CURVE_P3:
                if (isWritten(data)) {
                    mRequester.writeCurveParameters(mJerk, Requester.ADDRESS_CURVE_P4, Requester.WRITE_CURVE_P4);
                    console(getString(R.string.intelpi_p4_is_set) + (float) mJerk / 100);
                }
                break;
            case Requester.WRITE_CURVE_P4:
                if (isWritten(data)) {
                    // The curve is in place: run up to the upper end; the observer sends the car
                    // down to the lower end once it has stood at the top with the door closed.
                    WriteInnerCommand command = new WriteInnerCommand(mRunningRangeUpper - 1, null);
                    if (ExpertSystemMobileActivityGroup.getBluetoothService() != null) {
                        ExpertSystemMobileActivityGroup.getBluetoothService().sendCommand(command);
                    }
                    console(getString(R.string.intel_car_is_running_to) + mRunningRangeUpper
                            + getString(R.string.intel_floor));
                    mRequester.startRunningObserveHeartBeat();
                }
                break;

            case Requester.RUN_TO_START:
                console(getString(R.string.intel_car_is_running_to) + mRunningRangeLower
                        + getString(R.string.intel_floor));
                break;

            /** 上下运行结束，新曲线保留 */
            case Requester.RUN_FINISHED:
                if (!running) {
                    setButtonsStop();
                    break;
                }
                mRequester.stopRunningObserveHeartBeat();
                console(getString(R.string.intelbo_work_done_remember_save));
                setButtonsStop();
                break;

            /** 运行中出现故障 */
            case Requester.ERROR_EXIST_STOP:
                console(getString(R.string.intel_error_exists));
                stopAndRecover();
                break;

            /** 电梯离开正常、司机或私自状态 */
            case Requester.OBSERVE_IS_REPAIR: {
                String liftStatus = mElevatorStatusData.getLiftStatus(this);
                console(getString(R.string.intel_elevator_is_set) + liftStatus
                        + getString(R.string.intel_stop_debug));
                stopAndRecover();
                break;
            }

            case Requester.PARAMETERS_RECOVER:
                if (DataUtil.getLong(data) != 1) {
                    console(getString(R.string.intelpi_write_curve_param_failed));
                }
                break;

            default:
                break;
        }
    }

    /**
     * A write reply of 1 lets the sequence go on; anything else, or a reply after a stop, ends it
     * with the backups written back.
     */
    private boolean isWritten(byte[] data) {
        if (!running) {
            stopAndRecover();
            return false;
        }
        if (DataUtil.getLong(data) != 1) {
            console(getString(R.string.intelpi_write_curve_param_failed));
            stopAndRecover();
            return false;
        }
        return true;
    }

    /**
     * Stops the run and, when the six backups are held, writes them back once.
     */
    private void stopAndRecover() {
        setButtonsStop();
        if (mBackedUp) {
            mBackedUp = false;
            mRequester.recoverParameters(backupParameters);
        }
    }

    private void setButtonsStop() {
        running = false;
        showEnd();
        btnStart.setEnabled(true);
        btnStop.setEnabled(false);
        mRequester.stopRunningObserveHeartBeat();
        mRequester.stopObserveRepairHeartBeat();
    }

    private void setButtonsRunning() {
        running = true;
        btnStart.setEnabled(false);
        btnStop.setEnabled(true);
        mRequester.startObserveRepairHeartBeat();
    }

    /**
     * 检测运行范围下限楼层是否使能
     */
    public void checkRunRangeLower() {
        // Floors are 1-based, the F4-00 bits 0-based: floor 1 checks F4-00-0.
        String code = "F4-00" + "-" + String.valueOf(mRunningRangeLower - 1);
        getEnabledByName(code, mRequester.mReadGetEnableHandler, Requester.CHECK_RANGE_ABLED_LOWER);
    }

    /**
     * 检测运行范围上限楼层是否使能
     */
    public void checkRunRangeUpper() {
        String code = "F4-00" + "-" + String.valueOf(mRunningRangeUpper - 1);
        getEnabledByName(code, mRequester.mReadGetEnableHandler, Requester.CHECK_RANGE_ABLED_UPPER);
    }

    @Override
    protected void onStop() {
        // Leaving the screen ends the run; curve parameters written for an unfinished run are
        // put back.
        if (running) {
            stopAndRecover();
        } else {
            setButtonsStop();
        }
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
                int type = mElevatorStatusData.getLiftStatusFlag(this);
                // Only the normal, driver and private modes (flags 1, 5, 6) allow the run.
                if (type != 1 && type != 5 && type != 6) {
                    displayToast(getString(R.string.intel_set_normal_driver_private));
                    break;
                }
                mBackedUp = false;
                setButtonsRunning();
                console(getString(R.string.intel_debugging));
                // The backups come first; their replies lead on to the range and the writes.
                mRequester.backupB1();
                break;
            case R.id.btn3:
                stopAndRecover();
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
        mRunnable = runnable;
        ESDialog dialog = new ESDialog(this);
        dialog.setTitle(getString(R.string.ibl6_prompt));
        dialog.setMessage(getString(R.string.ibl6_exit_or_not));
        dialog.setPositiveButton(getString(R.string.ibl6_yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                if (running) {
                    stopAndRecover();
                } else {
                    setButtonsStop();
                }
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
        ESDialog dialog = new ESDialog(this);
        dialog.setTitle(getString(R.string.ibl6_prompt));
        dialog.setMessage(getString(R.string.ibl6_exit_or_not));
        dialog.setPositiveButton(getString(R.string.ibl6_yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                if (running) {
                    stopAndRecover();
                } else {
                    setButtonsStop();
                }
                RunningCurveActivity.super.onBackPressed();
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
