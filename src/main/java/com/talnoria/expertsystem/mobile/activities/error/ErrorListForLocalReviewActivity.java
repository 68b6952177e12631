/*
 * Shows a fault list loaded from a JSON file saved by ErrorListActivity, with no Bluetooth
 * involved. onCreate takes the file name from the filename extra and starts GetFileThread, which
 * reads and parses the file off the main thread. Each finished row is handed to the UI thread,
 * where it is appended to mElevatorTroubles and the adapter is notified. The first letter of the
 * name, E or D, picks the expected fields and how state values are restored. Clicking a row opens
 * ErrorInfoActivity with that row.
 */
package com.talnoria.expertsystem.mobile.activities.error;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.talnoria.expertsystem.mobile.R;
import com.talnoria.expertsystem.mobile.base.BaseActivity;
import com.talnoria.expertsystem.mobile.common.FilePath;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ErrorListForLocalReviewActivity extends BaseActivity {
    // 故障信息列表
    private ArrayList<HashMap<String, Object>> mElevatorTroubles = new ArrayList<>();
    private ListView errorListView;
    private SimpleAdapter mElevatorTroublesAdapter;
    public static final String ERROR_PATH = FilePath.SDCARD + "/电梯专家/ErrorRecords/";
    /**
     * Bare name relative to ERROR_PATH, such as E_abc.txt; its first letter selects the parser.
     */
    private String mFileName;

    public static final String TROUBLE_TYPE = "trouble_type";
    //电梯故障
    public static final int ELEVATOR_TROUBLE = 0;
    //变频故障
    public static final int DRIVER_TROUBLE = 1;

    //故障信息列表记录信息
    public static final int MESSAGE_RECEIVE_ELEVATOR_TROUBLE_RECORD = 0;
    public static final int MESSAGE_RECEIVE_DRIVER_TROUBLE_RECORD = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mFileName = this.getIntent().getStringExtra("filename");

        // Reuses the live list layout and hides its save button, because this screen only shows
        // data that is already saved.
        setContentView(R.layout.activity_errorlist);
        ((Button) findViewById(R.id.trouble_save)).setVisibility(View.GONE);
        errorListView = (ListView) findViewById(R.id.trouble_list);

        // Binds the same three keys as the live list; no row here sets readed, so that column
        // stays empty.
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
                // The index is 1-based, and the whole row, including restored state values, goes
                // to the info screen.
                startActivity(new Intent(ErrorListForLocalReviewActivity.this, ErrorInfoActivity.class)
                        .putExtra("info",item).putExtra("index", position + 1));
            }
        });

        new GetFileThread().start();
    }
    @Override
    protected void close() {
        finish();
    }
    /**
     * Reads the file line by line and joins the lines with no separator, which fits the
     * single-line array the saver writes. IO and JSON failures are only logged, and any rows
     * already posted stay in the list.
     */
    private class GetFileThread extends Thread {

        @Override
        public void run() {
            File file = new File(ERROR_PATH);
            if (!file.isDirectory()) {

            }
            // With no records folder there is nothing to load, so the list stays empty.
            if (!file.exists()) {
                return;
            }
            try {
                FileReader fr = new FileReader(ERROR_PATH + mFileName);
                BufferedReader br = new BufferedReader(fr);
                StringBuilder json = new StringBuilder();
                String str = null;
                try {
                    while((str = br.readLine()) != null) {
                        json.append(str);
                    }
                } finally {
                    br.close();
                    fr.close();
                }
                try {
                    JSONArray jsonArr = new JSONArray(json.toString());
                    // Values come back as strings. direction, c0 and c1 are parsed to ints, and
                    // the state strings become byte arrays again through ISO-8859-1, reversing the
                    // saver's conversion.
                    if(mFileName.startsWith("E")){
                        for(int i=0;i<jsonArr.length();i++) {
                            JSONObject jsonItem = (JSONObject) jsonArr.get(i);

                            final HashMap<String,Object> item = new HashMap<String,Object>();

                            item.put("errorTime",jsonItem.get("errorTime"));
                            item.put("errorCode",jsonItem.get("errorCode"));
                            item.put("floor",jsonItem.get("floor"));
                            item.put("direction",Integer.parseInt(jsonItem.get("direction").toString()));
                            item.put("speed",jsonItem.get("speed"));
                            item.put("errorType", ELEVATOR_TROUBLE);
                            item.put("stateOne", jsonItem.get("stateOne").toString().getBytes("ISO-8859-1"));
                            item.put("stateTwo", jsonItem.get("stateTwo").toString().getBytes("ISO-8859-1"));
                            item.put("stateThree",jsonItem.get("stateThree").toString().getBytes("ISO-8859-1"));
                            // If c0 or c1 is missing or not a number, both become 0. Example: in a
                            // file without a c0 key, get throws, so c0 and c1 are both set to 0.
                            try {
                                item.put("c0",Integer.parseInt(jsonItem.get("c0").toString()));
                                item.put("c1",Integer.parseInt(jsonItem.get("c1").toString()));
                            } catch (Exception e) {
                                item.put("c0",0);
                                item.put("c1",0);
                            }
                            if ("255".equals(item.get("errorCode").toString())) {
                                return;
                            }
                            // The row is final so the Runnable can capture it. Posting one
                            // Runnable per row keeps list changes on the UI thread and keeps file
                            // order.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mElevatorTroubles.add(item);
                                    //通知ListView每个Item项需要更新
                                    mElevatorTroublesAdapter.notifyDataSetChanged();
                                }
                            });
                        }
                    }
                    // Driver state values are read with Byte.parseByte, so each saved value must
                    // be a decimal number from -128 to 127. The stored errorCode is the looked-up
                    // text the live screen showed.
                    if (mFileName.startsWith("D")) {
                        for(int i = 0; i < jsonArr.length(); i++) {
                            JSONObject jsonItem = (JSONObject) jsonArr.get(i);

                            final HashMap<String, Object> item = new HashMap<>();

                            item.put("errorTime",jsonItem.get("errorTime"));
                            item.put("errorCode",jsonItem.get("errorCode"));
                            item.put("feedbackSpeed",jsonItem.get("feedbackSpeed"));
                            item.put("givenSpeed", jsonItem.get("givenSpeed"));
                            item.put("busVoltage", jsonItem.get("busVoltage"));
                            item.put("electricCurrent", jsonItem.get("electricCurrent"));
                            item.put("errorType", DRIVER_TROUBLE);
                            item.put("stateOne", Byte.parseByte(jsonItem.get("stateOne").toString()));
                            item.put("stateTwo", Byte.parseByte(jsonItem.get("stateTwo").toString()));
                            item.put("stateThree", Byte.parseByte(jsonItem.get("stateThree").toString()));
                            item.put("stateFour", Byte.parseByte(jsonItem.get("stateFour").toString()));

                            if ("255".equals(item.get("errorCode").toString())) {
                                return;
                            }
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mElevatorTroubles.add(item);
                                    //通知ListView每个Item项需要更新
                                    mElevatorTroublesAdapter.notifyDataSetChanged();
                                }
                            });
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } catch (IOException e1) {
                e1.printStackTrace();
            }
        }
    }
}
