/*
 * Shows a self-check report. For each entry of the inherited ITEMS list, it finds the record files
 * named in the "testedItemNames" extra, reads them from the test record directory and fills one of
 * nine TextViews, marking failed results in red. When item 4 has a readable record, a link becomes
 * clickable. Clicking it starts CulThread, which averages target and actual samples per key into
 * calculated.csv, and then mHandler opens the chart built by LeadrailEstimateChart. If Bluetooth
 * is connected, onCreate also sends DoorCommand, and a reply of zero or less makes the handler
 * hide item 1 and one related view.
 */
package com.talnoria.expertsystem.mobile.activities.parameter.ibl6.test;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.talnoria.expertsystem.mobile.ExpertSystemMobileActivityGroup;
import com.talnoria.expertsystem.mobile.R;
import com.talnoria.expertsystem.mobile.common.DataUtil;
import com.talnoria.expertsystem.mobile.common.MathExtend;
import com.talnoria.expertsystem.mobile.common.util.FileUtils;
import com.talnoria.expertsystem.mobile.communication.bluetooth.CommandCar;
import com.talnoria.expertsystem.mobile.communication.bluetooth.CommunicationDataCar;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 功能：自检报告
 */
public class TestReportActivity extends TestBaseActivity implements View.OnClickListener {

