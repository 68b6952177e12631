/*
 * Runs the D2 door test screen. It asks the Bluetooth service whether a D2 door is present, lets
 * the user start and stop a door self-diagnosis command, and turns each SSDInfo reply into lines
 * of text and a pass or fail. Replies reach mHandler, which passes them through updateView to
 * doorUpdateView, where the data number of each reply picks how its bytes are read.
 * mDiagnosisState, checkPass and the enabled state of the two buttons are shared by the button
 * handlers, the receiver and the reply parsing. A reply with data number 0x03, 0x04 or 0x05 ends
 * the run through stopped().
 */
package com.talnoria.expertsystem.mobile.activities.parameter.ibl6.test;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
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
import com.talnoria.expertsystem.mobile.common.CSVFile;
import com.talnoria.expertsystem.mobile.common.DataUtil;
import com.talnoria.expertsystem.mobile.common.Definition;
import com.talnoria.expertsystem.mobile.communication.bluetooth.BluetoothService;
import com.talnoria.expertsystem.mobile.communication.bluetooth.CommandCar;
import com.talnoria.expertsystem.mobile.communication.bluetooth.CommunicationDataCar;
import com.talnoria.expertsystem.mobile.communication.bluetooth.commandset.SSDCommand;
import com.talnoria.expertsystem.mobile.data.SSDInfo;
import com.talnoria.expertsystem.mobile.dialog.ESDialog;

/**
 * D2门测试界面
 */
public class Door2TestActivity extends TestBaseActivity {


    /**
     * The what code used by both handlers: mHandler takes SSDInfo replies under it and
     * mDoorHandler takes the no-door signal from DoorCommand.
     */
    public static final int MESSAGE_RECEIVE_SSDINFO = 0; // 处理接收到的数据

    /**
     * mDiagnosisState moves to PROGRESSING in started() and to END in stopped() or on a manual
     * stop; onStop only halts the command while it is PROGRESSING.
     */
    private static final int SSD_STATE_NONE = 0; // 未开始检测
    private static final int SSD_STATE_PROGRESSING = 1; // 正在检测
    private static final int SSD_STATE_END = 2; // 停止检测

    /**
     * Command code sent with every SSDCommand; updateView only parses replies whose own code is 2.
     */
    private byte mCommandCode = 2;
    private BluetoothService mBluetoothService = ExpertSystemMobileActivityGroup
            .getBluetoothService();

    private Button mBtnStart;
    private Button mBtnStop;

