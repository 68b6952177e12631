package com.talnoria.expertsystem.mobile.base;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talnoria.expertsystem.mobile.ExpertSystemMobileActivityGroup;
import com.talnoria.expertsystem.mobile.R;
import com.talnoria.expertsystem.mobile.WelcomeActivity;
import com.talnoria.expertsystem.mobile.common.Definition;
import com.talnoria.expertsystem.mobile.common.Logger;
import com.talnoria.expertsystem.mobile.common.ParamsDataUtil;
import com.talnoria.expertsystem.mobile.common.util.DataUtil;
import com.talnoria.expertsystem.mobile.common.util.PrefUtil;
import com.talnoria.expertsystem.mobile.communication.bluetooth.BluetoothService;
import com.talnoria.expertsystem.mobile.communication.bluetooth.commandset.ReadParameterCommand;
import com.talnoria.expertsystem.mobile.communication.bluetooth.commandset.WriteParameterCommand;
import com.talnoria.expertsystem.mobile.data.ElevatorStatusData;
import com.talnoria.expertsystem.mobile.data.Parameter;
import com.talnoria.expertsystem.mobile.dialog.ESDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the app's screens. It keeps the state shared by all of them (the latest live status,
 * the parameter table of the current pattern and the path of screens opened inside
 * ExpertSystemMobileActivityGroup), and gives them toasts, the exit dialog, back navigation and
 * the usual read/write commands to the board service.
 */
public class BaseActivity extends Activity {
    private static final String TAG = "BaseActivity";

    /**
     * Action the activity group broadcasts just before it shows another screen.
     */
    private static final String ACTION_NEW_ACTIVITY_LAUNCHED = "new_activity_launched";

    /**
     * Latest live status of the lift. The activity group replaces it on every broadcast reply;
     * until then it is an empty status, so readers never see null.
     */
    public static ElevatorStatusData mElevatorStatusData = new ElevatorStatusData();

    /**
     * Rows of the parameter table (data_pattern/PATTERN/PATTERN_PARAM_LANG.txt) of the current
     * pattern, as read by ParamsDataUtil. Reloaded when a screen is created after the pattern or
     * the language has changed.
     */
    public static List<String> mAllParamsList = new ArrayList<String>();
    private static String sParamsListKey = null;

    /**
     * Screens to go back to inside the activity group, the last one first. A screen adds itself
     * with setIntentForReturn before it opens the next one.
     */
    public static List<Intent> activityList = new ArrayList<Intent>();

    /**
     * Whether the exit dialog asked to switch Bluetooth off; BluetoothService reads it when it is
     * destroyed.
     */
    public static boolean isCloseBT = false;

    /**
     * 1 while the exit dialog is shown or after the user confirmed it, so the disconnect that
     * follows is not reported as a lost connection.
     */
    public static int manualExitFlag = 0;

    protected BluetoothService mBluetoothService;