    /**
     * Message code CulThread sends when the CSV pass ends. It must differ from
     * MESSAGE_RECEIVE_SSDINFO (0), because mHandler dispatches on msg.what.
     */
    private static final int CUL_FINISH = 21;
    /**
     * One view per report item, indexed by ITEMS positions in onCreate, so ITEMS must not have
     * more than nine entries.
     */
    private TextView[] mTvItems = new TextView[9];
    private String[] mTestedItemNames;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test_report);
        mTvItems[0] = (TextView) findViewById(R.id.tv_item_0);
        mTvItems[1] = (TextView) findViewById(R.id.tv_item_1);
        mTvItems[2] = (TextView) findViewById(R.id.tv_item_2);
        mTvItems[3] = (TextView) findViewById(R.id.tv_item_3);
        mTvItems[4] = (TextView) findViewById(R.id.tv_item_4);
        mTvItems[5] = (TextView) findViewById(R.id.tv_item_5);
        mTvItems[6] = (TextView) findViewById(R.id.tv_item_6);
        mTvItems[7] = (TextView) findViewById(R.id.tv_item_7);
        mTvItems[8] = (TextView) findViewById(R.id.tv_item_8);

        // Each name is matched against item keys and is also used as a file name under
        // getTestRecordDir().
        mTestedItemNames = getIntent().getStringArrayExtra("testedItemNames");
        TextView tvLookCurve = (TextView) findViewById(R.id.tv_look_curve);
        for (int i = 0; i < ITEMS.length; i++) {
            boolean isTested = false;
            // Matching is by substring, so every listed file whose name contains the item key is
            // read and appended to the same view.
            for (String name : mTestedItemNames) {
                if (name.contains(ITEMS[i])) {
                    File object = new File(getTestRecordDir() + name);
                    InputStreamReader read = null;
                    try {
                        if (object.isFile() && object.exists()) {
                            read = new InputStreamReader(new FileInputStream(object));
                            BufferedReader reader = new BufferedReader(read);
                            String line = null;
                            // Once a line is marked unpass, the flag stays set for the rest of
                            // this file, so later lines without a prefix are colour-checked too.
                            boolean unpass = false;
                            while ((line = reader.readLine()) != null) {
                                // A line with an underscore carries a status prefix, and only the
                                // segment between the first and any second underscore is shown.
                                // For example, "unpass_A_B" shows "A" and sets unpass.
                                if (line.contains("_")) {
                                    if (line.split("_")[0].equals("unpass")) {
                                        // Items other than 0, 1 and 8 turn wholly red on a
                                        // failure. Those three are coloured line by line below
                                        // instead.
                                        if (i != 0 && i != 1 && i != 8) {
                                            mTvItems[i].setTextColor(Color.RED);
                                        }
                                        unpass = true;
                                    }
                                    line = line.split("_")[1];
                                }
                                // 第0、1、8项未通过时：已知提示行黑色显示，其余红色显示
                                if ((i == 0 || i == 1 || i == 8) && unpass) {
                                    // Arrays.asList gives a fixed-size list, so it is copied into
                                    // an ArrayList before addAll. The list collects known hint
                                    // texts from resources.
                                    List<String> contents = Arrays.asList(getResources().getString(R.string.selfdiagnosis_door_type));
                                    List<String> data = new ArrayList<String>(contents);

                                    data.addAll(Arrays.asList(getResources().getStringArray(R.array.ssd_ary_main_door_0109_false)));
                                    data.addAll(Arrays.asList(getResources().getStringArray(R.array.ssd_ary_main_door_0110)));
                                    data.addAll(Arrays.asList(getResources().getStringArray(R.array.ssd_ary_main_door_0109_true)));
                                    data.add(getResources().getStringArray(R.array.ssd_ary_fast_run_0311)[1]);
                                    data.addAll(Arrays.asList(getResources().getStringArray(R.array.ssd_ary_fast_run_0408_15)));
                                    // The "XXXXmm。" placeholder is stripped so that a line
                                    // containing the rest of that text still matches, whatever
                                    // stands where the placeholder was.
                                    data.add(getResources().getStringArray(R.array.ssd_ary_fast_run_0508_15)[0].replace("XXXXmm。", ""));
                                    data.add(getResources().getStringArray(R.array.ssd_ary_fast_run_0508_15)[1].replace("XXXXmm。", ""));
                                    boolean contains = false;
                                    // The first known hint found in the line makes it print black.
                                    // A line that matches none prints red.
                                    for (String s:data) {
                                        if(line.contains(s)){
                                            contains = true;
                                            String html = "<font color='black'>" + line + "</font><br />";
                                            mTvItems[i].append(Html.fromHtml(html));
                                            break;
                                        }
                                    }
                                    if(!contains){
                                        String html = "<font color='red'>" + line + "</font><br />";
                                        mTvItems[i].append(Html.fromHtml(html));
                                    }
                                } else {
                                    // Passing lines, and every line of other items, are appended
                                    // as plain text in the view's current colour.
                                    mTvItems[i].append(line + "\n");
                                }
                            }
                            read.close();
                            // Only a readable record for item 4 reveals the curve link, and that
                            // link is the only way to start CulThread.
                            if (i == 4) {
                                tvLookCurve.setVisibility(View.VISIBLE);
                                tvLookCurve.setOnClickListener(this);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        FileUtils.closeQuietly(read);
                    }
                    // The item counts as tested even when its file is absent or reading failed, so
                    // such items never show the "not checked" text.
                    isTested = true;
                }
            }
            if (!isTested) {
                mTvItems[i].setText(R.string.test_not_check);
            }
        }

        mBluetoothService = ExpertSystemMobileActivityGroup.getBluetoothService();
        // The command goes out only over a connected service, and its reply arrives in
        // DoorCommand.callback.
        if (mBluetoothService != null && mBluetoothService.isConnected()) {
            DoorCommand command = new DoorCommand();
            mBluetoothService.sendCommand(command);
        }
    }

    /**
     * 启动线程计算效果曲线图所需要的数据
     */
    @Override
    public void onClick(View v) {
        // The wait dialog stays up until mHandler receives CUL_FINISH. Each click starts a new
        // CulThread.
        showReadDataDialog(getString(R.string.ea_please_wait), getString(R.string.test_make_chat), false);
        new CulThread().start();
    }

    class CulThread extends Thread {
        @Override
        public void run() {
            super.run();
            // getRecordMap returns the target map at index 0 and the actual map at index 1, each
            // mapping a key to its list of samples.
            Object[] recordMap = getRecordMap();
            LinkedHashMap<Float, ArrayList<Float>> mapTarget = (LinkedHashMap<Float, ArrayList<Float>>) recordMap[0];
            LinkedHashMap<Float, ArrayList<Float>> mapActual = (LinkedHashMap<Float, ArrayList<Float>>) recordMap[1];
            try {
                File object = new File(getTestRecordDir() + "calculated.csv");
                if (object.exists()) {
                    object.delete();
                }
                object.createNewFile();
                FileWriter write = new FileWriter(object);
                Float key ;
                ArrayList<Float> actualList;
                ArrayList<Float> targetList ;
                // Rows follow the actual map's insertion order, and keys with no target samples
                // are skipped.
                for (Map.Entry<Float, ArrayList<Float>> entry : mapActual.entrySet()) {
                    key = entry.getKey();
                    actualList = entry.getValue();
                    targetList = mapTarget.get(key);
                    if(targetList == null ){
                        continue;
                    }
                    // Example: actual [1.0, 1.2] gives sa 1.1 and target [1.4] gives sb 1.4, so v
                    // = round(0.3 / 2, 3) = 0.15. An empty list divides 0f by 0 and yields NaN.
                    float sa = 0, sb = 0;
                    for (Float f : actualList) {
                        sa += f;
                    }
                    sa /= actualList.size();
                    for (Float f : targetList) {
                        sb += f;
                    }
                    sb /= targetList.size();
                    float v = MathExtend.round((sb - sa) / 2, 3);
                    // Each CSV row is key plus 0.05, target mean, actual mean and half the
                    // difference. For example, key 2.3 is written as 2.35.
                    write.write(MathExtend.round(key + 0.05f, 2)
                            + "," + MathExtend.round(sb, 2)
                            + "," + MathExtend.round(sa, 2)
                            + "," + v + "\n");
                }
                write.close();
            } catch (IOException e) {
                e.printStackTrace();
                // CUL_FINISH is also sent on failure, so the dialog closes and the chart is
                // started with whatever file is present.
                mHandler.sendEmptyMessage(CUL_FINISH);
                return;
            }
            mHandler.sendEmptyMessage(CUL_FINISH);
        }
    }


    /**
     * Built with the no-argument Handler constructor, so it runs on the looper of the thread that
     * creates the activity. CulThread and the Bluetooth callback post here so that views are
     * touched only on that thread.
     */
    private Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            if( msg.what == CUL_FINISH){
                dismissReadDataDialog();
                LeadrailEstimateChart chart = new LeadrailEstimateChart();
                Intent intent = chart.execute(TestReportActivity.this);
                startActivity(intent);
            }else if(msg.what == MESSAGE_RECEIVE_SSDINFO){
                // Reached when the door reply is zero or negative. It hides item 1 and tv_d2ta.
                mTvItems[1].setVisibility(View.GONE);
                findViewById(R.id.tv_d2ta).setVisibility(View.GONE);
            }
        }
    };

    public static final int MESSAGE_RECEIVE_SSDINFO = 0;

    /**
     * Reads parameters with a fixed command. The callback always returns 0 and posts
     * MESSAGE_RECEIVE_SSDINFO only when the reply is non-null and DataUtil.getInt gives 0 or less.
     */
    private class DoorCommand extends CommandCar {
        public DoorCommand() {
            super(CommunicationDataCar.DataMeaning.READ_PARAMETERS, DataUtil
                    .convertHEXString2bytes("6BA001"));
        }

        @Override
        public int callback(byte[] data) {
            if (data == null)
                return 0;

            if (DataUtil.getInt(data) > 0) {
                return 0;
            }
            mHandler.sendEmptyMessage(MESSAGE_RECEIVE_SSDINFO);
            return 0;
        }
    }
}
