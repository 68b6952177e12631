/*
 * Shared helpers for the IBL6 parameter screens: setters that hop to the UI thread so Bluetooth
 * callbacks can update views, a two-line scrolling log, a comma-separated help lookup, simple OK
 * dialogs, and a bit-level read-modify-write of one parameter. initLogTextView must be called
 * before refreshLog. setEnabledByName builds on getEnabledByName: the read sends a
 * ReadEnabledCommand whose reply reaches a private Handler under what -10086, which changes one
 * bit and sends a WriteParameterValueCommand that reports to the caller's handler.
 */
package com.talnoria.expertsystem.mobile.activities.parameter.ibl6;

import android.content.DialogInterface;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.talnoria.expertsystem.mobile.ExpertSystemMobileActivityGroup;
import com.talnoria.expertsystem.mobile.R;
import com.talnoria.expertsystem.mobile.base.BaseActivity;
import com.talnoria.expertsystem.mobile.common.CSVFile;
import com.talnoria.expertsystem.mobile.common.MarqueeTextView;
import com.talnoria.expertsystem.mobile.common.ParamsDataUtil;
import com.talnoria.expertsystem.mobile.common.util.DataUtil;
import com.talnoria.expertsystem.mobile.communication.bluetooth.commandset.ReadEnabledCommand;
import com.talnoria.expertsystem.mobile.communication.bluetooth.commandset.WriteParameterValueCommand;
import com.talnoria.expertsystem.mobile.data.Parameter;
import com.talnoria.expertsystem.mobile.dialog.ESDialog;

import java.util.ArrayList;

public class Ibl6BaseActivity extends BaseActivity {

    private TextView tv_log_normal;
    private MarqueeTextView tv_log_bigger;
    private CSVFile csvFile;

    /**
     * refreshLog dereferences both views, so subclasses must pass them here first.
     */
    protected void initLogTextView(TextView tv_log_normal, MarqueeTextView tv_log_bigger) {
        this.tv_log_normal = tv_log_normal;
        this.tv_log_bigger = tv_log_bigger;
    }