    private Toast mToast;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (mBluetoothService == null) {
            mBluetoothService = ExpertSystemMobileActivityGroup.getBluetoothService();
        }
        loadAllParamsList();
    }

    private void loadAllParamsList() {
        String pattern = PrefUtil.getInstance(this).get("pattern");
        String key = pattern + "_" + Definition.LANGUAGE_TAG;
        if (!key.equals(sParamsListKey)) {
            mAllParamsList = new ParamsDataUtil(this).getAllParamsFromAssets();
            sParamsListKey = key;
            Logger.d(TAG, "parameter table " + key + ": " + mAllParamsList.size() + " rows");
        }
    }

    /**
     * Empties the path of screens to go back to, e.g. when a bottom menu item is chosen.
     */
    public static void clearPath() {
        activityList.clear();
    }

    /**
     * Remembers intent as the screen that the back key returns to from the next screen.
     */
    protected void setIntentForReturn(Intent intent) {
        activityList.add(intent);
    }

    /**
     * Inside the activity group back reopens the screen saved last by setIntentForReturn; with
     * nothing saved it asks whether to exit. Outside the group it just finishes.
     */
    @Override
    public void onBackPressed() {
        if (getParent() instanceof ExpertSystemMobileActivityGroup) {
            if (activityList.isEmpty()) {
                showConfirmDialog();
            } else {
                Intent intent = activityList.remove(activityList.size() - 1);
                // A "back" launch skips the exit check of the screen being left.
                intent.putExtra("back", true);
                ((ExpertSystemMobileActivityGroup) getParent())
                        .launchNewActivityWithoutPermission(intent);
            }
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Called by the activity group before it replaces this screen. action performs the switch;
     * screens that must stop something first override this and run action when ready (or never,
     * to stay).
     */
    public void onExit(Runnable action) {
        action.run();
    }

    /**
     * Closes the screen once the exit dialog is confirmed. Inside the activity group finishing a
     * child finishes the group.
     */
    protected void close() {
        finish();
    }

    /**
     * Warning mode of the fault menu (0 none, 1 warning, 2 fault). Only the fault screen shows
     * it, by overriding this.
     */
    public void setWarningMode(int mode) {
    }

    /**
     * Asks whether to leave the app, offering to switch Bluetooth off as well.
     */
    protected void showConfirmDialog() {
        final SharedPreferences sp = getSharedPreferences("close_bt", MODE_PRIVATE);
        ESDialog dialog = new ESDialog(this);
        dialog.setTitle(R.string.es_dlg_exit);
        LinearLayout layout = new LinearLayout(this);
        TextView textView = new TextView(this);
        textView.setTextSize(18);
        textView.setTextColor(Color.BLACK);
        textView.setText(R.string.es_dlg_close_bt);
        CheckBox checkBox = new CheckBox(this);
        layout.addView(textView);
        layout.addView(checkBox);
        isCloseBT = sp.getBoolean("close_bt", false);
        checkBox.setChecked(isCloseBT);
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                sp.edit().putBoolean("close_bt", isChecked).commit();
                isCloseBT = isChecked;
            }
        });
        layout.setGravity(Gravity.CENTER);
        dialog.setView(layout);
        dialog.setPositiveButton(R.string.es_dlg_confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ExpertSystemMobileActivityGroup.PERMISSION = -1;
                clearPath();
                // Leaving the group also closes the welcome screen below it when it resumes.
                if (getParent() != null) {
                    WelcomeActivity.exitFlag = 1;
                }
                close();
            }
        });
        dialog.setNegativeButton(R.string.es_dlg_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                manualExitFlag = 0;
            }
        });
        dialog.show();
        manualExitFlag = 1;
    }

    /**
     * Shows a short centred toast; one Toast is reused so quick messages replace each other.
     */
    protected void displayToast(String toastString) {
        if (mToast == null) {
            mToast = Toast.makeText(getApplicationContext(), toastString, Toast.LENGTH_SHORT);
        } else {
            mToast.setText(toastString);
        }
        mToast.setGravity(Gravity.CENTER, 0, 0);
        mToast.show();
    }

    /**
     * Registers receiver for the broadcast the activity group sends before it opens another
     * screen. The caller unregisters it.
     */
    protected void registerBroadCastReceiver(BroadcastReceiver receiver) {
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_NEW_ACTIVITY_LAUNCHED);
        registerReceiver(receiver, filter);
    }

    /**
     * Unregisters a receiver on leaving the screen; one that has already unregistered itself (the
     * group switched screens, or a cancelled exit dialog brought back a second back press) is left.
     */
    protected void unregisterBroadCastReceiver(BroadcastReceiver receiver) {
        try {
            unregisterReceiver(receiver);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    /**
     * Whether the board service is bound and connected. The service is taken from the activity
     * group when this screen has none yet.
     */
    protected boolean isBluetoothService() {
        if (mBluetoothService == null) {
            mBluetoothService = ExpertSystemMobileActivityGroup.getBluetoothService();
        }
        return mBluetoothService != null && mBluetoothService.isConnected();
    }

    /**
     * Drops every command still waiting in the service's queue.
     */
    protected void stopAllCommand() {
        if (mBluetoothService == null) {
            mBluetoothService = ExpertSystemMobileActivityGroup.getBluetoothService();
        }
        if (mBluetoothService != null) {
            mBluetoothService.clearAllCommand();
        }
    }

    /**
     * Turns a four-digit hex address into command byte order by swapping its halves: "A084"
     * becomes "84A0". Any other length is logged and returned unchanged.
     */
    protected String makeCommandCode(String code) {
        if (code.length() == 4) {
            code = code.substring(2) + code.substring(0, 2);
        } else {
            Logger.d(TAG, "Command Code Bit is wrong.");
        }
        return code;
    }

    /**
     * Reads a register: data is the two address bytes and the length. The reply reaches handler
     * with what = order and obj a Long, byte[] or Integer according to type
     * (ReadParameterCommand.TYPE_*), or null when none came.
     */
    protected void sendReadParameterCommand(byte[] data, Handler handler, int type, int order) {
        if (isBluetoothService()) {
            mBluetoothService.sendCommand(new ReadParameterCommand(data, handler, type, order));
        }
    }

    /**
     * Writes a register: data is the two address bytes followed by the value. The reply reaches
     * handler with what = id and obj 1 (done), 0 (refused) or null (no reply).
     */
    protected void sendWriteParameterCommand(byte[] data, Handler handler, int id) {
        if (isBluetoothService()) {
            mBluetoothService.sendCommand(new WriteParameterCommand(data, handler, id));
        }
    }

    /**
     * Reads the current value of para; the reply's what is the parameter id.
     */
    protected void initialParameterCurrentValue(Parameter para, Handler handler, int type) {
        initialParameterCurrentValue(para, handler, type, para.id);
    }

    /**
     * Reads the current value of para; the reply's what is order.
     */
    protected void initialParameterCurrentValue(Parameter para, Handler handler, int type, int order) {
        if (para != null) {
            byte[] address = DataUtil.convertHEXString2bytes(makeCommandCode(para.address));
            sendReadParameterCommand(new byte[] { address[0], address[1], (byte) para.length },
                    handler, type, order);
        }
    }

    /**
     * Writes putValue.currentValue to the board when upload is true; the reply's what is the
     * parameter id. The parameter is then marked unchanged again (unsureValue -101).
     */
    protected void uploadParameter(boolean upload, Parameter putValue, Handler handler) {
        if (!upload || !isBluetoothService()) {
            return;
        }
        byte[] data = new byte[putValue.length + 2];
        System.arraycopy(DataUtil.convertHEXString2bytes(makeCommandCode(putValue.address)), 0,
                data, 0, 2);
        System.arraycopy(DataUtil.longToByte(putValue.currentValue), 0, data, 2, putValue.length);
        sendWriteParameterCommand(data, handler, putValue.id);
        putValue.unsureValue = Parameter.INITIAL_UNSUREVALUE;
    }

    /**
     * value shown with decimals digits after the point, e.g. 1234 with 2 gives "12.34".
     */
    protected String accuracyData(long value, int decimals) {
        return DataUtil.accuracyData(value, decimals);
    }
}
