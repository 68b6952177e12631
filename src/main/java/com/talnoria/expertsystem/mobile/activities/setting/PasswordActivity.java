/*
 * Changes the user or factory password on a board over Bluetooth. The screen first validates the
 * old and new entries, then takes one of two paths chosen by Definition.isOldVersion. On old
 * boards the stored password is read at start and compared locally before writing. Otherwise a
 * random key is read and combined with the old password by BL6Util.getResult, then sent as a
 * permission check whose answer decides whether to write. Each request goes through
 * BluetoothService with a Handler that receives the reply, and each reply handler starts the next
 * step, so the steps run as a chain of callbacks.
 */
package com.talnoria.expertsystem.mobile.activities.setting;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.talnoria.expertsystem.mobile.ExpertSystemMobileActivityGroup;
import com.talnoria.expertsystem.mobile.R;
import com.talnoria.expertsystem.mobile.base.BaseActivity;
import com.talnoria.expertsystem.mobile.common.Definition;
import com.talnoria.expertsystem.mobile.common.Logger;
import com.talnoria.expertsystem.mobile.common.util.BL6Util;
import com.talnoria.expertsystem.mobile.common.util.DataUtil;
import com.talnoria.expertsystem.mobile.communication.bluetooth.BluetoothService;
import com.talnoria.expertsystem.mobile.communication.bluetooth.commandset.ReadParameterValueCommand;
import com.talnoria.expertsystem.mobile.communication.bluetooth.commandset.WriteParameterValueCommand;

