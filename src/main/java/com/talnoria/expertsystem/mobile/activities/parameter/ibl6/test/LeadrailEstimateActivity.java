/*
 * Runs a two-pass guide-rail test on an elevator over Bluetooth and grades it from the stored
 * curves. A start checks repair mode, the car's floor and the enable flags U1-00-09 or U1-00-10.
 * startCheck then subscribes to broadcast samples, and mTimerHandler repeats the slow-run command
 * every 2.5 s. mHandler records each position and speed sample in mDataList, checks where the car
 * stopped, and after a delay writes the pass unless an error was flagged. Message 31 ends a pass;
 * after the second pass CulThread computes the averages and its CUL_FINISH message sets the
 * verdict and opens the chart.
 */
package com.talnoria.expertsystem.mobile.activities.parameter.ibl6.test;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ScrollView;
import android.widget.TextView;

import com.talnoria.expertsystem.mobile.R;
import com.talnoria.expertsystem.mobile.common.MathExtend;
import com.talnoria.expertsystem.mobile.common.util.ArrayUtils;
import com.talnoria.expertsystem.mobile.common.util.DataUtil;
import com.talnoria.expertsystem.mobile.communication.bluetooth.commandset.OperatingCommand;
import com.talnoria.expertsystem.mobile.dialog.ESDialog;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class LeadrailEstimateActivity extends TestBaseActivity implements View.OnClickListener {
    /**
     * Internal code that CulThread posts to mHandler when the averages are done; it differs from
     * the codes 1 to 4, 31, 33 and 34 handled by the same handler.
     */
    private static final int CUL_FINISH = 21;
    private Button mBtnStart, mBtnStop;
    /**
     * Last values read for the two enable flags; either one being set lets a pass start or finish.
     */
    private boolean mU10009 = false, mU10010 = false;
    /**
     * Latched true by the first sample taken while the car runs, so the first sample after it
     * stops is still recorded and triggers the end-of-pass checks.
     */
    private boolean mIsCarRunning = false;
    /**
     * Built once in startCheck and then reused; stopCheck sends nothing while it is still null.
     */
    private ReadCurveCommand mReadCurveCommand;
    /**
     * CulThread writes the half difference for each height here and finally their mean; it is then
     * rounded and graded in mHandler.
     */
    private float mDifAvg = 0;
    /**
     * True for the first pass, which must end at floor 1, and false for the second, which must end
     * at the top floor.
     */
    private boolean mIsFirstRun = true;
    /**
     * Set by onBackPressed so that a pending timer tick is removed instead of running again.
     */
    private boolean isStop = false;
    /**
     * 0 means no sample yet, which also skips the jump check for the first sample.
     */
    private float mPreviousPosition = 0f;
    /**
     * One entry per sample, formatted as position_speed_rawhex; cleared at each pass end and on
     * reset.
     */
    private ArrayList<String> mDataList = new ArrayList<String>();
    /**
     * Set on a position jump or an elevator error; while it is set, message 34 writes nothing.
     */
    private boolean mHasError = false;
    /**
     * Top floor number from reply 1; the first pass must start there and the second must end
     * there.
     */
    private int mTotalFloor = 0;
    /**
     * Set once the car stops after a pass, so that a later flag read schedules the write (34)
     * instead of starting a new pass.
     */
    private boolean mCheckFinish = false;

    /**
     * Handles read replies, broadcast samples and internal codes, keyed by msg.what. It is created
     * with the activity, so its messages run on the main thread and may update views.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // 33 restarts the start sequence; the recheck button of the existing-data dialog sends
            // it.
            if (msg.what == 33) {
                checkForBegin();
                return;
            }
            if (msg.what == CUL_FINISH) {
                // The value is rounded to two decimals before grading; anything above 30, e.g.
                // 30.5, fails whatever the per-row check found.
                mDifAvg = MathExtend.round(mDifAvg, 2, 4);
                append(getString(R.string.test_lea_result) + mDifAvg + "%\n");
                mTestedResult = getString(R.string.test_lea_result) + mDifAvg + "%\n";

                if (mDifAvg > 30) {
                    append(getString(R.string.test_not_pass));
                    mTestedResult += getString(R.string.test_not_pass);
                    setPass(false);
                } else if (!isCheckPass) {
                    append(getString(R.string.test_not_pass));
                    mTestedResult += getString(R.string.test_not_pass);
                    setPass(false);
                } else {
                    append(getString(R.string.test_bca_pass));
                    mTestedResult += getString(R.string.test_bca_pass);
                    setPass(true);
                }

                setCheckFinish(true);
                dismissReadDataDialog();

                LeadrailEstimateChart chart = new LeadrailEstimateChart();
                Intent i = chart.execute(LeadrailEstimateActivity.this);
                startActivity(i);
                return;
            }

            if (msg.what == 31) {
                // After the first pass only the flag flips, so the next start goes through
                // readFromBottom. After the second pass the broadcast is stopped and the averages
                // are computed off the main thread.
                if (mIsFirstRun) {
                    append(getString(R.string.test_down_over));
                    mIsFirstRun = false;
                } else {
                    stopCheck();
                    append(getString(R.string.test_up_over));
                    showReadDataDialog(getString(R.string.ea_please_wait), getString(R.string.test_zzjc), false);
                    new CulThread().start();
                }
                // Samples of the finished pass are dropped so the next pass starts empty.
                mDataList.clear();
                return;
            }

            // Every reply except messages 34 and -1 must carry data, so an empty reply becomes a
            // timeout (-1). Message 34 is always sent empty after a run ends.
            if (msg.obj == null && 34 != msg.what && -1 != msg.what) {
                sendEmptyMessage(-1);
                return;
            }

            switch (msg.what) {
            case -1:
                displayToast(getString(R.string.test_timeout));
                break;

            case 1:
                // The reply holds the top floor; a first pass may start only when the car stands
                // there.
                mTotalFloor = DataUtil.getInt((byte[]) msg.obj);
                int currentPos = mElevatorStatusData.getFloorNumber(LeadrailEstimateActivity.this);
                if (mTotalFloor != currentPos) {
                    displayToast(getString(R.string.test_not_top));
                } else {
                    readEnabledByName("U1-00-09", this, 2);
                }
                break;

            case 2:
                // U1-00-09 is tried first and U1-00-10 only when it is off. With either one on, a
                // finished pass leads to the delayed write and an unfinished one to a new pass.
                mU10009 = (Boolean) msg.obj;
                if (mU10009) {
                    if (mCheckFinish) {
                        sendEmptyMessageDelayed(34, 3000);
                    } else {
                        startCheck();
                    }
                } else {
                    readEnabledByName("U1-00-10", this, 3);
                }
                break;

            case 3:
                mU10010 = (Boolean) msg.obj;
                if (mU10010) {
                    if (mCheckFinish) {
                        sendEmptyMessageDelayed(34, 3000);
                    } else {
                        startCheck();
                    }
                } else {
                    // Neither flag is set. After a pass this aborts the test; before a pass it
                    // only tells the user the car is not in position.
                    if (mCheckFinish) {
                        append(getString(R.string.test_exception_stop));
                        stopCheck();
                    } else {
                        displayToast(getString(R.string.test_not_in_pos));
                    }
                }
                break;

            case 34:
                // The 3 s delay before 34 lets stopCheck cancel the write; a pass that saw an
                // error is never written.
                if (!mHasError) {
                    writeDataToFile(mDataList, mIsFirstRun, this);
                }
                break;

            case 4:
                // Samples that arrive before the car first reports running are ignored.
                if (mElevatorStatusData.isRunning() || mIsCarRunning) {
                    mIsCarRunning = true;
                    byte[] bytesBroadcast = (byte[]) msg.obj;
                    // Bytes 0-1 hold the position and bytes 2-3 the speed, each formatted by
                    // accuracyData with 2 decimals.
                    int positionBroadcast = DataUtil.getInt(ArrayUtils.copyOfRange(bytesBroadcast, 0, 2));
                    float positionFloat = Float.parseFloat(DataUtil.accuracyData((long) positionBroadcast, 2));
                    positionFloat = MathExtend.round(positionFloat, 2, 4);

                    // A jump of more than 0.51 between two samples aborts the pass; for example,
                    // 12.30 followed by 12.90 differs by 0.60.
                    if (0 != mPreviousPosition && Math.abs(positionFloat - mPreviousPosition) > 0.51f) {
                        append(getString(R.string.test_recheck_1));
                        mHasError = true;
                        stopCheck();
                        break;
                    }
                    mPreviousPosition = positionFloat;
                    int speedBroadCast = DataUtil.getInt(ArrayUtils.copyOfRange(bytesBroadcast, 2, 4));
                    String speed = "";
                    // negative speed is sent as a 16-bit two's complement value
                    if (speedBroadCast >= 0x8000) {
                        // For example, 0xFFF6 gives a magnitude of 10 and a leading minus.
                        speedBroadCast = 0x10000 - speedBroadCast;
                        speed = "-";
                    }
                    speed += DataUtil.accuracyData((long) speedBroadCast, 2);
                    mDataList.add(positionFloat + "_" + speed + "_" + DataUtil.convertBytes2HEXString((byte[]) msg.obj));
                    // Once the car has stopped, a first pass must end at floor 1 and a second at
                    // the top floor, otherwise the test is aborted. A correct stop rereads the
                    // enable flag, and with mCheckFinish set that leads to message 34.
                    if (!mElevatorStatusData.isRunning()) {
                        mIsCarRunning = false;
                        mCheckFinish = true;
                        int floor = mElevatorStatusData.getFloorNumber(mContext);
                        if (mIsFirstRun) {
                            if (1 != floor) {
                                append(getString(R.string.test_exception_stop));
                                stopCheck();
                            } else {
                                readEnabledByName("U1-00-09", this, 2);
                            }
                        } else {
                            if (mTotalFloor != floor) {
                                append(getString(R.string.test_exception_stop));
                                stopCheck();
                            } else {
                                readEnabledByName("U1-00-09", this, 2);
                            }
                        }
                    }
                }
                break;

            default:
                break;
            }
        }

    };

    private boolean isCheckPass = true;

    /**
     * For each height key, compares the mean of the curve values with the mean of the recorded
     * values and writes one CSV row per key, then grades how the rows spread. CUL_FINISH is posted
     * at the end even after an IOException.
     */
    class CulThread extends Thread {
        @SuppressWarnings("unchecked")
        @Override
        public void run() {
            super.run();

            // Index 0 is read as the recorded map and index 1 as the curve map, both keyed by
            // height.
            Object[] lineDatas = getRecordMap();
            final LinkedHashMap<Float, ArrayList<Float>> records = (LinkedHashMap<Float, ArrayList<Float>>) lineDatas[0];
            final LinkedHashMap<Float, ArrayList<Float>> curves = (LinkedHashMap<Float, ArrayList<Float>>) lineDatas[1];
            try {
                // Any earlier calculated.csv is replaced, so the file holds only this run's rows.
                File file = new File(getTestRecordDir() + "calculated.csv");
                if (file.exists()) {
                    file.delete();
                }
                file.createNewFile();

                FileWriter fw = new FileWriter(file);
                Iterator<Map.Entry<Float, ArrayList<Float>>> it = curves.entrySet().iterator();
                float temp = 0;

                while (it.hasNext()) {
                    Map.Entry<Float, ArrayList<Float>> entry = it.next();
                    float key = entry.getKey();
                    ArrayList<Float> values = entry.getValue();

                    ArrayList<Float> records_list = records.get(key);
                    // Heights that have curve data but no recorded data are skipped and add
                    // nothing to temp.
                    if (null == records_list) {
                        continue;
                    }
                    float sum = 0, sum2 = 0;
                    for (float f : values) {
                        sum += f;
                    }
                    float avg = sum / values.size();
                    for (float f : records_list) {
                        sum2 += f;
                    }
                    float avg2 = sum2 / records_list.size();
                    // This is half the signed difference of the means; curve mean 10 and record
                    // mean 14 give (14 - 10) / 2 = 2. The signed value is added to temp and the
                    // absolute value becomes the fourth CSV column.
                    mDifAvg = (avg2 - avg) / 2;
                    temp += mDifAvg;
                    mDifAvg = Math.abs(mDifAvg);

                    mDifAvg = MathExtend.round(mDifAvg, 3);
                    fw.write(MathExtend.round(key, 2) + "," + MathExtend.round(avg2, 2) + "," + MathExtend.round(avg, 2) + "," + mDifAvg + "\n");

                    values.size();
                    for (float f : records_list) {
                    }
                }

                fw.close();

                ArrayList<String> datas = getRecordData();
                int ArrayListSize = datas.size();
                // The overall result is the absolute mean of the signed half differences. For
                // example, rows with 2 and 4 give temp 6 and a mean of 3. No rows give 0 and no pass.
                if (ArrayListSize == 0) {
                    isCheckPass = false;
                }
                // The divisor is the number of rows returned by getRecordData.
                mDifAvg = ArrayListSize > 0 ? Math.abs(temp) / ArrayListSize : 0;
                for (int i = 0; i < ArrayListSize; i++) {
                    // Each row's fourth comma-separated field is compared with the overall mean; 8
                    // against a mean of 3 gives a difference of 5 and fails.
                    float chazhi = Math.abs(Float.parseFloat(datas.get(i).split(",")[3]) - mDifAvg);
                    if (chazhi >= 5) {
                        isCheckPass = false;
                        break;
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            mHandler.sendEmptyMessage(CUL_FINISH);

        }
    }

    /**
     * Drives a pass with message 33. While the elevator reports no error and is in repair mode,
     * each tick sends the slow-run command and schedules the next tick 2.5 s later. The run
     * commands reply here with what -10, which this handler ignores.
     */
    private Handler mTimerHandler = new Handler() {
        public void handleMessage(Message msg) {
            if (msg.what == 33) {
                String errMessage = mElevatorStatusData.getErrorStatus(mContext);
                // Any error text, or the car leaving repair mode, flags an error and stops the
                // test.
                if ("".equals(errMessage) && isRepair()) {
                    sendEmptyMessageDelayed(33, 2500);
                    // start test
                    sendSlowRunCmd();
                } else {
                    mHasError = true;
                    if (isRepair()) {
                        append(getString(R.string.test_ele_error_begin) + errMessage + getString(R.string.test_ele_error_end));
                    } else {
                        append(getString(R.string.test_ele_error));
                    }
                    stopCheck();
                }
                // The next tick was already queued above, so after a back press this removes it.
                if (isStop)
                    mTimerHandler.removeMessages(33);
            }
        }
    };

    BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // When another activity is launched, the running test stops and this receiver
            // unregisters itself.
            if ("new_activity_launched".equals(action)) {
                stopCheck();
                unregisterReceiver(mReceiver);
            }
        };
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_leadrail_estimate);

        tv_info = (TextView) findViewById(R.id.tv_info);
        scrollView = (ScrollView) findViewById(R.id.scroll);

        append(mTestedResult);

        mBtnStart = (Button) findViewById(R.id.btn_start);
        mBtnStop = (Button) findViewById(R.id.btn_stop);
        mBtnStart.setOnClickListener(this);
        mBtnStop.setOnClickListener(this);

        registerBroadCastReceiver(mReceiver);

        // Start is enabled here only when a connected Bluetooth service exists.
        if (null != mBluetoothService && mBluetoothService.isConnected()) {
            mBtnStart.setEnabled(true);
        }

        TextView tvTitle = (TextView) findViewById(R.id.tv_title);
        tvTitle.setText(R.string.test_lea);

        ImageButton ib_help = (ImageButton) findViewById(R.id.ib_help);
        ib_help.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showDialog(getString(R.string.test_fun_intr), getString(R.string.test_lea_intr));
            }
        });

        // When stored records exist, the user may rerun the test or just view the computed result.
        if (isRecordFileExist()) {
            showDlg();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.btn_start:
            // State is reset first, so a start always begins with the top-to-bottom pass.
            resetStatus();
            if (isRecordFileExist()) {
                showDlg();
            } else {
                tv_info.setText("");
                checkForBegin();
            }
            break;

        case R.id.btn_stop:
            append(getString(R.string.test_stop));
            stopCheck();
            break;

        default:
            break;
        }
    }

    private void showDlg() {
        final ESDialog dlg = new ESDialog(this);
        dlg.setTitle(R.string.setupwizard_dialog_prompt);
        dlg.setMessage(R.string.test_data_exist);
        dlg.setCancelable(true);
        dlg.setPositiveButton(R.string.test_recheck, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Recheck goes ahead only while connected; otherwise the dialog stays open.
                if (null != mBluetoothService && mBluetoothService.isConnected()) {
                    tv_info.setText("");
                    mHandler.sendEmptyMessage(33);
                    dialog.dismiss();
                }
            }
        });
        dlg.setNegativeButton(R.string.test_view_result, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // View result grades the stored data without moving the car.
                showReadDataDialog(getString(R.string.ea_please_wait), getString(R.string.test_zzjc), false);
                new CulThread().start();
                dialog.dismiss();
            }
        });

        dlg.show();
    };

    private void checkForBegin() {
        // The car must be in repair mode. The first pass begins by checking the top floor, the
        // second by checking the bottom floor.
        if (!isRepair()) {
            displayToast(getString(R.string.test_keep_repair));
            return;
        }

        if (mIsFirstRun) {
            readTopFloor(mHandler);
        } else {
            readFromBottom();
        }
    }

    private void startCheck() {
        // The door must be locked before the car is moved.
        if (!mElevatorStatusData.isDoorLocked(mContext)) {
            displayToast(getString(R.string.test_close_door));
            return;
        }

        // Its samples come back to mHandler as message 4.
        if (null == mReadCurveCommand) {
            byte[] enableNum = DataUtil.convertHEXString2bytes("22007AC0536400000000");
            mReadCurveCommand = new ReadCurveCommand(enableNum, mHandler, 4);
        }
        if (null != mBluetoothService && mBluetoothService.isConnected()) {
            mBtnStart.setEnabled(false);
            mBtnStop.setEnabled(true);
            mBluetoothService.registerBroadcastData(mReadCurveCommand);
            // Any pending tick is removed first, so only one chain of 33 messages runs.
            mTimerHandler.removeMessages(33);
            mTimerHandler.sendEmptyMessage(33);
        }
    }

    private void sendSlowRunCmd() {
        String funCode;
        // The first pass sends FF62 and the second sends FF61.
        if (!mIsFirstRun) {
            funCode = DataUtil.makeCommandCode("FF61");
            append(getString(R.string.test_read_data_1));
        } else {
            funCode = DataUtil.makeCommandCode("FF62");
            append(getString(R.string.test_read_data_2));
        }

        byte[] enableNum = DataUtil.convertHEXString2bytes(funCode);
        OperatingCommand runLeadrailCommand = new OperatingCommand(enableNum, mTimerHandler, -10);
        mBluetoothService.sendCommand(runLeadrailCommand);
    }

    private void stopCheck() {
        // Nothing happens unless startCheck has built the curve command and the link is up. If so,
        // pending writes and ticks are cancelled, all flags are reset and FF63 is sent.
        if (null != mBluetoothService && mBluetoothService.isConnected() && null != mReadCurveCommand) {
            mBluetoothService.unRegisterBroadcastData(mReadCurveCommand);
            mHandler.removeMessages(34);
            mTimerHandler.removeMessages(33);
            resetStatus();
            mBtnStart.setEnabled(true);
            mBtnStop.setEnabled(false);

            byte[] enableNum = DataUtil.convertHEXString2bytes(DataUtil.makeCommandCode("FF63"));
            OperatingCommand stopCheckCommand = new OperatingCommand(enableNum, mTimerHandler, -10);
            mBluetoothService.sendCommand(stopCheckCommand);
        }
    }

    /**
     * Returns every pass flag to its starting value; mTotalFloor and mTestedResult are kept.
     */
    private void resetStatus() {
        isCheckPass = true;
        mCheckFinish = false;
        mPreviousPosition = 0f;
        mIsFirstRun = true;
        mHasError = false;
        mIsCarRunning = false;
        isStop = false;
        mDataList.clear();
    }

    private void readFromBottom() {
        // The second pass must start from floor 1.
        if (1 != mElevatorStatusData.getFloorNumber(this)) {
            displayToast(getString(R.string.test_not_bottom_pos));
            return;
        }

        readEnabledByName("U1-00-09", mHandler, 2);
    }

    @Override
    public void onBackPressed() {
        // Here only the broadcast is dropped; no stop command is sent before the activity exits
        // with the current result.
        if (null != mBluetoothService && mBluetoothService.isConnected() && null != mReadCurveCommand) {
            isStop = true;
            mBluetoothService.unRegisterBroadcastData(mReadCurveCommand);
        }
        exitWithResult(mTestedResult);
        unregisterBroadCastReceiver(mReceiver);
    }

}