    /**
     * Set only by a 0x02 reply whose bits match; a later 0x03 reply with no fault needs it to
     * confirm the pass, and started() clears it so a previous run cannot carry over.
     */
    private boolean checkPass = false;
    /**
     * Shows a prompt when DoorCommand reports no D2 door; pressing OK leaves the screen through
     * onBackPressed, which returns the current text as the result.
     */
    private Handler mDoorHandler = new Handler() {
        @Override
        public void handleMessage(Message msg){
            switch (msg.what) {
                case MESSAGE_RECEIVE_SSDINFO:{
                    ESDialog dialog = new ESDialog(mContext);
                    dialog.setTitle(R.string.setupwizard_dialog_prompt);
                    dialog.setMessage(R.string.test_bfa_d2ta_no_door2);

                    dialog.setPositiveButton(R.string.setting_btn_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            onBackPressed();
                            dialog.dismiss();
                        }
                    });
                    dialog.show();
                }
                break;
            }
        }
    };
    private int mDiagnosisState = SSD_STATE_NONE;
    private Handler mHandler = new Handler() {
        // 处理接收到的数据
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MESSAGE_RECEIVE_SSDINFO:
                    // A null obj means the command got no answer, so only a timeout toast is shown
                    // and no pass or fail is recorded.
                    if (msg.obj != null) {
                        SSDInfo ssdInfo = (SSDInfo) msg.obj;
                        updateView(ssdInfo);
                    } else {
                        // 通信超时了
                        displayToast(getString(R.string.ssd_txt_time_out));
                    }
                    break;
                default:
            }
        }
    };
    BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Nothing can have been sent over a missing or closed link, so there is nothing to
            // stop.
            if (mBluetoothService == null || !mBluetoothService.isConnected()) {
                return;
            }
            String action = intent.getAction();
            // When another screen is launched the running test is ended and the command stopped;
            // the receiver then unregisters itself, so this happens once.
            if ("new_activity_launched".equals(action)) {
                stopped();
                mBluetoothService.stopCommand(new SSDCommand(mCommandCode,
                        false, mHandler));
                // 收到后解除注册
                unregisterReceiver(mReceiver);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.system_selfdiagnosis);

        tv_info = (TextView) this.findViewById(R.id.ssd_troubles);
        scrollView = (ScrollView) this.findViewById(R.id.scroll);
        append(mTestedResult);

        mBtnStart = (Button) this.findViewById(R.id.btn_start);
        // With no connection the start button keeps whatever enabled state the layout gives it.
        if (mBluetoothService != null && mBluetoothService.isConnected()) {
            mBtnStart.setEnabled(true);// 蓝牙已经连接，那么就让开始按钮有效，否则就无效。
        }
        mBtnStart.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mBluetoothService == null
                        || !mBluetoothService.isConnected()) {
                    return;
                }
                clearText();// 单击开始按钮后，需要把先前测试的数据都清掉。
                // true starts the diagnosis and false, in the stop paths, ends it; replies come
                // back to mHandler.
                mBluetoothService.sendCommand(new SSDCommand(mCommandCode,
                        true, mHandler));
                started();
            }
        });

        mBtnStop = (Button) this.findViewById(R.id.btn_stop);
        mBtnStop.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mBluetoothService == null
                        || !mBluetoothService.isConnected()) {
                    return;
                }
                // A manual stop counts as a fail. The buttons are switched back below so the
                // test can be started again.
                setPass(false);
                mBluetoothService.stopCommand(new SSDCommand(mCommandCode,
                        false, mHandler));
                // Unlike stopped(), this path neither clears the service's current command nor
                // appends the finish text.
                mDiagnosisState = SSD_STATE_END;
                mBtnStop.setEnabled(false);
                mBtnStart.setEnabled(true);
            }
        });
        //判断D2门是否存在
        if (mBluetoothService != null && mBluetoothService.isConnected()) {
            // The reply arrives in DoorCommand.callback, where an int value of zero or less brings
            // up the no-door prompt.
            mBluetoothService.sendCommand(new DoorCommand());
        }
        // Removed later either by the receiver itself or in onBackPressed.
        registerBroadCastReceiver(mReceiver);

        TextView tvTitle = (TextView) findViewById(R.id.tv_title);
        tvTitle.setText(R.string.test_d2ta);
        ImageButton ibHelp = ((ImageButton) this.findViewById(R.id.ib_help));
        ibHelp.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showDialog(getString(R.string.test_fun_intr), getString(R.string.test_bfa_d2ta_intr));
            }
        });

    }

    /**
     * 当开始检测的时候，开始按钮无效，停止按钮有效
     */
    private void started() {
        checkPass = false;
        append(getString(R.string.ssd_txt_detecting));
        mDiagnosisState = SSD_STATE_PROGRESSING;
        mBtnStart.setEnabled(false);
        mBtnStop.setEnabled(true);
    }

    /**
     * 当检测停止的时候，停止按钮无效，开始按钮有效
     */
    private void stopped() {
        if (mBluetoothService != null && mBluetoothService.isConnected()) {
            mBluetoothService.clearCurrentCommand();
        }
        append(getString(R.string.ssd_txt_detecting_finish));

        if (TextUtils.isEmpty(tv_info.getText())) {
            // 是空的就是表示没有故障
            append(getString(R.string.ssd_txt_no_trouble));
        }
        mDiagnosisState = SSD_STATE_END;
        mBtnStop.setEnabled(false);
        mBtnStart.setEnabled(true);

    }

    private void clearText() {

        // Called only from the start button, so each run begins with an empty view.
        tv_info.setText("");

        mIndex = 0;
    }

    /**
     * 更新UI
     */
    private void updateView(SSDInfo ssdInfo) {
        // Replies for any other command code are ignored.
        if (ssdInfo.getmCommandCode() == 2) {
            doorUpdateView(ssdInfo);
        }
    }

    /**
     * 按数据编号解析门检测数据并显示
     */
    private void doorUpdateView(SSDInfo ssdInfo) {
        int enable = 0;
        byte[] data = ssdInfo.getmData();
        final int dataLength = data.length;
        StringBuffer sbInfo = new StringBuffer();
        StringBuffer troubleInfo = new StringBuffer();
        // The data number chooses how data is read: 0x01 door type and flag bytes, 0x02 a bit
        // pattern checked for a pass, 0x03 a final status code, 0x04 and 0x05 fault flags.
        byte dataNumber = ssdInfo.getmDataNum();

        Log.d("sky", DataUtil.convertBytes2HEXString(data));
        switch (dataNumber) {
            case 0x01:
                // The decoding below runs only for a command code other than 2; with mCommandCode
                // at 2 this case appends nothing.
                if (2 == mCommandCode) {
                    break;
                }
                // A nonzero door type in data[0] sets enable, which adds the enable line and lets
                // bits 0 and 1 of data[2] be reported.
                if (data[0] != 0) {
                    enable = 1;
                }
                sbInfo.append(getResources().getString(
                        R.string.selfdiagnosis_door_type)
                        + data[0] + "。").append('\n');
                for (int j = 1; j < dataLength; j++) {
                    byte temp = data[j];
                    if (j == 1 && enable == 1) {
                        sbInfo.append(
                                getResources().getString(
                                        R.string.selfdiagnosis_door_enable))
                                .append('\n');
                    } else if (j == 2) {
                        String[] strFalse = getResources().getStringArray(
                                R.array.ssd_ary_main_door_0109_false);
                        String[] strTrue = getResources().getStringArray(R.array.ssd_ary_main_door_0109_true);
                        // Bits 2 and 3 are always reported, each with its true or false text; bits
                        // 0 and 1 are reported only when enable is 1.
                        for (int i = 0; i < 4; i++) {
                            if (i >= 2 || enable == 1) {
                                if (DataUtil.getBooleanFrom(data[j], i)) {
                                    sbInfo.append(strTrue[i]).append('\n');
                                } else {
                                    sbInfo.append(strFalse[i]).append('\n');
                                }
                            }
                        }
                    } else if (j == 3) {
                        String[] str = getResources().getStringArray(R.array.ssd_ary_main_door_0110);
                        // data[3] equal to 1 picks the first text, and any other value picks the
                        // second.
                        if (temp == 1) {
                            sbInfo.append(str[0]).append('\n');
                        } else {
                            sbInfo.append(str[1]).append('\n');
                        }
                    } else if (j == 4) {
                        String[] str = getResources().getStringArray(R.array.ssd_ary_main_door_0111);
                        // Each set bit of data[4] adds its own line; clear bits add nothing.
                        for (int i = 0; i < 8; i++) {
                            if (DataUtil.getBooleanFrom(data[j], i)) {
                                sbInfo.append(str[i]).append('\n');
                            }
                        }
                    }

                }
                append(addIndex(sbInfo.toString()));
                break;
            case 0x02:
                // toBinaryString drops leading zeros, so data[0] of 0x12 gives 10010 and passes; a
                // negative byte is sign-extended to 32 digits and cannot match.
                String binary = Integer.toBinaryString(data[0]);
                if ("10010".equals(binary)) {
                    checkPass = true;
                    setPass(true);
                } else {
                    setPass(false);
                }
                // The same binary string is looked up in a language-specific CSV asset, and the
                // first row whose column 0 matches supplies the text in column 2; with no match
                // sbInfo stays empty.
                final String file = "self_diagnosis/diagnosis_" + Definition.LANGUAGE_TAG + ".txt";
                CSVFile csvFile = new CSVFile(this.getAssets(), file);
                int count = csvFile.getRowCount();
                int i = 0;
                for (i = 0; i < count; i++) {
                    if (csvFile.getData(i, 0).equals(binary)) {
                        sbInfo.append(csvFile.getData(i, 2)).append('\n');
                        break;
                    }
                }
                append(addIndex(sbInfo.toString()));
                break;

            case 0x03:
                // 故障状态码
                if (data[0] == 0x00) {// 没有故障
                    // A fault-free status marks a pass only if the 0x02 pattern already matched;
                    // otherwise the earlier result stands.
                    if (checkPass)
                        setPass(true);
                }
                if (data[0] == 0x01) {// D2门故障
                    sbInfo.append(getString(R.string.test_bfa_d2ta_errinfo)).append('\n');
                    setPass(false);
                } else if (data[0] == 0x02) {// 光幕异常
                    sbInfo.append(getString(R.string.selfdiagnosis_light_curtain_exception)).append('\n');
                    setPass(false);
                }
                append(addIndex(sbInfo.toString()));
                // Status, door-board and system fault replies all end the run.
                stopped();
                break;
            case 0x04:
                // 门操作板检测到故障
                String[] troubles = getResources().getStringArray(R.array.ssd_ary_door_detecting_troubles);
                // Reads data[0] to data[3] as one flag each, so the reply must hold at least four
                // bytes; only the value 0x01 counts as a fault.
                for (int j = 0; j < 4; j++) {
                    if (data[j] == 0x01) {
                        troubleInfo.append(troubles[j]).append('\n');
                        sbInfo.append(troubles[j]).append('\n');
                    }
                }
                // troubleInfo holds the same lines as sbInfo, so the whole block is drawn in red;
                // setNoteRed also records a fail even when no flag was set.
                append(addIndex(setNoteRed(sbInfo.toString(), troubleInfo.toString()).toString()));
                stopped();
                break;
            case 0x05:
                // 系统检测到故障
                String[] syTroubles = getResources().getStringArray(R.array.ssd_ary_system_troubles);
                // Each of the eight bits of data[0] flags one system trouble, with bit j matching
                // syTroubles[j].
                for (int j = 0; j < 8; j++) {
                    if (DataUtil.getBooleanFrom(data[0], j)) {
                        troubleInfo.append(syTroubles[j]).append('\n');
                        sbInfo.append(syTroubles[j]).append('\n');
                    }
                }
                append(addIndex(setNoteRed(sbInfo.toString(), troubleInfo.toString()).toString()));
                stopped();
                break;
            default:
                break;
        }
        // Runs for every data number, including the ones the switch ignores.
        setCheckFinish(true);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Only a running test is stopped; mDiagnosisState and the buttons are left as they were.
        if (mDiagnosisState == SSD_STATE_PROGRESSING) {
            if (mBluetoothService == null || !mBluetoothService.isConnected()) {
                return;
            }
            mBluetoothService.stopCommand(new SSDCommand(mCommandCode, false,
                    mHandler));
        }
    }

    /**
     * 将检测到的故障用红色字体表示
     */
    private SpannableString setNoteRed(String info, String... sbDg) {
        // Every call records a fail, whatever the strings hold.
        setPass(false);
        SpannableString ss = new SpannableString(info);
        for (String s : sbDg) {
            // Only the first occurrence of each string is coloured; an empty string matches at 0
            // and gives a zero-length span.
            int start = info.indexOf(s);
            int end = start + (s + "").length();
            if (start != -1) {
                ss.setSpan(new ForegroundColorSpan(Color.RED), start, end,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return ss;
    }

    /**
     * Does nothing, not even the superclass handling.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    }

    @Override
    public void onBackPressed() {
        // The text in the result view becomes the screen's result; the superclass onBackPressed is
        // not called, so leaving goes through exitWithResult.
        String result = tv_info.getText().toString();
        exitWithResult(result);
        unregisterBroadCastReceiver(mReceiver);
    }

    private class DoorCommand extends CommandCar {
        public DoorCommand() {
            // Reads a parameter addressed by fixed bytes; the reply is handled in callback.
            super(CommunicationDataCar.DataMeaning.READ_PARAMETERS, DataUtil.convertHEXString2bytes("6BA001"));
        }

        @Override
        public int callback(byte[] bytes) {
            // A null reply does nothing; a value of zero or less is taken as no D2 door and posted
            // to mDoorHandler, so the dialog is built on that handler's thread.
            if (bytes != null) {
                int value = DataUtil.getInt(bytes);
                if (value <= 0) {
                    mDoorHandler.sendEmptyMessage(MESSAGE_RECEIVE_SSDINFO);
                }
            }
            return 0;
        }
    }
}