public class PasswordActivity extends BaseActivity {
    private static final String TAG = "PasswordActivity";
    private TextView mTitleTV;
    /**
     * A value of 0 selects the user password address and 1 selects the factory address. The value
     * is also offset by one for the title lookup.
     */
    private int mType;
    private Button mButtonOk;
    private EditText mOldPasswordET, mNewPasswordET;
    private static final String FACTORY_PASSWORD_ADDRESS = "A084";
    private static final String USER_PASSWORD_ADDRESS = "A144";
    private BluetoothService mBluetoothService;
    /**
     * On old boards this is compared against the typed old password. It stays empty until the read
     * reply arrives, so a check before then always reports a wrong password, since the entry must
     * be eight characters.
     */
    private String mBoardPassword = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_password);

        mTitleTV = (TextView) this.findViewById(R.id.input_title);
        mButtonOk = (Button) this.findViewById(R.id.input_button_ok);
        mOldPasswordET = (EditText) this.findViewById(R.id.old_password_edit);
        mNewPasswordET = (EditText) this.findViewById(R.id.new_password_edit);

        mType = getIntent().getIntExtra("password_type", 0);
        Log.w("type", ":" + mType);
        String[] titles = getResources().getStringArray(R.array.configration_groups);
        // The title index is mType + 1, so type 0 shows configration_groups[1].
        mTitleTV.setText(titles[mType + 1]);

        if (Definition.isOldVersion()) {
            Log.w("version", "旧版本");
            // Old boards need the stored password ahead of time because the OK handler compares it
            // locally.
            readPassword();
        }

        // set click listener
        mButtonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The checks run in a fixed order and stop at the first failure. Both fields must
                // be non-empty, then both exactly eight characters, then the old and new values
                // must differ. Only after all of these pass is the board contacted.
                if (mOldPasswordET.length() == 0) {
                    displayToast(getString(R.string.setting_password_original_must_not_null));
                    return;
                }
                if (mNewPasswordET.length() == 0) {
                    displayToast(getString(R.string.setting_password_new_must_not_null));
                    return;
                }
                if (mOldPasswordET.length() != 8) {
                    displayToast(getString(R.string.setting_password_original_must_eight_length));
                    return;
                }
                if (mNewPasswordET.length() != 8) {
                    displayToast(getString(R.string.setting_password_new_must_eight_length));
                    return;
                }
                if (mOldPasswordET.getText().toString().equals(mNewPasswordET.getText().toString())) {
                    displayToast(getString(R.string.setting_password_original_equals_old));
                    return;
                }

                if (Definition.isOldVersion()) {
                    Log.w("version", "旧版本");
                    if (!mBoardPassword.equals(mOldPasswordET.getText().toString())) {
                        displayToast(getString(R.string.setting_password_original_wrong));
                    } else {
                        writePassword();
                    }
                } else {
                    // Newer boards verify the old password on the board itself. The write happens
                    // only after mCheckHandler accepts the check code.
                    readRandomKey();
                }
            }
        });

        if (mBluetoothService == null) {
            mBluetoothService = ExpertSystemMobileActivityGroup.getBluetoothService();
        }
        if ((mBluetoothService != null) && !mBluetoothService.isConnected()) {
        }
    }

    private void readRandomKey() {
        // Reads one value with the random-key command; the reply goes to mReadRandomKeyHandler.
        sendReadRandomKeyCommand(Definition.COMMAND_GET_RANDOM_KEY, 0, 1, false);
    }

    /**
     * Builds a 6-byte write: the first two bytes of the command code for the chosen address, then
     * the first four bytes of longToByte for the new password as a number. For example, an entry
     * of "00001234" is sent as the value 1234. An eight-digit entry is at most 99,999,999, so it
     * fits in an int.
     */
    private void writePassword() {
        String password = "";
        String address = "";
        switch (mType) {
            case 0:
                address = USER_PASSWORD_ADDRESS;
                password = DataUtil.makeCommandCode(address);
                break;
            case 1:
                address = FACTORY_PASSWORD_ADDRESS;
                password = DataUtil.makeCommandCode(address);
                break;
        }

        int value = Integer.parseInt(mNewPasswordET.getText().toString());
        byte[] temp = new byte[6];
        temp[0] = DataUtil.convertHEXString2bytes(password)[0];
        temp[1] = DataUtil.convertHEXString2bytes(password)[1];
        System.arraycopy(DataUtil.longToByte(value), 0, temp, 2, 4);
        sendWriteParameterCommand(temp, 0);
    }

    /**
     * Requests the password stored at the chosen address. The request is two bytes of command code
     * plus a length byte of 4, and the reply arrives in mReadParameterHandler.
     */
    private void readPassword() {
        String password = "";
        String address = "";
        switch (mType) {
            case 0:
                address = USER_PASSWORD_ADDRESS;
                password = DataUtil.makeCommandCode(address);
                break;
            case 1:
                address = FACTORY_PASSWORD_ADDRESS;
                password = DataUtil.makeCommandCode(address);
                break;
        }
        byte[] temp = new byte[3];
        temp[0] = DataUtil.convertHEXString2bytes(password)[0];
        temp[1] = DataUtil.convertHEXString2bytes(password)[1];
        temp[2] = 4;
        sendReadParameterCommand(temp, 0, 999, false);
    }

    /**
     * Each send helper fetches the shared BluetoothService when it is missing and sends only if
     * the service is connected. Otherwise nothing is sent, and no reply, toast or error follows.
     */
    private void sendReadParameterCommand(byte[] baseCode, int where, int num, boolean isPSF) {

        if (mBluetoothService == null) {
            mBluetoothService = ExpertSystemMobileActivityGroup.getBluetoothService();
        }
        if ((mBluetoothService != null) && mBluetoothService.isConnected()) {
            ReadParameterValueCommand command = new ReadParameterValueCommand(baseCode,
                    mReadParameterHandler, where, num);
            mBluetoothService.sendCommand(command);
        }
    }


    private void sendWriteParameterCommand(byte[] writeData, int where) {
        if (mBluetoothService == null) {
            mBluetoothService = ExpertSystemMobileActivityGroup.getBluetoothService();
        }

        if ((mBluetoothService != null) && mBluetoothService.isConnected()) {
            WriteParameterValueCommand command = new WriteParameterValueCommand(writeData, mWriteHandler,
                    where);
            mBluetoothService.sendCommand(command);

        }

    }

    /**
     * Works like sendReadParameterCommand but routes the reply to mReadRandomKeyHandler.
     */
    private void sendReadRandomKeyCommand(byte[] baseCode, int where, int num, boolean isPSF) {

        if (mBluetoothService == null) {
            mBluetoothService = ExpertSystemMobileActivityGroup.getBluetoothService();
        }
        if ((mBluetoothService != null) && mBluetoothService.isConnected()) {
            ReadParameterValueCommand command = new ReadParameterValueCommand(baseCode,
                    mReadRandomKeyHandler, where, num);
            mBluetoothService.sendCommand(command);
        }
    }

    /**
     * Sends the computed check code; the board's verdict returns to mCheckHandler.
     */
    private void sendWriteCheckCodeCommand(byte[] writeData, int where) {
        if (mBluetoothService == null) {
            mBluetoothService = ExpertSystemMobileActivityGroup.getBluetoothService();
        }

        if ((mBluetoothService != null) && mBluetoothService.isConnected()) {
            WriteParameterValueCommand command = new WriteParameterValueCommand(writeData, mCheckHandler,
                    where);
            mBluetoothService.sendCommand(command);

        }

    }

    /**
     * 写入处理
     */
    private final Handler mWriteHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // A null msg.obj means the write got no reply. A value of 1 means success and triggers
            // readPassword, so mBoardPassword picks up the new value. A value of 0 means the board
            // refused the write, and any other value gives the unknown-error toast.
            Logger.d(TAG, "" + msg.obj);
            String message = "";
            if (msg.obj == null) {
                message = getResources()
                        .getString(
                                com.talnoria.expertsystem.mobile.R.string.setupwizard_dialog_writedelay_failure);

            } else {
                if ((Long) msg.obj == 1) {
                    message += getString(R.string.setting_password_success);
                    readPassword();
                } else if ((Long) msg.obj == 0) {
                    message += getString(R.string.setting_password_failed);
                } else {
                    message += getString(R.string.setting_password_unknown_error);
                }
            }
            displayToast(message);
        }
    };
    /**
     * 读取密码
     */
    private final Handler mReadParameterHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Handles the reply to readPassword. On a null reply only a failure toast is shown,
            // and mBoardPassword keeps its previous value.
            if (msg.obj == null) {
                String message = getResources()
                        .getString(
                                com.talnoria.expertsystem.mobile.R.string.setupwizard_dialog_reddelay_failure);
                displayToast(message);
            } else {

                Long value = (Long) msg.obj;
                // Zero-padding to eight digits lets the value match the eight-character entry:
                // 1234 becomes "00001234".
                mBoardPassword = String.format("%08d",value);
            }
        }
    };
    /**
     * 用于获取随机值
     */
    private final Handler mReadRandomKeyHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // A null reply means no key came back. The chain stops here with a toast, and no check
            // code is sent.
            if (msg.obj == null) {
                String message = getResources()
                        .getString(
                                com.talnoria.expertsystem.mobile.R.string.setupwizard_dialog_reddelay_failure);

                displayToast(message);
            } else {
                // The key is padded to eight digits and parsed back, so its numeric value is
                // unchanged: 1234 becomes "00001234" and then 1234 again. The output of getResult
                // is parsed as a long, and its four bytes from longToByte4 are appended after the
                // COMMAND_GET_PERMISSION bytes.
                String random = String.format("%08d", (Long) msg.obj);
                String rawPassword = mOldPasswordET.getText().toString();
                long result = Long.parseLong(BL6Util.getResult(Long.parseLong(random), Long.parseLong(rawPassword), Definition.keyVersion));

                byte[] code = DataUtil.longToByte4(result);
                sendWriteCheckCodeCommand(DataUtil.concatArray(Definition.COMMAND_GET_PERMISSION, code), 0);
            }
        }
    };

    /**
     * 提交校验码队列处理
     */
    private final Handler mCheckHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.obj == null) {
                String message = getResources()
                        .getString(
                               com.talnoria.expertsystem.mobile.R.string.setupwizard_dialog_writedelay_failure);

                displayToast(message);
            } else {
                Log.w("获取验证结果", ":" + msg.obj);
                long result = (Long) msg.obj;
                // Three verdicts are accepted: 1 for a user password change (mType 0), 2 for a
                // factory change (mType 1), and 3 for any type. Anything else, including 1 with
                // mType 1, is reported as a wrong old password.
                if (result == 1 && mType == 0) {
                    Log.w("获取验证结果", ":用户密码验证成功");
                    writePassword();
                } else if (result == 2 && mType == 1) {
                    Log.w("获取验证结果", ":厂家密码验证成功");
                    writePassword();
                }else if (result == 3){
                    Log.w("获取验证结果", ":厂家密码,用户密码 验证成功");
                    writePassword();
                }
                else {
                    Log.w("获取验证结果", ":失败");
                    displayToast(getString(R.string.setting_password_original_wrong));
                }
            }
        }
    };

    @Override
    protected void close() {
        PasswordActivity.this.finish();

    }

}
