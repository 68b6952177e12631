/*
 * Shows the fault records saved in one local text file as a list, and opens a detail screen for
 * the record that is tapped. onCreate reads the file name from the launching intent and binds the
 * list to a SimpleAdapter over mElevatorTroubles. It then starts GetFileThread, which reads the
 * file line by line off the main thread. Each line is treated as hex text, turned into bytes, and
 * parsed as an elevator or driver record depending on whether the file name starts with "E" or
 * "D". Each kept row is posted to the UI thread, which is the only place that appends to the
 * shared list and refreshes the adapter.
 */
package com.talnoria.expertsystem.mobile.activities.error;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.talnoria.expertsystem.mobile.R;
import com.talnoria.expertsystem.mobile.base.BaseActivity;
import com.talnoria.expertsystem.mobile.common.FilePath;
import com.talnoria.expertsystem.mobile.common.util.DataUtil;
import com.talnoria.expertsystem.mobile.common.util.DriverErrorCodeUtil;
import com.talnoria.expertsystem.mobile.common.util.FileUtils;
import com.talnoria.expertsystem.mobile.error.DriverTroubleRecord;
import com.talnoria.expertsystem.mobile.error.ElevatorTroubleRecord;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * 错误列表展示类
 */
public class ErrorListForLocalReviewV2Activity extends BaseActivity {

    private final String TAG = "ErrorListForLocalReviewV2Activity";

    /**
     * 电梯错误
     */
    public static final int ELEVATOR_TROUBLE = 0;
    /**
     * 变频器错误
     */
    public static final int DRIVER_TROUBLE = 1;
    /**
     * 电梯错误记录消息值
     */
    public static final int MESSAGE_RECEIVE_ELEVATOR_TROUBLE_RECORD = 0;
    /**
     * 变频器错误记录消息值
     */
    public static final int MESSAGE_RECEIVE_DRIVER_TROUBLE_RECORD = 1;
    /**
     * 故障类型的字段名
     */
    public static final String TROUBLE_TYPE = "trouble_type";

    /**
     * 错误记录文件保存路径
     */
    public static final String ERROR_PATH = FilePath.SDCARD + "/电梯专家/ErrorRecordsV2/";

    /**
     * 电梯错误页面显示的错误列表
     */
    private ArrayList<HashMap<String, Object>> mElevatorTroubles = new ArrayList<HashMap<String,Object>>();
    /**电梯错误页面显示的错误列表的适配器*/
    private SimpleAdapter mElevatorTroublesAdapter;