    /**
     * Moves the current large line into the normal line, puts the new text in the large one, and
     * starts its scroll with the text's measured pixel width.
     */
    protected void refreshLog(final String content) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                tv_log_normal.setText(tv_log_bigger.getText());
                tv_log_bigger.setVisibility(View.INVISIBLE);
                tv_log_bigger.setText(content);
                Paint paint = tv_log_bigger.getPaint();
                String str = tv_log_bigger.getText().toString();
                int txtLenth = (int) paint.measureText(str);
                tv_log_bigger.startFor0(txtLenth, tv_log_bigger);
            }
        });
    }

    /**
     * Only the three error-code views get a background change: the ok background when the text
     * starts with one of the three ok strings or "OK", otherwise the error background.
     */
    protected void setTextOnUI(final TextView text, final String str) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                text.setText(str);
                if (text.getId() == R.id.tv_err_code
                        || text.getId() == R.id.ta_err_code
                        || text.getId() == R.id.fs_err_code) {
                    if (str.startsWith(getString(R.string.ibl6_bf_ok))
                            || str.startsWith(getString(R.string.ibl6_fire_ok))
                            || str.startsWith(getString(R.string.ibl6_temp_ok))
                            || str.startsWith("OK")) {
                        text.setBackgroundResource(R.drawable.ibl6_error_ok_bg);
                    } else {
                        text.setBackgroundResource(R.drawable.ibl6_error_bg);
                    }
                }
            }
        });
    }

    protected void setButtonOnUI(final Button btn, final boolean enable) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                btn.setEnabled(enable);
            }
        });
    }

    protected void setToggleButtonOnUI(final ToggleButton togBtn, final boolean enable) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                togBtn.setChecked(enable);
            }
        });
    }

    /**
     * Each record is split on commas into code and description and the first record whose code
     * matches wins; null when none does. "-LF-" becomes a newline only in the last field, so
     * "E1,Open-LF-Retry" gives "Open\nRetry", while a description that is followed by more fields
     * keeps "-LF-" and is cut at its first comma.
     */
    public String getHelpRecord(String code, ArrayList<String> helpRecord) {
        String description = null;
        String lineStr;
        for (int i = 0; i < helpRecord.size(); i++) {
            lineStr = helpRecord.get(i);
            String[] partStrArr = lineStr.split(",");
            partStrArr[partStrArr.length - 1] = partStrArr[partStrArr.length - 1].replace("-LF-", "\n");
            if (partStrArr[0].equals(code)) {
                description = partStrArr[1];
                break;
            }
        }
        return description;
    }

    protected void showDialog(String title, String text) {
        ESDialog dialog = new ESDialog(this);
        dialog.setTitle(title);
        dialog.setMessage(text);
        dialog.setPositiveButton(R.string.setting_btn_ok,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
        dialog.show();
    }

    protected void showDialog(int titleId, int contentId) {
        showDialog(getString(titleId), getString(contentId));
    }

    /**
     * 根据当前操作获取参数信息
     *
     * @param param 参数代码，格式为 "组-编号-位偏移"
     */
    protected void getEnabledByName(String param, Handler handler, int order) {
        // The code splits as "group-number-bit": "A-2-5" gives targetCode "A-2" and bit offset 5.
        // Column 10 of the matched parameter row is turned into a command code whose first two
        // bytes, plus a fixed 0x04, form the read request.
        String[] pars = param.split("-");
        String targetCode = pars[0] + "-" + pars[1];
        int offsetBit = Integer.parseInt(pars[2]);
        String[] aimParData = ParamsDataUtil.getParDataByCode(targetCode,
                mAllParamsList);
        String code = DataUtil.makeCommandCode(aimParData[10]);
        byte[] commandCode = new byte[3];
        commandCode[0] = DataUtil.convertHEXString2bytes(code)[0];
        commandCode[1] = DataUtil.convertHEXString2bytes(code)[1];
        commandCode[2] = 0x04;
        // Fetches the shared service lazily; if it is still null or disconnected, nothing is sent
        // and the handler never gets a message.
        if (mBluetoothService == null) {
            mBluetoothService = ExpertSystemMobileActivityGroup.getBluetoothService();
        }
        if (mBluetoothService != null && mBluetoothService.isConnected()) {
            // The fourth constructor argument is 1 for order zero or below, which includes the
            // -10086 used by setEnabledByName, and 3 for any positive order.
            if (order <= 0) {
                ReadEnabledCommand command = new ReadEnabledCommand(commandCode, offsetBit,
                        1, handler, order);
                mBluetoothService.sendCommand(command);
            } else {
                ReadEnabledCommand command = new ReadEnabledCommand(commandCode, offsetBit,
                        3, handler, order);
                mBluetoothService.sendCommand(command);
            }
        }
    }

    /**
     * 根据当前操作设置参数
     *
     * @param param 参数代码，格式为 "组-编号-位偏移"
     */
    protected void setEnabledByName(String param, final Handler handler, final boolean enable, final int order) {
        String[] pars = param.split("-");
        String targetCode = pars[0] + "-" + pars[1];
        // Parsed the same way as in getEnabledByName; the bit offset and code are final so the
        // reply handler below can use them.
        final int offsetBit = Integer.parseInt(pars[2]);
        String[] aimParData = ParamsDataUtil.getParDataByCode(targetCode,
                mAllParamsList);
        final String code = DataUtil.makeCommandCode(aimParData[10]);
        // Read the current bits first, then write back with the target bit changed
        getEnabledByName(param, new Handler() {

            @Override
            public void handleMessage(Message msg) {
                // A null payload means the read failed, so a failure toast is shown and nothing is
                // written.
                if (msg.obj == null) {
                    // 提示获取延时失败
                    String stringINFO = getResources().getString(
                            R.string.setupwizard_dialog_reddelay_failure);
                    displayToast(stringINFO);
                } else {
                    // Acts only on replies tagged -10086, the order passed with this handler at
                    // the end of the call.
                    if (msg.what == -10086) {
                        byte[] relen_delay_data = (byte[]) msg.obj;
                        // Expands the reply into bits, 8 per byte, so a 4-byte reply gives 32
                        // flags; offsetBit must be below that count or the assignment throws.
                        boolean[] values = new boolean[relen_delay_data.length * 8];
                        for (int i = 0; i < values.length; i++) {
                            values[i] = DataUtil.getBooleanFrom(
                                    relen_delay_data, i);
                        }
                        values[offsetBit] = enable;
                        byte[] bitBuff = DataUtil.getBytesFrom(values);
                        // The write request is the two address bytes followed by the first 4
                        // repacked bytes, so the reply must hold at least 4 bytes for the copy to
                        // succeed.
                        byte[] commandCode = new byte[6];
                        commandCode[0] = DataUtil.convertHEXString2bytes(code)[0];
                        commandCode[1] = DataUtil.convertHEXString2bytes(code)[1];
                        System.arraycopy(bitBuff, 0, commandCode, 2, 4);
                        // Connection is checked again because this reply arrives some time after
                        // the read was sent.
                        if (mBluetoothService != null
                                && mBluetoothService.isConnected()) {
                            WriteParameterValueCommand command = new WriteParameterValueCommand(
                                    commandCode, handler, order);
                            mBluetoothService.sendCommand(command);
                        }
                    }
                }
            }
        }, -10086);
    }

    /**
     * Maps the 19 columns 0 to 18 of a parameter row onto a Parameter; a non-numeric value in any
     * parsed column throws NumberFormatException. The range reads "min ~ max" from columns 5 and
     * 4, so min "0" and max "99" give "0 ~ 99".
     */
    protected Parameter setupParameter(String[] fixedParamsArray) {
        Parameter parameter = new Parameter();
        parameter.id = Integer.parseInt(fixedParamsArray[0]);
        parameter.name = fixedParamsArray[1];
        parameter.type = Integer.parseInt(fixedParamsArray[2]);
        parameter.defaultValue = fixedParamsArray[3];
        parameter.max = fixedParamsArray[4];
        parameter.min = fixedParamsArray[5];
        parameter.intDegit = Integer.parseInt(fixedParamsArray[6]);
        parameter.decDegit = Integer.parseInt(fixedParamsArray[7]);
        parameter.unit = fixedParamsArray[8];
        parameter.code = fixedParamsArray[9];
        parameter.address = fixedParamsArray[10];
        parameter.length = Integer.parseInt(fixedParamsArray[11]);
        parameter.commonlyUsed = Integer.parseInt(fixedParamsArray[12]);
        parameter.groupId = Integer.parseInt(fixedParamsArray[13]);
        parameter.order = Integer.parseInt(fixedParamsArray[14]);
        parameter.range = fixedParamsArray[5] + " ~ " + fixedParamsArray[4];
        parameter.note = fixedParamsArray[15];
        parameter.isLed = Integer.parseInt(fixedParamsArray[16]);
        parameter.bitVariable = Integer.parseInt(fixedParamsArray[17]);
        parameter.several = Integer.parseInt(fixedParamsArray[18]);
        return parameter;
    }
}
