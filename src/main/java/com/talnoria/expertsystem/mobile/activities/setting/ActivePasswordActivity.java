package com.talnoria.expertsystem.mobile.activities.setting;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.talnoria.expertsystem.mobile.ExpertSystemMobileActivityGroup;
import com.talnoria.expertsystem.mobile.R;
import com.talnoria.expertsystem.mobile.base.BaseActivity;
import com.talnoria.expertsystem.mobile.common.util.DataUtil;
import com.talnoria.expertsystem.mobile.communication.bluetooth.BluetoothService;
import com.talnoria.expertsystem.mobile.communication.bluetooth.CommandCar;
import com.talnoria.expertsystem.mobile.communication.bluetooth.commandset.ReadParameterValueCommand;
import com.talnoria.expertsystem.mobile.communication.bluetooth.commandset.WriteParameterValueCommand;

/**
 * Activation password of the logic board (settings entry 3, password_type 2). The board's base
 * number is read and shown so the technician can quote it when asking for the password; the
 * password typed in is written to the board, which checks it and answers 1 (accepted) or 0
 * (refused). The app only passes the password on and reports the board's answer.
 */
public class ActivePasswordActivity extends BaseActivity {
    private static final String TAG = "ActivePasswordActivity";
    /** Logic board base number (4 bytes) and activation code, as in ActiveActivity. */
    private static final String BASE_NUMBER_ADDRESS = "C07C";
    private static final String ACTIVE_ADDRESS = "A580";
    private static final int TYPE_READ_BASENUMBER = 200;
    private static final int TYPE_ACTIVE = 500;

    private int mType;
    private TextView mTitleTV;
    private EditText mBaseNumberET;
    private EditText mPasswordET;
    private Button mButtonOk;
    private BluetoothService mBluetoothService;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_active_password);

        mTitleTV = (TextView) findViewById(R.id.active_title);
        mBaseNumberET = (EditText) findViewById(R.id.active_password_base_num_input);
        mPasswordET = (EditText) findViewById(R.id.active_password_input);
        mButtonOk = (Button) findViewById(R.id.active_password_button_ok);

        mType = getIntent().getIntExtra("password_type", 2);
        String[] titles = getResources().getStringArray(R.array.configration_groups);
        mTitleTV.setText(titles[mType + 1]);

        mButtonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String password = mPasswordET.getText().toString().trim();
                // The code is sent as four bytes, so it must be a number of at most 4294967295.
                if (TextUtils.isEmpty(password) || !TextUtils.isDigitsOnly(password)
                        || password.length() > 10 || Long.parseLong(password) > 0xFFFFFFFFL) {
                    displayToast(getString(R.string.ibl6_pls_input_right_code));
                    return;
                }
                writeActivePassword(Long.parseLong(password));
            }
        });

        readBaseNumber();
    }

    private void readBaseNumber() {
        byte[] address = DataUtil.convertHEXString2bytes(DataUtil.makeCommandCode(BASE_NUMBER_ADDRESS));
        sendCommand(new ReadParameterValueCommand(new byte[]{address[0], address[1], 0x04},
                mHandler, TYPE_READ_BASENUMBER, 0));
    }

    /** Frame data: two address bytes, then the code's four low bytes. */
    private void writeActivePassword(long password) {
        byte[] address = DataUtil.convertHEXString2bytes(DataUtil.makeCommandCode(ACTIVE_ADDRESS));
        byte[] data = new byte[6];
        System.arraycopy(address, 0, data, 0, 2);
        System.arraycopy(DataUtil.longToByte(password), 0, data, 2, 4);
        mButtonOk.setEnabled(false);
        if (!sendCommand(new WriteParameterValueCommand(data, mHandler, TYPE_ACTIVE))) {
            mButtonOk.setEnabled(true);
        }
    }

    /** Returns false, after telling the user, when no board is connected. */
    private boolean sendCommand(CommandCar command) {
        if (mBluetoothService == null) {
            mBluetoothService = ExpertSystemMobileActivityGroup.getBluetoothService();
        }
        if (mBluetoothService == null || !mBluetoothService.isConnected()) {
            displayToast(getString(R.string.common_bluetooth_disconnect));
            return false;
        }
        mBluetoothService.sendCommand(command);
        return true;
    }

    /**
     * Board replies. A null obj means no answer; otherwise it is a Long: the base number, or the
     * board's verdict on the activation password.
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == TYPE_READ_BASENUMBER) {
                if (msg.obj == null) {
                    displayToast(getString(R.string.setupwizard_dialog_reddelay_failure));
                } else {
                    mBaseNumberET.setText(String.valueOf(msg.obj));
                }
            } else if (msg.what == TYPE_ACTIVE) {
                mButtonOk.setEnabled(true);
                if (msg.obj == null) {
                    displayToast(getString(R.string.setupwizard_dialog_writedelay_failure));
                } else {
                    Log.w(TAG, "board answer to activation password: " + msg.obj);
                    if ((Long) msg.obj == 1L) {
                        displayToast(getString(R.string.ibl6_active_success));
                    } else {
                        displayToast(getString(R.string.ibl6_active_fail));
                    }
                }
            }
        }
    };

    @Override
    protected void close() {
        ActivePasswordActivity.this.finish();
    }
}