    /**
     * 错误类别页面的错误列表
     */
    private ListView errorListView;
    /**
     * Name of the record file inside ERROR_PATH, from the "filename" extra; its first letter picks
     * the parser used for every line.
     */
    private String mFileName;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be set before GetFileThread starts, because the thread appends it to ERROR_PATH and
        // tests its first letter.
        mFileName = getIntent().getStringExtra("filename");
        setContentView(R.layout.activity_errorlist);
        Button saveButton = (Button)findViewById(R.id.trouble_save);
        // The shared layout has a save button; it is hidden because this screen only reads a file
        // that already exists.
        saveButton.setVisibility(View.GONE);
        errorListView = (ListView)findViewById(R.id.trouble_list);
        // The three map keys fill the three view ids in order. The adapter keeps mElevatorTroubles
        // itself, so rows added later show up after notifyDataSetChanged.
        mElevatorTroublesAdapter = new SimpleAdapter(this, mElevatorTroubles, R.layout.errorlist_items, new String[]{
                "errorTime",
                "readed","errorCode"
        }, new int[]{
                R.id.listview_item_desciption_text,
                R.id.tv_readed,
                R.id.listview_item_currentvalue_text,
        });
        errorListView.setAdapter(mElevatorTroublesAdapter);
        errorListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // The item is the same map the reader thread built, so the detail screen gets
                // every field put into it, including errorType.
                HashMap<String, Object> t = (HashMap<String, Object>)parent.getAdapter().getItem(position);
                Intent it = new Intent(ErrorListForLocalReviewV2Activity.this, ErrorInfoActivity.class);
                it.putExtra("info", t);
                // Sends a 1-based number, e.g. the first row sends 1.
                it.putExtra("index", position + 1);
                startActivity(it);
            }
        });
        // Started last so the list and adapter already exist when the first row is posted.
        new GetFileThread().start();
    }

    /**
     * Reads the chosen file in the background; each line yields at most one row.
     */
    private class GetFileThread extends Thread {
        @Override
        public void run() {
            File file = new File(ERROR_PATH);
            // Only the directory is checked. If it is absent the list stays empty; if only the
            // file is absent, FileReader throws and the IOException handler below catches it.
            if (file.exists()) {
                FileReader fr1 = null;
                try {
                    fr1 = new FileReader(ERROR_PATH + mFileName);
                    BufferedReader reader = new BufferedReader(fr1);
                    String record;
                    StringBuilder sb = new StringBuilder();
                    while ((record = reader.readLine()) != null) {
                        sb.append(record);
                        // Each line holds one record written as a hex string.
                        final byte[] records = DataUtil.convertHEXString2bytes(record);
                        // A name starting with neither "E" nor "D" parses nothing and adds no
                        // rows.
                        if(mFileName.startsWith("E")) {
                            Log.w(TAG, "本地电梯故障");
                            final HashMap<String, Object> map = new HashMap<String, Object>();
                            final ElevatorTroubleRecord troubleRecord = new ElevatorTroubleRecord(records, ErrorListForLocalReviewV2Activity.this);
                            map.put("errorTime", troubleRecord.getTroubleTime());
                            map.put("errorCode", troubleRecord.getTroubleCode());
                            map.put("floor", troubleRecord.getFloor());
                            map.put("direction", troubleRecord.getDirection());
                            map.put("speed", troubleRecord.getSpeed());
                            map.put("errorType", ELEVATOR_TROUBLE);
                            map.put("stateOne", troubleRecord.getTroubleStateOne());
                            map.put("stateTwo", troubleRecord.getTroubleStateTwo());
                            map.put("stateThree", troubleRecord.getTroubleStateThree());

                            // If either getter throws, both keys fall back to 0, so the map always
                            // holds c0 and c1.
                            try {
                                map.put("c0", troubleRecord.getC0());
                                map.put("c1", troubleRecord.getC1());
                            } catch (Exception e) {
                                map.put("c0", 0);
                                map.put("c1", 0);
                            }
                            // 跳过无效记录
                            if (map.get("errorCode").toString().equals("255")) {
                                // The code is compared by its string form, and the skip also means
                                // no row is posted for this line.
                                continue;
                            }
                            // A new final map is made for each line, so each Runnable adds its own
                            // row. Keeping the add and the refresh on the UI thread keeps the
                            // adapter's list from changing off the main thread.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mElevatorTroubles.add(map);
                                    mElevatorTroublesAdapter.notifyDataSetChanged();
                                }
                            });
                        } else if(mFileName.startsWith("D")) {
                            Log.w(TAG, "本地驱动器故障");
                            final HashMap<String, Object> map = new HashMap<String, Object>();
                            final DriverTroubleRecord troubleRecord = new DriverTroubleRecord(records, ErrorListForLocalReviewV2Activity.this);
                            map.put("errorTime", troubleRecord.getTroubleTime());
                            // The raw driver code is translated through the driver error string
                            // array before the 255 check, so that check sees the translated value.
                            map.put("errorCode", DriverErrorCodeUtil.getCode(troubleRecord.getTroubleCode(), getResources().getStringArray(R.array.debugtool_driver_error_list)));
                            map.put("feedbackSpeed", troubleRecord.getFeedbackSpeed());
                            map.put("givenSpeed", troubleRecord.getGivenSpeed());
                            map.put("busVoltage", troubleRecord.getBusVoltage());
                            map.put("electricCurrent", troubleRecord.getElectricCurrent());
                            map.put("errorType", DRIVER_TROUBLE);
                            map.put("stateOne", troubleRecord.getTroubleStateOne());
                            map.put("stateTwo", troubleRecord.getTroubleStateTwo());
                            map.put("stateThree", troubleRecord.getTroubleStateThree());
                            map.put("stateFour", troubleRecord.getTroubleStateFour());
                            if (map.get("errorCode").toString().equals("255")) {
                                continue;
                            }
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Driver rows go into the same list and adapter as elevator
                                    // rows; only the errorType value in the map tells them apart.
                                    mElevatorTroubles.add(map);
                                    mElevatorTroublesAdapter.notifyDataSetChanged();
                                }
                            });
                        }
                    }
                    // The finally block closes fr1 again through closeQuietly, which also covers
                    // the case where reading throws part way.
                    reader.close();
                    fr1.close();
                } catch (IOException e) {
                    // Rows already posted before the failure stay in the list; the failure is only
                    // printed.
                    e.printStackTrace();
                } finally {
                    FileUtils.closeQuietly(fr1);
                }
            } else {
                return;
            }
        }
    }

    @Override
    protected void close() {
        // BaseActivity's close hook simply ends this screen.
        finish();
    }
}
