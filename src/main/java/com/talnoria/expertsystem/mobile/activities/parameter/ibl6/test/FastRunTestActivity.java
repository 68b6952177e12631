/*
 * Runs an elevator fast-run diagnosis over Bluetooth and shows what it finds as text. The start
 * button checks the door lock through BaseActivity.mElevatorStatusData, then sends an SSDCommand
 * with code 0x04 and this activity's Handler, and marks the run as in progress. Replies come back
 * to that Handler as SSDInfo objects: updateView filters them by command code, and
 * fastRunUpdateView decodes each frame by its frame number. Frames 1, 2, 5 and 6 end the run
 * through stopped(), while frames 3 and 4 only add text and set the pass flag, and checkPass
 * carries the frame 3 result into frame 4. The stop button, onStop, the activity-switch receiver
 * and onBackPressed each stop the device command or clear it.
 */
package com.talnoria.expertsystem.mobile.activities.parameter.ibl6.test;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ScrollView;
import android.widget.TextView;

import com.talnoria.expertsystem.mobile.ExpertSystemMobileActivityGroup;
import com.talnoria.expertsystem.mobile.R;
import com.talnoria.expertsystem.mobile.base.BaseActivity;
import com.talnoria.expertsystem.mobile.common.DataUtil;
import com.talnoria.expertsystem.mobile.communication.bluetooth.BluetoothService;
import com.talnoria.expertsystem.mobile.communication.bluetooth.commandset.SSDCommand;
import com.talnoria.expertsystem.mobile.data.SSDInfo;

/**
 * Builds on TestBaseActivity, whose fields tv_info, scrollView, mTestedResult, mIndex and
 * parentActivity and whose helpers append, addIndex, setPass and setCheckFinish are used
 * throughout this class.
 */
public class FastRunTestActivity extends TestBaseActivity {

    // 开始诊断按钮
    private Button mBtnStart;
    // 终止诊断按钮
    private Button mBtnStop;

    /**
     * Sent in every start and stop SSDCommand. updateView accepts only replies whose command code
     * is the same 0x04, so the two values must change together.
     */
    private byte mCommandCode = (byte) 0x04;
    private BluetoothService mBluetoothService = ExpertSystemMobileActivityGroup.getBluetoothService();
    /**
     * Set only by frame 3 when its four-byte value is zero, and reset by started(). Frame 4 can
     * report a pass only while this is true, so a pass needs both frames in the same run.
     */
    private boolean checkPass = false;
    // 未开始
    private static final int SSD_STATE_NONE = 0;
    // 诊断中
    private static final int SSD_STATE_PROGRESSING = 1;
    // 诊断完成
    private static final int SSD_STATE_END = 2;
    // 当前诊断状态
    private int mDiagnosisState = SSD_STATE_NONE;


    /**
     * 用于保存故障代码信息的 Handler 和接收 Handler 传递过来的消息的常量 <br>
     * 将此 Handler 传递给 BluetoothService ，返回的消息均由它接收
     */

    public static final int MESSAGE_RECEIVE_SSDINFO = 0;
    // Handler 接受消息数据
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // A null obj on MESSAGE_RECEIVE_SSDINFO is treated as a timeout and only shows a
            // toast. The run state and the buttons stay as they are, so the stop button remains
            // the way out. Other what values are ignored.
            switch (msg.what) {
                case MESSAGE_RECEIVE_SSDINFO:
                    if (msg.obj != null) {
                        SSDInfo ssdInfo = (SSDInfo) msg.obj;
                        updateView(ssdInfo);
                    } else {
                        displayToast(getString(R.string.ssd_txt_time_out));
                    }
                    break;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.system_selfdiagnosis);
        tv_info = (TextView) findViewById(R.id.ssd_troubles);
        scrollView = (ScrollView) findViewById(R.id.scroll);
        // Puts the base class's mTestedResult into the newly inflated text view before any run
        // starts.
        append(mTestedResult);

        mBtnStart = (Button) findViewById(R.id.btn_start);

