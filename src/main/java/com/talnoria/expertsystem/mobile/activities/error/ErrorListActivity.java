/*
 * Reads the lift's fault history over the shared Bluetooth connection, shows it as a list and can
 * save it as a JSON text file. refreshHistoryRecord sends one command per chunk of data from a
 * TroubleshootingCommandFactory. Each reply reaches mHandler as a record object, and the handler
 * turns it into a HashMap row in mElevatorTroubles, the list behind the SimpleAdapter. The
 * TROUBLE_TYPE intent extra decides whether elevator or driver faults are read, which prefix the
 * saved file gets and how state fields are written. Saving runs on SaveFileThread, which writes a
 * copy of the rows to the path held in mFileName; ErrorListForLocalReviewActivity reads these
 * files back.
 */
package com.talnoria.expertsystem.mobile.activities.error;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.talnoria.expertsystem.mobile.ExpertSystemMobileActivityGroup;
import com.talnoria.expertsystem.mobile.R;
import com.talnoria.expertsystem.mobile.activities.parameter.ibl6.erroranalysis.ErrorDetailActivity;
import com.talnoria.expertsystem.mobile.base.BaseActivity;
import com.talnoria.expertsystem.mobile.common.FilePath;
import com.talnoria.expertsystem.mobile.common.util.DataUtil;
import com.talnoria.expertsystem.mobile.common.util.DriverErrorCodeUtil;
import com.talnoria.expertsystem.mobile.common.util.PermissionUtil;
import com.talnoria.expertsystem.mobile.communication.bluetooth.BluetoothService;
import com.talnoria.expertsystem.mobile.dialog.ESDialog;
import com.talnoria.expertsystem.mobile.error.DriverTroubleRecord;
import com.talnoria.expertsystem.mobile.error.ElevatorTroubleRecord;
import com.talnoria.expertsystem.mobile.error.TroubleRecordMaker;
import com.talnoria.expertsystem.mobile.error.TroubleshootingCommand;
import com.talnoria.expertsystem.mobile.error.TroubleshootingCommandFactory;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ErrorListActivity extends BaseActivity {
    // 故障信息列表
    private ArrayList<HashMap<String, Object>> mElevatorTroubles = new ArrayList<>();
    // 手机电梯专家与蓝牙扩展板连接的全局通信(对象)
    private BluetoothService mBluetoothService = ExpertSystemMobileActivityGroup.getBluetoothService();

    private ListView errorListView;
    //用于执行将Map集合中的数据对应到ListView中每一个Item项的各个组件上
    private SimpleAdapter mElevatorTroublesAdapter;
    //上下文
    private Context mContext;

    //是否超时
    private boolean mTimeOut;

    //当前读取成功的故障历史
    private int mCallbackCount = 0;

    //客户端回调最大值
    private static final int MAX_TROUBLE_COUNT = 30;
    //故障信息列表记录信息
    public static final int MESSAGE_RECEIVE_ELEVATOR_TROUBLE_RECORD = 0;
    /**
     * Used as Message.what by TroubleRecordMaker so mHandler knows which record class msg.obj
     * holds; the values equal ELEVATOR_TROUBLE and DRIVER_TROUBLE.
     */
    public static final int MESSAGE_RECEIVE_DRIVER_TROUBLE_RECORD = 1;

    /**
     * Intent extra key; wherever it is read, a missing extra defaults to ELEVATOR_TROUBLE.
     */
    public static final String TROUBLE_TYPE = "trouble_type";
    //电梯故障
    public static final int ELEVATOR_TROUBLE = 0;
    //变频故障
    public static final int DRIVER_TROUBLE = 1;

    /**
     * File names are appended straight to this directory, here and in the local review screen, so
     * the path ends with a separator.
     */
    public static final String ERROR_PATH = FilePath.SDCARD + "/电梯专家/ErrorRecords/";
    private Button btnSaveErrorRecords;

    /**
     * Waiting dialog for a running read; a new one is made on every connected refresh, and it
     * stays null if no read has started.
     */
    private ESDialog dialogImageWaiting;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_errorlist);
        mContext = this;
        errorListView = findViewById(R.id.trouble_list);

        // Only three keys are bound to views; the other fields travel to the detail screens inside
        // the clicked row. New rows have no readed value, and SimpleAdapter shows a missing value
        // as empty text.
        mElevatorTroublesAdapter = new SimpleAdapter(this, mElevatorTroubles, R.layout.errorlist_items, new String[] {
                "errorTime", "readed", "errorCode" },

                new int[] {R.id.listview_item_desciption_text, R.id.tv_readed, R.id.listview_item_currentvalue_text});
        errorListView.setAdapter(mElevatorTroublesAdapter);
        errorListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // 获取被点击项
                HashMap<String, Object> item = (HashMap<String, Object>) parent
                        .getAdapter().getItem(position);

                // When opened from the ibl6 screens, the detail opens inside the parent activity
                // group and the readed marker is left unchanged. The index is 1-based: the first
                // row is sent as 1.
                if ("ibl6".equals(getIntent().getStringExtra("from"))) {
                    ((ExpertSystemMobileActivityGroup)getParent()).launchNewActivityWithoutPermission(new Intent(ErrorListActivity.this,ErrorDetailActivity.class)
                            .putExtra("info",item).putExtra("index", position + 1));
                    setIntentForReturn(getIntent());
                } else {
                    startActivity(new Intent(ErrorListActivity.this, ErrorInfoActivity.class)
                            .putExtra("info",item).putExtra("index", position + 1));
                    // Clearing every row first means only the row opened last carries the readed
                    // marker.
                    clearReaded();
                    item.put("readed", getString(R.string.err_readed));
                    mElevatorTroublesAdapter.notifyDataSetChanged();
                }
            }
        });

        btnSaveErrorRecords = findViewById(R.id.trouble_save);
        // Callers from ibl6 get the list without a save button.
        if ("ibl6".equals(getIntent().getStringExtra("from"))) {
            btnSaveErrorRecords.setVisibility(View.GONE);
        }
        btnSaveErrorRecords.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When PermissionUtil.request returns false, the click ends here and nothing is
                // saved; the user has to press save again.
                if(!PermissionUtil.request(getParent(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    return;
                }
                final ESDialog esdialog = new ESDialog(ErrorListActivity.this);
                esdialog.setTitle(getString(R.string.ts_err_save));
                final EditText input = new EditText(ErrorListActivity.this);
                // The suggested name is the current time in yyyyMMddHHmmss form, so saves made in
                // different seconds get different names.
                input.setText(DataUtil.formatTime(System.currentTimeMillis(), "yyyyMMddHHmmss"));
                esdialog.setView(input);
                esdialog.setPositiveButton(getString(R.string.es_dlg_confirm), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String s = input.getText().toString().trim();
                        // A blank or whitespace-only name shows a toast and writes nothing.
                        if (TextUtils.isEmpty(s)) {
                            esdialog.enableDialogClose(dialog, false);
                            displayToast(getString(R.string.pls_input_file_name));
                        } else {
                            int triblType = getIntent().getIntExtra(TROUBLE_TYPE, ELEVATOR_TROUBLE);
                            // The prefix stores the trouble type in the file name, and the review
                            // screen chooses its parser from the first letter. Example: input abc
                            // on an elevator list gives ERROR_PATH + E_abc.txt.
                            s = triblType == DRIVER_TROUBLE ? "D_" + s : "E_" + s ;
                            // Set on the main thread before any SaveFileThread starts, and read by
                            // that thread when it runs.
                            mFileName = ERROR_PATH + s + ".txt";
                            File file = new File(mFileName);
                            // An existing file is replaced only after the user confirms in a
                            // second dialog; cancelling that dialog writes nothing.
                            if (file.exists()) {
                                final ESDialog overwriteDialog = new ESDialog(ErrorListActivity.this);
                                overwriteDialog.setTitle(getString(R.string.es_dlg_prompt));
                                overwriteDialog.setMessage(getString(R.string.file_exist_overwirte));
                                overwriteDialog.setPositiveButton(getString(R.string.es_dlg_confirm), new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        new SaveFileThread().start();
                                        esdialog.enableDialogClose(dialog, true);
                                    }
                                });
                                overwriteDialog.setNegativeButton(getString(R.string.es_dlg_cancel), new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        dialog.dismiss();
                                    }
                                });
                                overwriteDialog.show();
                            } else {
                                new SaveFileThread().start();
                                esdialog.enableDialogClose(dialog, true);
                            }
                        }
                    }
                });
                esdialog.setNegativeButton(getString(R.string.es_dlg_cancel), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        esdialog.enableDialogClose(dialog, true);
                    }
                });
                esdialog.show();
            }
        });

        // 读取故障列表
        refreshHistoryRecord(getIntent().getIntExtra(TROUBLE_TYPE, ELEVATOR_TROUBLE));
    }

    @Override
    protected void onPause() {
        super.onPause();
        stopAllCommand();
        // The dialog is null when no read was ever started, for example when the service was not
        // connected.
        if(dialogImageWaiting!=null){
            dialogImageWaiting.dismiss();
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Coming back to the screen reads the history again from scratch; because the rows are
        // rebuilt, every readed marker is lost.
        refreshHistoryRecord(getIntent().getIntExtra(TROUBLE_TYPE, ELEVATOR_TROUBLE));
    }

    /**
     * Starts a new read of the fault history for the given type. With no connected Bluetooth
     * service nothing happens and the list keeps its rows. The counter, pending handler messages,
     * the rows and the time-out flag are all reset before any command is sent, so only replies to
     * this read are counted.
     */
    private void refreshHistoryRecord(int triblType) {
        if (mBluetoothService != null && mBluetoothService.isConnected()) {
            dialogImageWaiting = new ESDialog(this);
            dialogImageWaiting.setCancelable(true);
            dialogImageWaiting.setTitle(R.string.trouble_shooting_reading_dlg_title);
            dialogImageWaiting.setMessage(R.string.trouble_shooting_reading_dlg_msg);
            dialogImageWaiting.setImage(R.drawable.es_dialog_loading);
            dialogImageWaiting.setIsAnimation(true);
            dialogImageWaiting.show();

            // 重置超过读取次数
            mCallbackCount = 0;
            // 重置handler
            mHandler.removeCallbacksAndMessages(null);
            // 重置故障列表
            mElevatorTroubles.clear();
            // 重置未超时
            mTimeOut = false;
            // The two branches differ only in the number given to the factory and the message
            // code. Each byte array becomes its own command, and all commands share one
            // TroubleRecordMaker that delivers parsed records to mHandler.
            if (triblType == DRIVER_TROUBLE) {
                TroubleshootingCommandFactory factory = new TroubleshootingCommandFactory(36864);
                ArrayList<byte[]> commandData = factory.getCommandData();
                TroubleRecordMaker maker = new TroubleRecordMaker(mHandler, MESSAGE_RECEIVE_DRIVER_TROUBLE_RECORD, this);
                for (byte[] bytes : commandData) {
                    TroubleshootingCommand cmd = new TroubleshootingCommand(bytes, maker);
                    mBluetoothService.sendCommand(cmd);
                }
            } else {
                TroubleshootingCommandFactory factory = new TroubleshootingCommandFactory(61440);
                ArrayList<byte[]> commandData = factory.getCommandData();
                TroubleRecordMaker maker = new TroubleRecordMaker(mHandler, MESSAGE_RECEIVE_ELEVATOR_TROUBLE_RECORD, this);
                for (byte[] bytes : commandData) {
                    TroubleshootingCommand cmd = new TroubleshootingCommand(bytes, maker);
                    mBluetoothService.sendCommand(cmd);
                }
            }
        }
    }

    /**
     * Empties the readed marker on every row; the caller then marks one row and notifies the
     * adapter.
     */
    private void clearReaded() {
        for (HashMap<String, Object> item : mElevatorTroubles) {
            item.put("readed", "");
        }
    }

    /**
     * 故障信息Handler
     */
    private final Handler mHandler = new Handler() {
        // Counts every reply, including replies that are dropped further down. A reply without a
        // record shows a time-out toast and adds nothing.
        @Override public void handleMessage(Message msg) {
            mCallbackCount++;
            // Example: after 29 replies, the 30th closes the waiting dialog, enables the save
            // button, resets the count to 0 and still falls through, so its record becomes a row.
            if (mCallbackCount >= MAX_TROUBLE_COUNT || msg.obj == null || mTimeOut) {
                if(dialogImageWaiting!=null){
                    dialogImageWaiting.dismiss();
                    btnSaveErrorRecords.setEnabled(true);
                }
                if (msg.obj == null || mTimeOut) {
                    displayToast(getString(R.string.common_time_out));
                    return;
                }

                // After the reset, another 30 replies are needed to reach the limit again.
                mCallbackCount = 0;
            }
            // 获取故障历史数据
            int index = msg.what;
            switch (index) {
                case MESSAGE_RECEIVE_ELEVATOR_TROUBLE_RECORD:
                    // 更新故障信息列表
                    if (msg.obj != null) {
                        ElevatorTroubleRecord record = (ElevatorTroubleRecord) msg.obj;
                        HashMap<String, Object> item = new HashMap<>();
                        item.put("errorTime", record.getTroubleTime());
                        item.put("errorCode", record.getTroubleCode());
                        item.put("floor", record.getFloor());
                        item.put("direction", record.getDirection());
                        item.put("speed", record.getSpeed());
                        item.put("errorType", ELEVATOR_TROUBLE);
                        item.put("stateOne", record.getTroubleStateOne());
                        item.put("stateTwo", record.getTroubleStateTwo());
                        item.put("stateThree", record.getTroubleStateThree());
                        item.put("c0", record.getC0());
                        item.put("c1", record.getC1());
                        // Rows whose code reads 255 are neither shown nor saved, but they have
                        // already been counted above.
                        if ("255".equals(item.get("errorCode").toString())) {
                            return;
                        }
                        mElevatorTroubles.add(item);
                        //通知ListView每个Item项需要更新
                        mElevatorTroublesAdapter.notifyDataSetChanged();
                    } else {
                        mTimeOut = true;
                    }
                    break;
                case MESSAGE_RECEIVE_DRIVER_TROUBLE_RECORD:
                    if (msg.obj != null) {
                        DriverTroubleRecord record = (DriverTroubleRecord) msg.obj;
                        HashMap<String, Object> item = new HashMap<>();
                        item.put("errorTime", record.getTroubleTime());
                        // The shown driver code is looked up through DriverErrorCodeUtil and the
                        // driver error string array, so the 255 check below tests that result, not
                        // the raw code.
                        item.put("errorCode", DriverErrorCodeUtil.getCode(record.getTroubleCode(), mContext.getResources().getStringArray(R.array.debugtool_driver_error_list)));
                        item.put("feedbackSpeed", record.getFeedbackSpeed());
                        item.put("givenSpeed", record.getGivenSpeed());
                        item.put("busVoltage", record.getBusVoltage());
                        item.put("electricCurrent", record.getElectricCurrent());
                        item.put("errorType", DRIVER_TROUBLE);
                        item.put("stateOne", record.getTroubleStateOne());
                        item.put("stateTwo", record.getTroubleStateTwo());
                        item.put("stateThree", record.getTroubleStateThree());
                        item.put("stateFour", record.getTroubleStateFour());
                        if ("255".equals(item.get("errorCode").toString())) {
                            return;
                        }
                        mElevatorTroubles.add(item);
                        //通知ListView每个Item项需要更新
                        mElevatorTroublesAdapter.notifyDataSetChanged();
                    } else {
                        mTimeOut = true;
                    }
                    break;
                default:
                    break;
            }
        };
    };
    /**
     * Full path of the file to write, set by the save dialog just before a SaveFileThread starts.
     */
    private String mFileName;
    /**
     * Writes every row as one JSON array on a single line, one object per row with all values as
     * strings, then shows a toast on the main thread. Any failure is only logged.
     */
    private class SaveFileThread extends Thread {
        // Copied on the main thread when the thread object is created.
        private final ArrayList<HashMap<String, Object>> mRows = new ArrayList<>(mElevatorTroubles);

        @Override
        public void run() {

            File file = new File(ERROR_PATH);
            if (!file.isDirectory()) {

            }
            if (!file.exists()) {
                file.mkdirs();
            }

            File f = new File(mFileName);
            try {
                // createNewFile leaves an existing file untouched; FileWriter then truncates it,
                // which is how a confirmed overwrite replaces the old content.
                f.createNewFile();
                FileWriter fw = new FileWriter(f);
                try {
                StringBuilder json = new StringBuilder();
                JSONArray jsonArr = new JSONArray();
                for(int i=0;i<mRows.size();i++){
                    JSONObject jsonItem = new JSONObject();
                    HashMap<String,Object> item = mRows.get(i);
                    Set<String> keySets = item.keySet();
                    for(String key:keySets){
                        try {
                            // For elevator rows the state values are byte arrays, turned into text
                            // with ISO-8859-1. That charset maps each byte to one char, so
                            // getBytes with the same charset restores them; for example, byte 0xC8
                            // becomes char U+00C8 and back. Driver state values are written with
                            // toString.
                            if (key.startsWith("state")) {
                                int triblType = getIntent().getIntExtra(TROUBLE_TYPE, ELEVATOR_TROUBLE);
                                if (triblType == DRIVER_TROUBLE) {
                                    String content = item.get(key).toString();
                                    jsonItem.put(key, content);
                                } else {
                                    byte[] states = (byte[])item.get(key);
                                    jsonItem.put(key, new String(states, "ISO-8859-1"));
                                }
                            } else {
                                // Every other value, numbers included, is stored as its string
                                // form, so the reader has to parse numbers back.
                                jsonItem.put(key, item.get(key).toString());
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    jsonArr.put(jsonItem);
                }
                json.append(jsonArr.toString());
                // The whole array goes out in a single write; the finally block closes the writer
                // even when writing throws.
                fw.write(json.toString());
                } finally {
                    fw.close();
                }
                // Reached only when writing did not throw; the toast is posted to the UI thread
                // because this runs on the worker thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        displayToast(getString(R.string.ts_local_file_save));
                    }
                });
            } catch (IOException e) {
                e.printStackTrace();
                // deleteOnExit only marks the file for removal when the process exits; nothing is
                // deleted now.
                f.deleteOnExit();
            }
        }
    }

    @Override
    protected void close() {
        finish();
    }
}