        // Start is enabled here only when a connected service exists at creation; otherwise the
        // button keeps its layout state. Its click handler checks the connection again anyway.
        if (mBluetoothService != null && mBluetoothService.isConnected()) {

            mBtnStart.setEnabled(true);
        }
        // 设置按钮点击后事件
        mBtnStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (mBluetoothService != null && mBluetoothService.isConnected()) {
                    // The previous run's text and mIndex are cleared before the door check, so a
                    // start that the door check refuses still empties the view.
                    clearText();
                    // With the door not locked, no command is sent and the state and buttons are
                    // left unchanged; only a toast explains why.
                    if (!BaseActivity.mElevatorStatusData.isDoorLocked(FastRunTestActivity.this)) {

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                displayToast(getString(R.string.test_srta_please_close_door));
                            }
                        });
                        return;
                    }

                    // Replies to this command arrive on mHandler. started() then sets the state to
                    // in progress, and onStop relies on that state to decide whether to send a
                    // stop command.
                    mBluetoothService.sendCommand(new SSDCommand(mCommandCode, true, mHandler));

                    started();
                }

            }
        });


        mBtnStop = (Button) findViewById(R.id.btn_stop);

        // 设置按钮点击后事件
        mBtnStop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mBluetoothService != null && mBluetoothService.isConnected()) {
                    // A run stopped by hand is recorded as not passed, whatever frames arrived
                    // before it.
                    setPass(false);
                    mBluetoothService.stopCommand(new SSDCommand(mCommandCode, false, mHandler));
                    // Marking the run ended keeps onStop from sending a second stop command.
                    mDiagnosisState = SSD_STATE_END;
                    mBtnStop.setEnabled(false);
                    mBtnStart.setEnabled(true);
                }
            }
        });

        // 注册切换Activity时要执行的Receiver
        registerBroadCastReceiver(mReceiver);

        ((TextView) findViewById(R.id.tv_title)).setText(R.string.test_frta);
        ((ImageButton) findViewById(R.id.ib_help)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDialog(getString(R.string.test_fun_intr), getString(R.string.test_frta_intr));
            }
        });

    }

    // 诊断开始
    private void started() {
        // Resetting checkPass here keeps a frame 3 pass from an earlier run from letting frame 4
        // of this run report a pass.
        checkPass = false;
        append(getString(R.string.ssd_txt_detecting));
        mDiagnosisState = SSD_STATE_PROGRESSING;
        mBtnStart.setEnabled(false);

        mBtnStop.setEnabled(true);
    }

    // 诊断结束
    private void stopped() {
        parentActivity.hiddenTextOnTitle();
        if (mBluetoothService != null && mBluetoothService.isConnected()) {
            // The current command is cleared only while connected. The text, state and buttons
            // below are updated either way.
            mBluetoothService.clearCurrentCommand();
        }
        append(getString(R.string.ssd_txt_detecting_finish));
        if (TextUtils.isEmpty(tv_info.getText())) {
            append(getString(R.string.ssd_txt_no_trouble));

        }
        // With END set here, onStop does not send a stop command after the run has finished on its
        // own.
        mDiagnosisState = SSD_STATE_END;

        mBtnStop.setEnabled(false);

        mBtnStart.setEnabled(true);

    }

    private void clearText() {
        tv_info.setText("");
        // mIndex is reset together with the text, so the next run starts counting from zero.
        mIndex = 0;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    }

    // 切换 Activity 时停止诊断并注销自身
    BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (mBluetoothService != null && mBluetoothService.isConnected()) {

                String action = intent.getAction();
                // On the action "new_activity_launched", ends the run locally, tells the device to
                // stop, and unregisters itself so it acts only once. When the service is not
                // connected, the broadcast is ignored and the receiver stays registered.
                if ("new_activity_launched".equals(action)) {
                    stopped();
                    mBluetoothService.stopCommand(new SSDCommand(mCommandCode, false, mHandler));
                    unregisterReceiver(mReceiver);
                }
            }
        }
    };

    private void updateView(SSDInfo ssdInfo) {
        int commandCode = ssdInfo.getmCommandCode();

        // Replies for any command code other than 0x04 are dropped here, so the title text and the
        // frame decoding react only to this test.
        if (commandCode == 0x04) {
            // The title text is shown while frames arrive; stopped() and onBackPressed hide it
            // again.
            parentActivity.showTextOnTitle();
            fastRunUpdateView(ssdInfo);
        }

    }

    private void fastRunUpdateView(SSDInfo ssdInfo) {

        byte[] data = ssdInfo.getmData();
        byte dataNum = ssdInfo.getmDataNum();
        StringBuffer sb = new StringBuffer();
        StringBuffer redSB = new StringBuffer();
        // Logs the raw frame bytes as hex under the tag "sky".
        Log.d("sky", DataUtil.convertBytes2HEXString(data));

        // dataNum selects the frame layout. Each table loop tests bit i of one data byte against
        // entry i of a string-array resource and skips entries with empty text, so every table
        // needs at least eight entries. A frame number with no case adds nothing.
        switch (dataNum) {
            case 1:    //0107,0108,0109,0110,0111
                // Frame 1 reads five bytes, data[0] to data[4], one table per byte. Receiving this
                // frame at all marks the test as not passed.
                setPass(false);
                String[] faultNameTable_0107 = getResources().getStringArray(R.array.ssd_ary_fast_run_0107);
                for (int i = 0; i < 8; i++) {
                    if (!TextUtils.isEmpty(faultNameTable_0107[i]) && DataUtil.getBooleanFrom(data[0], i)) {
                        sb.append(faultNameTable_0107[i]).append('\n');
                        redSB.append(faultNameTable_0107[i]).append('\n');
                    }
                }

                String[] faultNameTable_0108 = getResources().getStringArray(R.array.ssd_ary_fast_run_0108);
                for (int i = 0; i < 8; i++) {
                    if (!TextUtils.isEmpty(faultNameTable_0108[i]) && DataUtil.getBooleanFrom(data[1], i)) {
                        sb.append(faultNameTable_0108[i]).append('\n');
                        redSB.append(faultNameTable_0108[i]).append('\n');
                    }
                }

                String[] faultNameTable_0109 = getResources().getStringArray(R.array.ssd_ary_fast_run_0109);
                for (int i = 0; i < 8; i++) {
                    if (!TextUtils.isEmpty(faultNameTable_0109[i]) && DataUtil.getBooleanFrom(data[2], i)) {
                        sb.append(faultNameTable_0109[i]).append('\n');
                        redSB.append(faultNameTable_0109[i]).append('\n');
                    }
                }

                String[] faultNameTable_0110 = getResources().getStringArray(R.array.ssd_ary_fast_run_0110);
                for (int i = 0; i < 8; i++) {
                    if (!TextUtils.isEmpty(faultNameTable_0110[i]) && DataUtil.getBooleanFrom(data[3], i)) {
                        sb.append(faultNameTable_0110[i]).append('\n');
                        redSB.append(faultNameTable_0110[i]).append('\n');
                    }
                }

                String[] faultNameTable_0111 = getResources().getStringArray(R.array.ssd_ary_fast_run_0111);
                for (int i = 0; i < 8; i++) {
                    if (!TextUtils.isEmpty(faultNameTable_0111[i]) && DataUtil.getBooleanFrom(data[4], i)) {
                        sb.append(faultNameTable_0111[i]).append('\n');
                        redSB.append(faultNameTable_0111[i]).append('\n');
                    }
                }
                // redSB holds the same lines as sb, so setNoteRed spans the whole text from its
                // start. The string form of the result is what gets passed to addIndex.
                SpannableString ss = setNoteRed(sb.toString(), redSB.toString());
                append(addIndex(ss.toString()));
                stopped();

                break;
            case 2://0207,0208,0209,F602
                setPass(false);
                String[] faultNameTable_0207 = getResources().getStringArray(R.array.ssd_ary_fast_run_0207);

                for (int i = 0; i < 8; i++) {
                    if (!TextUtils.isEmpty(faultNameTable_0207[i]) && DataUtil.getBooleanFrom(data[0], i)) {
                        sb.append(faultNameTable_0207[i]).append('\n');
                        redSB.append(faultNameTable_0207[i]).append('\n');
                    }
                }

                // When any bit of data[0] is set, its lines are shown and the run ends at once;
                // the break leaves only the switch, so setCheckFinish still runs. Bytes 1 to 3 are
                // read only when data[0] is zero.
                if (data[0] != 0) {
                    SpannableString ss1 = setNoteRed(sb.toString(), redSB.toString());
                    append(addIndex(ss1.toString()));
                    stopped();
                    break;
                }
                String[] faultNameTable_0208 = getResources().getStringArray(R.array.ssd_ary_fast_run_0208);
                for (int i = 0; i < 8; i++) {
                    if (!TextUtils.isEmpty(faultNameTable_0208[i])) {
                        // In the 0208 table, bit 0 is reported when set, but bits 1 to 7 are
                        // reported when clear. A 0xFF byte therefore reports only entry 0, and
                        // 0x00 reports entries 1 to 7.
                        if (i == 0 && DataUtil.getBooleanFrom(data[1], i)) {
                            sb.append(faultNameTable_0208[i]).append('\n');
                            redSB.append(faultNameTable_0208[i]).append('\n');
                        } else if (i != 0 && !DataUtil.getBooleanFrom(data[1], i)) {
                            sb.append(faultNameTable_0208[i]).append('\n');
                            redSB.append(faultNameTable_0208[i]).append('\n');
                        }


                    }
                }
                String[] faultNameTable_0209 = getResources().getStringArray(R.array.ssd_ary_fast_run_0209);
                for (int i = 0; i < 8; i++) {
                    if (!TextUtils.isEmpty(faultNameTable_0209[i]) && DataUtil.getBooleanFrom(data[2], i)) {
                        sb.append(faultNameTable_0209[i]).append('\n');
                        redSB.append(faultNameTable_0209[i]).append('\n');
                    }
                }



                // Appending a byte widens it to int, so the value prints as signed decimal: 0x0A
                // prints 10, and 0xFF prints -1.
                byte f602 = data[3];
                sb.append(getString(R.string.fast_down_error)).append(f602).append("。").append('\n');
                redSB.append(getString(R.string.fast_down_error)).append(f602).append("。").append('\n');


                SpannableString ss2 = setNoteRed(sb.toString(), redSB.toString());
                append(addIndex(ss2.toString()));
                stopped();
                break;

            case 3://0307,0308,0309,0310,0311
                // The test passes here only when DataUtil.getInt gives zero for the first four
                // bytes; the same four bytes are also decoded bit by bit below.
                int resistance_0311 = DataUtil.getInt(new byte[]{data[0], data[1], data[2], data[3]});


                if (resistance_0311 == 0) {
                    checkPass = true;
                    setPass(true);
                } else {
                    setPass(false);
                }
                // Frame 3 lines go only into sb and nothing is colored. The tables 0307 to 0310
                // map data[0] to data[3].
                String[] faultNameTable_0307 = getResources().getStringArray(R.array.ssd_ary_fast_run_0307);

                for (int i = 0; i < 8; i++) {
                    if (!TextUtils.isEmpty(faultNameTable_0307[i]) && DataUtil.getBooleanFrom(data[0], i)) {
                        sb.append(faultNameTable_0307[i]).append('\n');

                    }
                }


                String[] faultNameTable_0308 = getResources().getStringArray(R.array.ssd_ary_fast_run_0308);
                for (int i = 0; i < 8; i++) {
                    if (!TextUtils.isEmpty(faultNameTable_0308[i]) && DataUtil.getBooleanFrom(data[1], i)) {
                        sb.append(faultNameTable_0308[i]).append('\n');

                    }
                }


                String[] faultNameTable_0309 = getResources().getStringArray(R.array.ssd_ary_fast_run_0309);
                for (int i = 0; i < 8; i++) {
                    if (!TextUtils.isEmpty(faultNameTable_0309[i]) && DataUtil.getBooleanFrom(data[2], i)) {
                        sb.append(faultNameTable_0309[i]).append('\n');

                    }
                }


                String[] faultNameTable_0310 = getResources().getStringArray(R.array.ssd_ary_fast_run_0310);

                for (int i = 0; i < 8; i++) {
                    if (!TextUtils.isEmpty(faultNameTable_0310[i]) && DataUtil.getBooleanFrom(data[3], i)) {
                        sb.append(faultNameTable_0310[i]).append('\n');

                    }
                }


                String[] faultNameTable_0311 = getResources().getStringArray(R.array.ssd_ary_fast_run_0311);

                byte b5 = data[4];
                // A zero data[4] adds entry 1 of the 0311 table by itself. A nonzero value adds
                // entry 0 followed by the signed byte, for example 5 or -3.
                if (b5 == 0) {
                    sb.append(faultNameTable_0311[1]).append("。" + '\n');
                } else {
                    sb.append(faultNameTable_0311[0]).append(b5).append("。").append('\n');
                }


                // stopped() is not called, so the run stays in progress and waits for later
                // frames.
                append(addIndex(sb.toString()));
                break;

            case 4: //0407,0408
                // A zero data[0] gives a pass only if frame 3 set checkPass. A nonzero data[0]
                // always fails, and a zero data[0] without checkPass leaves the pass flag as it
                // was.
                if (data[0] == 0) {
                    if (checkPass) {
                        setPass(true);
                    }
                } else {
                    setPass(false);
                }

                String[] faultNameTable_0407 = getResources().getStringArray(R.array.ssd_ary_fast_run_0407);

                for (int i = 0; i < 8; i++) {
                    if (!TextUtils.isEmpty(faultNameTable_0407[i]) && DataUtil.getBooleanFrom(data[0], i)) {
                        sb.append(faultNameTable_0407[i]).append('\n');

                    }
                }


                // With two hex digits per byte, as these offsets assume, offset 2 skips data[0],
                // and each four-digit slice is two bytes read high byte first. The frame needs at
                // least nine bytes.
                String hex = DataUtil.convertBytes2HEXString(data);

                String strM0 = hex.substring(2, 6);
                String strM1 = hex.substring(6, 10);
                String strM2 = hex.substring(10, 14);
                String strM3 = hex.substring(14, 18);

                String downError_M0 = String.valueOf(strM0);
                String downError_M1 = String.valueOf(strM1);
                String downError_M2 = String.valueOf(strM2);
                String downError_M3 = String.valueOf(strM3);

                // Example: data[1] = 0x01 and data[2] = 0x2C give "012C", which is 300, shown as
                // 300cm. Each value lies between 0 and 65535.
                int y0 = Integer.parseInt(downError_M0, 16);

                int y1 = Integer.parseInt(downError_M1, 16);
                int y2 = Integer.parseInt(downError_M2, 16);
                int y3 = Integer.parseInt(downError_M3, 16);

                String[] downErrorStr = getResources().getStringArray(R.array.ssd_ary_fast_run_0408_15);
                sb.append(downErrorStr[0]).append(y0).append("cm。").append('\n');
                sb.append(downErrorStr[1]).append(y1).append("cm。").append('\n');
                sb.append(downErrorStr[2]).append(y2).append("cm。").append('\n');
                sb.append(downErrorStr[3]).append(y3).append("cm。").append('\n');
                append(addIndex(sb.toString()));
                break;
            case 5: //0507,0508
                String[] faultNameTable_0507 = getResources().getStringArray(R.array.ssd_ary_fast_run_0507);

                for (int i = 0; i < 8; i++) {
                    if (!TextUtils.isEmpty(faultNameTable_0507[i]) && DataUtil.getBooleanFrom(data[0], i)) {
                        sb.append(faultNameTable_0507[i]).append('\n');

                    }
                }

                // Bytes 1 to 4 and bytes 5 to 8 each form one value, put back together low byte
                // first by the reordering below. data[0] is decoded only bit by bit through the
                // 0507 table.
                String hex5 = DataUtil.convertBytes2HEXString(data);

                // 小端字节序拼接
                String strM00 = "" + hex5.substring(8, 10) + hex5.substring(6, 8) + hex5.substring(4, 6) + hex5.substring(2, 4);
                String strM11 = "" + hex5.substring(16, 18) + hex5.substring(14, 16) + hex5.substring(12, 14) + hex5.substring(10, 12);

                // Eight hex digits are parsed as an unsigned value. Example: hex bytes 10 27 00 00
                // after the first byte reorder to "00002710", which is 10000.
                long m0 = Long.parseLong(strM00, 16);
                // The long type holds all eight-digit values: FFFFFFFF gives 4294967295 instead of
                // a negative int.
                long m1 = Long.parseLong(strM11, 16);


                String[] downErrorResStr = getResources().getStringArray(R.array.ssd_ary_fast_run_0508_15);

                // The placeholder "XXXX" in each resource string is replaced by the decoded value.
                // A string without it is shown unchanged.
                String strDownErROR = downErrorResStr[0].replace("XXXX", String.valueOf(m0));
                String strDownErrorRES = downErrorResStr[1].replace("XXXX", String.valueOf(m1));

                sb.append(strDownErROR).append('\n');
                sb.append(strDownErrorRES).append('\n');


                append(addIndex(sb.toString()));
                // Frame 5 ends the run, so the frames 3, 4 and 5 sequence is reported as one
                // finished diagnosis.
                stopped();

                break;
            case 6:

                //0608
                setPass(false);
                // Frame 6 decodes the bits of data[1], not data[0]; data[0] is not read in this
                // case. Receiving the frame always marks the test as not passed.
                String[] faultNameTable_0608 = getResources().getStringArray(R.array.ssd_ary_fast_run_0608);

                for (int i = 0; i < 8; i++) {
                    if (!TextUtils.isEmpty(faultNameTable_0608[i]) && DataUtil.getBooleanFrom(data[1], i)) {
                        sb.append(faultNameTable_0608[i]).append('\n');
                        redSB.append(faultNameTable_0608[i]).append('\n');

                    }

                }

                byte errorCode = data[2];
                // 错误代码不为0时显示
                if (errorCode != 0x00) {

                    // The code prints as a signed decimal, so 0x85 shows as -123.
                    sb.append(getString(R.string.elevator_error_with_code)).append(errorCode).append('\n');
                    redSB.append(getString(R.string.elevator_error_with_code)).append(errorCode).append('\n');
                }

                SpannableString ss3 = setNoteRed(sb.toString(), redSB.toString());

                append(addIndex(ss3.toString()));
                stopped();
                break;


            default:
                // Unknown frame numbers leave the text and the pass flag untouched.
                break;

        }

        // Runs after every frame, including frames 3 and 4, which do not end the run, and unknown
        // frame numbers.
        setCheckFinish(true);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // 未发送终止诊断命令就退出时发送终止诊断命令
        if (mDiagnosisState == SSD_STATE_PROGRESSING) {
            if (mBluetoothService != null && mBluetoothService.isConnected()) {
                // mDiagnosisState is not changed here, so it stays in progress, and each later
                // onStop during the same run sends the stop command again.
                mBluetoothService.stopCommand(new SSDCommand(mCommandCode, false, mHandler));
            }
        }
    }


    /**
     * Colors in red the first occurrence in str of each string in reds. A string not found in str
     * gets no span, and the returned value always holds all of str.
     */
    private SpannableString setNoteRed(String str, String... reds) {
        SpannableString value = new SpannableString(str);
        for (String red : reds) {
            int start = str.indexOf(red);
            int end = start + (red + "").length();

            // indexOf returns -1 when the text is absent; end is computed before this check but
            // used only inside it.
            if (start != -1) {
                ForegroundColorSpan foregroundColor = new ForegroundColorSpan(Color.RED);
                value.setSpan(foregroundColor, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }

        return value;
    }

    @Override
    public void onBackPressed() {

        // Whatever text the view holds, the finish or no-trouble lines included, becomes the
        // result passed to exitWithResult.
        String info = tv_info.getText().toString();
        exitWithResult(info);


        // Unregistering here covers leaving by the back key. The receiver unregisters itself only
        // when the action "new_activity_launched" arrives.
        unregisterBroadCastReceiver(mReceiver);
        if (mBluetoothService != null && mBluetoothService.isConnected()) {
            // Only the current command is cleared; no stop command is sent from this method.
            mBluetoothService.clearCurrentCommand();
        }
        parentActivity.hiddenTextOnTitle();
    }
}
