/*
 * Shows a two-page pager for one data file whose path comes in the "path" extra. Page 0 lists the
 * parameter lines that come before a "###" line, grouped by code prefix in an expandable list.
 * Page 1 lists the error records that come after it, split into elevator and driver lists.
 * onCreate parses the error section at once on the main thread, while initParView queues
 * SHOW_PROCESS_DIALOG, whose handler shows a waiting dialog and starts initDataThread to fill
 * mParListItems. The thread reports back through mHandler, and the ExpandableParAdapter is built
 * only in the DISMISS_PROCESS_DIALOG branch, after loading ends. Both readers share the
 * mBufferedreader and mInputStreamReader fields, and the queued message runs only after onCreate
 * returns, so error parsing is finished before the thread opens the file.
 */
package com.talnoria.expertsystem.mobile.activities.parameter.ibl6.onlinehelp;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.talnoria.expertsystem.mobile.R;
import com.talnoria.expertsystem.mobile.common.util.DataUtil;
import com.talnoria.expertsystem.mobile.common.util.DriverErrorCodeUtil;
import com.talnoria.expertsystem.mobile.common.util.PrefUtil;
import com.talnoria.expertsystem.mobile.data.Parameter;
import com.talnoria.expertsystem.mobile.dialog.ESDialog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

public class ParErrPager extends ChatBaseActivity {
    /**
     * 消息码
     */
    private static final int DISMISS_FILED = 0;
    /**
     * Codes handled by mHandler. SHOW_PROCESS_DIALOG shows the waiting dialog and starts the
     * loader thread. DISMISS_PROCESS_DIALOG is sent by that thread when it finishes reading or
     * after an IOException. DISMISS_FILED is sent instead when a parameter line ends with the
     * separator.
     */
    private static final int SHOW_PROCESS_DIALOG = 1;
    private static final int DISMISS_PROCESS_DIALOG = 2;
    /**
     * 一行文本标识分隔字符
     */
    private static final String SPLIT_CHAR = ",";
    /**
     * 修改过的参数类型
     */
    private static final int TYPE_CHANGEDPAR = 8;
    /**
     * ui组件
     */
    private ExpandableListView mListView;
    /**
     * Stays null until DISMISS_PROCESS_DIALOG arrives with a non-empty mParListItems;
     * onActivityResult calls notifyDataSetChanged on it.
     */
    private ExpandableParAdapter mParAdapter;
    /**
     * 通信
     */
    private boolean mComMsg;
    /**
     * 数据
     */
    private LinkedHashMap<String, ArrayList<String[]>> mParListItems = new LinkedHashMap<String, ArrayList<String[]>>();
    /**
     * Set by the loader thread and read again by the delete dialog, which rewrites this same file.
     */
    private String mFilePath = null;
    /**
     * group title ui 相关
     */
    private int indicatorGroupId = -1;
    /**
     * Height of the group header row last seen at the top of the list; while it is 0, onScroll
     * stops before touching the floating title's click handler.
     */
    private int indicatorGroupHeight;
    private TextView groupTitleText;
    private RelativeLayout mGroupTitleView;
    /**
     * 类型
     */
    private int mType;
    /**
     * Maps a group key such as "F1" to its display title; a key missing from this map gets a null
     * group title in the adapter.
     */
    private HashMap<String, String> nameMap = new HashMap<String, String>();


    /**
     * Tab titles, indexed the same way as the pager pages (0 parameters, 1 errors).
     */
    private TextView mChildMenuTitle[] = new TextView[2];
    private ImageView cursor;
    /**
     * Left margin that centres the cursor image under the first tab half, set in initImageView
     * before the page-change listener reads it.
     */
    private int offset = 0;
    private int bmpW;
    /**
     * Page shown before the latest selection, used by onPageSelected to pick the direction of the
     * cursor slide.
     */
    private int currIndex = 0;
    private ViewPager mPager;
    /**
     * Prebuilt page views handed to MyPagerAdapter: index 0 is the parameter list, index 1 the
     * error lists.
     */
    private List<View> listViews;

    private ListView lv_elevator_error;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pager_par_err);
        // Missing extras give type -1 and comMsg false; onChildClick compares mType with
        // TYPE_CHANGEDPAR and uses comMsg to choose between the detail screen and the settings
        // screen.
        mType = getIntent().getIntExtra("type", -1);
        mComMsg = getIntent().getBooleanExtra("comMsg", false);
        initImageView();
        initTextView();
        mPager = (ViewPager) findViewById(R.id.vPager);
        LayoutInflater inflater = getLayoutInflater();
        listViews = new ArrayList<View>();
        View parView = inflater.inflate(R.layout.activity_par_list, null);
        // Only queues the load message here; the file is read later, on initDataThread.
        initParView(parView);
        listViews.add(parView);

        View errView = inflater.inflate(R.layout.activity_errlist, null);
        // Runs synchronously, so both error lists are complete before onCreate returns.
        initErrView(errView);
        listViews.add(errView);

        mPager.setAdapter(new MyPagerAdapter(listViews));
        mPager.setCurrentItem(0);
        // MyOnPageChangeListener computes its cursor distance in a field initializer from offset
        // and bmpW, so it has to be constructed after initImageView has run.
        mPager.setOnPageChangeListener(new MyOnPageChangeListener());
    }

    private ListView lv_driver_error;

    /**
     * Shared by initErrView and initDataThread; each opens the file into these fields and closes
     * them in its own finally block.
     */
    private BufferedReader mBufferedreader;
    private InputStreamReader mInputStreamReader;

    /**
     * Each entry is one error record as a key-to-value map; a "readed" key is added when a row is
     * clicked and cleared by clearReaded.
     */
    private ArrayList<HashMap<String, Object>> mElevatorTroubles = new ArrayList<HashMap<String, Object>>();
    private ArrayList<HashMap<String, Object>> mDriverTroubles = new ArrayList<HashMap<String, Object>>();
    private SimpleAdapter mElevatorTroublesAdapter;
    private SimpleAdapter mDriverTroublesAdapter;

    /**
     * Reads the whole file and skips every line up to the "###" marker. Each later line is split
     * on commas into a map that is added to the elevator or driver list. It then binds both lists
     * with SimpleAdapters and click handlers that open ErrInfoActivity.
     */
    private void initErrView(View errView) {
        this.lv_elevator_error = ((ListView) errView.findViewById(R.id.trouble_list_1));
        this.lv_driver_error = ((ListView) errView.findViewById(R.id.trouble_list_2));
        String filePath = getIntent().getStringExtra("path");
        File file = new File(filePath);
        try {
            FileInputStream fis = new FileInputStream(file);
            this.mInputStreamReader = new InputStreamReader(fis);
            this.mBufferedreader = new BufferedReader(this.mInputStreamReader);
            String str = "";
            // False until the "###" line is seen, so parameter lines before it are ignored here.
            boolean isRead = false;
            while ((str = this.mBufferedreader.readLine()) != null) {
                if (!isRead) {
                    if (str.equals("###")) {
                        isRead = true;
                    }
                } else {
                    HashMap<String, Object> map = new HashMap<String, Object>();
                    String[] arrayOfString = str.split(",");
                    // Field 0 holds a date and a time separated by a space; the space becomes a
                    // newline so the row shows them on two lines, e.g. "d t" becomes "d\nt".
                    map.put("errorTime", arrayOfString[0].replace(" ", "\n"));
                    String[] arrayOfString1 = getResources().getStringArray(R.array.debugtool_driver_error_list);
                    // Field 1 is the raw error code, turned into display text by
                    // DriverErrorCodeUtil using the debugtool_driver_error_list string array.
                    map.put("errorCode", DriverErrorCodeUtil.getCode(arrayOfString[1], arrayOfString1));
                    // A record of exactly 8 or 11 fields is an elevator error, and any other field
                    // count is read as a driver error. Elevator records use fields 2 to 7, where 2
                    // is the direction as an Integer, 3 the floor, 4 to 6 hex state strings
                    // converted to byte arrays, and 7 the speed; field 8 is not read.
                    if ((arrayOfString.length == 8) || (arrayOfString.length == 11)) {
                        map.put("floor", arrayOfString[3]);
                        map.put("direction", Integer.valueOf(arrayOfString[2]));
                        map.put("speed", arrayOfString[7]);
                        map.put("errorType", 0);
                        map.put("stateOne", DataUtil.convertHEXString2bytes(arrayOfString[4]));
                        map.put("stateTwo", DataUtil.convertHEXString2bytes(arrayOfString[5]));
                        map.put("stateThree", DataUtil.convertHEXString2bytes(arrayOfString[6]));
                        // The 11-field form adds fields 9 and 10 as integers c0 and c1.
                        if (arrayOfString.length == 11) {
                            map.put("c0", Integer.valueOf(arrayOfString[9]));
                            map.put("c1", Integer.valueOf(arrayOfString[10]));
                        }
                        this.mElevatorTroubles.add(map);
                    } else {
                        // Driver records read fields 2 to 9, so they expect at least ten comma
                        // fields; errorType 1 marks them apart from elevator records (errorType
                        // 0).
                        map.put("givenSpeed", arrayOfString[4]);
                        map.put("feedbackSpeed", arrayOfString[5]);
                        map.put("busVoltage", arrayOfString[2]);
                        map.put("electricCurrent", arrayOfString[3]);
                        map.put("errorType", 1);
                        // Unlike elevator records, only the first byte of each converted hex state
                        // string is kept.
                        map.put("stateOne", DataUtil.convertHEXString2bytes(arrayOfString[6])[0]);
                        map.put("stateTwo", DataUtil.convertHEXString2bytes(arrayOfString[7])[0]);
                        map.put("stateThree", DataUtil.convertHEXString2bytes(arrayOfString[8])[0]);
                        map.put("stateFour", DataUtil.convertHEXString2bytes(arrayOfString[9])[0]);
                        this.mDriverTroubles.add(map);
                    }
                }
            }
        } catch (IOException localIOException2) {
            // A read failure is only logged; both lists keep the records parsed before it and the
            // adapters are still built below.
            localIOException2.printStackTrace();
        } finally {
            // Closing the BufferedReader also closes the InputStreamReader it wraps; each close
            // error is swallowed so the method goes on to build the adapters.
            if (this.mBufferedreader != null) {
                try {
                    this.mBufferedreader.close();
                } catch (IOException localIOException7) {
                }
            }
            if (this.mInputStreamReader != null) {
                try {
                    this.mInputStreamReader.close();
                } catch (IOException localIOException8) {
                }
            }
        }
        // Binds errorTime, readed and errorCode to the three text views of each row; a map without
        // "readed" shows an empty text there.
        this.mElevatorTroublesAdapter = new SimpleAdapter(this, this.mElevatorTroubles, R.layout.errorlist_items,
                new String[]{"errorTime", "readed", "errorCode"},
                new int[]{R.id.listview_item_desciption_text, R.id.tv_readed, R.id.listview_item_currentvalue_text});
        this.mDriverTroublesAdapter = new SimpleAdapter(this, this.mDriverTroubles, R.layout.errorlist_items, new String[]{"errorTime", "readed", "errorCode"},
                new int[]{R.id.listview_item_desciption_text, R.id.tv_readed, R.id.listview_item_currentvalue_text});
        this.lv_elevator_error.setAdapter(this.mElevatorTroublesAdapter);
        this.lv_elevator_error.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // The item is the same map object stored in mElevatorTroubles, so writing "readed"
                // into it changes the row the adapter shows.
                HashMap<String, Object> map = (HashMap<String, Object>) parent.getAdapter().getItem(position);
                Intent intent = new Intent(ParErrPager.this, ErrInfoActivity.class);
                // The whole map goes to ErrInfoActivity as the "info" extra, with a 1-based row
                // index.
                intent.putExtra("info", map);
                intent.putExtra("index", position + 1);
                // Clears the marker in both lists before setting it on this row, so at most one
                // row across both lists shows as read; both adapters are refreshed because the
                // cleared row may be in the other list.
                clearReaded();
                map.put("readed", getString(R.string.err_readed));
                mElevatorTroublesAdapter.notifyDataSetChanged();
                mDriverTroublesAdapter.notifyDataSetChanged();
                startActivity(intent);
            }

        });
        this.lv_driver_error.setAdapter(this.mDriverTroublesAdapter);
        this.lv_driver_error.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // Same flow as the elevator list: the clicked map is marked read after all others
                // are cleared.
                HashMap<String, Object> map = (HashMap<String, Object>) parent.getAdapter().getItem(position);
                Intent intent = new Intent(ParErrPager.this, ErrInfoActivity.class);
                intent.putExtra("info", map);
                intent.putExtra("index", position + 1);
                clearReaded();
                map.put("readed", getString(R.string.err_readed));
                mDriverTroublesAdapter.notifyDataSetChanged();
                mElevatorTroublesAdapter.notifyDataSetChanged();
                startActivity(intent);
            }
        });

    }

    /**
     * Looks up the parameter page's views, queues the load, and fills nameMap with the display
     * title of each group key.
     */
    private void initParView(View parView) {
        this.mListView = ((ExpandableListView) parView.findViewById(android.R.id.list));
        this.mGroupTitleView = ((RelativeLayout) parView.findViewById(R.id.group_title_view));
        this.groupTitleText = ((TextView) parView.findViewById(R.id.tv_group_name));
        // mHandler was created on the main thread, so this message is handled only after onCreate
        // has returned.
        this.mHandler.sendEmptyMessage(SHOW_PROCESS_DIALOG);
        this.nameMap.put("U5", getString(R.string.help_u5));
        this.nameMap.put("F0", getString(R.string.help_f0));
        this.nameMap.put("F1", getString(R.string.help_f1));
        this.nameMap.put("F2", getString(R.string.help_f2));
        this.nameMap.put("F3", getString(R.string.help_f3));
        this.nameMap.put("F4", getString(R.string.help_f4));
        this.nameMap.put("F5", getString(R.string.help_f5));
        this.nameMap.put("F6", getString(R.string.help_f6));
        this.nameMap.put("F7", getString(R.string.help_f7));
        this.nameMap.put("F8", getString(R.string.help_f8));
        this.nameMap.put("F9", getString(R.string.help_f9));
        this.nameMap.put("FA", getString(R.string.help_fa));
        this.nameMap.put("FB", getString(R.string.help_fb));
        this.nameMap.put("FC", getString(R.string.help_fc));
        this.nameMap.put("FD", getString(R.string.help_fd));
        this.nameMap.put("FE", getString(R.string.help_fe));
        // Keys use the U/F prefixes that the loader produces after rewriting M and S codes.
        this.nameMap.put("FX", getString(R.string.help_fx));
    }


    /**
     * 读取参数数据的线程
     */
    HandlerThread initDataThread = new HandlerThread("initData") {
        // Overriding run replaces HandlerThread's looper loop, so this thread just reads the
        // parameter section once and ends. Each line is split on commas, and the row is added to
        // mParListItems under the part of its code before the first '-'.
        public void run() {
            mFilePath = getIntent().getStringExtra("path");
            File file = new File(mFilePath);
            String line = "";
            try {
                FileInputStream fis = new FileInputStream(file);
                mInputStreamReader = new InputStreamReader(fis);
                mBufferedreader = new BufferedReader(mInputStreamReader);
                while ((line = mBufferedreader.readLine()) != null) {
                    // Blank lines are skipped rather than split.
                    if (line.length() == 0) {
                        continue;
                    }
                    // A line ending in a comma counts as a malformed file: DISMISS_FILED closes
                    // the screen, and returning here skips DISMISS_PROCESS_DIALOG while finally
                    // still closes the readers.
                    if (line.charAt(line.length() - 1) == SPLIT_CHAR.charAt(0)) {
                        mHandler.sendEmptyMessage(DISMISS_FILED);
                        return;
                    }
                    // "###" ends the parameter section; the lines after it are read by
                    // initErrView.
                    if (line.equals("###")) {
                        break;
                    }
                    String[] params = line.split(SPLIT_CHAR);
                    // 统一前缀：M 转为 U，S 转为 F
                    if (params[0].startsWith("M")) {
                        // String.replace swaps every 'M' in the code, not just the first
                        // character; e.g. "M1-M2" would become "U1-U2".
                        params[0] = params[0].replace('M', 'U');
                    }
                    if (params[0].startsWith("S")) {
                        params[0] = params[0].replace('S', 'F');
                    }
                    // Group key is the text before the first '-', e.g. "F1-05" goes into group
                    // "F1".
                    String key = params[0].split("-")[0];
                    // mParListItems is a LinkedHashMap, so groups keep the order in which their
                    // first row appears in the file, and that becomes the group order in the
                    // adapter.
                    if (!mParListItems.containsKey(key)) {
                        ArrayList<String[]> curlist = new ArrayList<String[]>();
                        curlist.add(params);
                        mParListItems.put(key, curlist);
                    } else {
                        ArrayList<String[]> curlist = mParListItems.get(key);
                        curlist.add(params);
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (null != mBufferedreader) {
                    try {
                        mBufferedreader.close();
                    } catch (IOException e2) {
                    }
                }
                if (null != mInputStreamReader) {
                    try {
                        mInputStreamReader.close();
                    } catch (IOException e2) {
                    }
                }
            }
            // Reached after a normal end of the section or an IOException, but not after the early
            // return for a malformed line.
            mHandler.sendEmptyMessage(DISMISS_PROCESS_DIALOG);
        }
    };

    /**
     * Empties the "readed" marker in every record of both lists before a new row is marked.
     */
    private void clearReaded() {
        for (HashMap<String, Object> localHashMap : this.mElevatorTroubles) {
            localHashMap.put("readed", "");
        }
        for (HashMap<String, Object> localHashMap : this.mDriverTroubles) {
            localHashMap.put("readed", "");
        }
    }

    /**
     * Created in showWaitingDialog and dismissed by whichever handler branch ends the load.
     */
    private ESDialog dialogWaiting;

    /**
     * 显示等待数据加载进度条
     */
    private void showWaitingDialog() {
        dialogWaiting = new ESDialog(this);
        dialogWaiting.setIcon(R.drawable.es_dialog_icon);
        dialogWaiting.setTitle(R.string.msg_waiting);
        dialogWaiting.setMessage(R.string.loading_data);
        dialogWaiting.setImage(R.drawable.es_dialog_loading);
        dialogWaiting.setIsAnimation(true);
        dialogWaiting.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result code of 1 carries the edited parameter's "code" and new "value". The key is
        // split the same way the loader groups codes, and element 1 of the first row with that
        // code is overwritten in place. That row array is the one the adapter's child lists hold,
        // so the refresh shows the new value.
        if (resultCode == 1) {
            String code = data.getStringExtra("code");
            String key = code.split("-")[0];
            String value = data.getStringExtra("value");
            ArrayList<String[]> curlist = mParListItems.get(key);
            for (String[] strings : curlist) {
                if (strings[0].equals(code)) {
                    strings[1] = value;
                    break;
                }
            }
            mParAdapter.notifyDataSetChanged();
        }
    }

    /**
     * 消息处理
     */
    private Handler mHandler = new Handler() {
        // Runs on the main thread and is the only place the waiting dialog is dismissed and the
        // parameter adapter is attached.
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case SHOW_PROCESS_DIALOG:
                    showWaitingDialog();
                    initDataThread.start();
                    break;
                case DISMISS_PROCESS_DIALOG:
                    // With no parameter rows, the tv_info view is shown instead and no adapter is
                    // created.
                    if (mParListItems.size() == 0) {
                        ((TextView) findViewById(R.id.tv_info)).setVisibility(View.VISIBLE);
                        dialogWaiting.dismiss();
                    } else {
                        // The adapter also serves as the child-click and scroll listener for the
                        // list.
                        mParAdapter = new ExpandableParAdapter();
                        mListView.setAdapter(mParAdapter);
                        mListView.setOnChildClickListener(mParAdapter);
                        mListView.setOnScrollListener(mParAdapter);
                        dialogWaiting.dismiss();
                    }
                    break;
                // Malformed file: shows a format error toast and closes the activity.
                case DISMISS_FILED:
                    dialogWaiting.dismiss();
                    displayToast(getString(R.string.format_error));
                    finish();
            }
        }
    };


    public void onBackPressed() {
        finish();
    }

    /**
     * Every touch is consumed; a press that lands outside the window closes the activity.
     */
    public boolean onTouchEvent(MotionEvent event) {

        /* 点击窗口范围之外时关闭 */
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (isOutOfBounds(this, event)) {
                finish();
            }
        }
        return true;
    }

    /**
     * Event coordinates are relative to this window, so a point left of or above -slop, or beyond
     * the decor view's size plus slop, is outside it. E.g. with slop 16, x = -20 counts as outside
     * while x = -10 does not.
     */
    private boolean isOutOfBounds(Activity context, MotionEvent event) {
        final int x = (int) event.getX();
        final int y = (int) event.getY();
        final int slop = ViewConfiguration.get(context).getScaledWindowTouchSlop();
        final View decorView = context.getWindow().getDecorView();
        return (x < -slop) || (y < -slop) || (x > (decorView.getWidth() + slop)) || (y > (decorView.getHeight() + slop));
    }

    /**
     * ExpandableListView Adapter
     */
    private class ExpandableParAdapter extends BaseExpandableListAdapter
            implements ExpandableListView.OnChildClickListener, AbsListView.OnScrollListener,
            AdapterView.OnItemLongClickListener {
        /**
         * 分组名称及各组的参数行
         */
        ArrayList<String> groupList = new ArrayList<String>();
        /**
         * Parallel to groupList: the entry at index i holds the rows of group i, as the same
         * ArrayList objects stored in mParListItems.
         */
        ArrayList<ArrayList<String[]>> childList = new ArrayList<ArrayList<String[]>>();
        LayoutInflater inflater;

        /**
         * Copies the keys of mParListItems once, in insertion order; later in-place changes to the
         * row lists still show, but groups added to the map afterwards would not.
         */
        public ExpandableParAdapter() {
            this.inflater = LayoutInflater.from(ParErrPager.this);
            Set<String> menu = mParListItems.keySet();
            Iterator<String> itmenu = menu.iterator();
            while (itmenu.hasNext()) {
                String rowList = itmenu.next();
                groupList.add(nameMap.get(rowList));
                ArrayList<String[]> curlist = mParListItems.get(rowList);
                childList.add(curlist);
            }
        }

        public String[] getChild(int groupPosition, int childPosition) {
            return childList.get(groupPosition).get(childPosition);
        }

        /**
         * Ids are just positions, matching hasStableIds returning false.
         */
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        public int getChildrenCount(int groupPosition) {
            return childList.get(groupPosition).size();
        }

        /**
         * Reuses convertView through its ViewHolder tag. The row code is looked up in mCsvFile,
         * whose returned array gives the description (index 1), the unit (index 8) and a display
         * flag (index 16).
         */
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
                                 ViewGroup parent) {
            ViewHolder viewHolder = null;
            View view = null;
            if (convertView == null) {
                viewHolder = new ViewHolder();
                view = inflater.inflate(R.layout.listview_items, null);
                viewHolder.tvName = (TextView) view.findViewById(R.id.listview_item_name_text);
                viewHolder.tvDesc = (TextView) view.findViewById(R.id.listview_item_desciption_text);
                viewHolder.tvCurrentValue = (TextView) view.findViewById(R.id.listview_item_currentvalue_text);
                viewHolder.tvUnit = (TextView) view.findViewById(R.id.listview_item_currentvalue_unit);
                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
                view = convertView;
            }
            String[] strings = getChild(groupPosition, childPosition);
            viewHolder.tvName.setText(strings[0]);

            String[] mParDataStrings = mCsvFile.getParDataByCode(strings[0]);
            PrefUtil.getInstance(view.getContext()).get("pattern");

            viewHolder.tvDesc.setText(mParDataStrings[1]);

            // Stores the code under the name view's id so onItemLongClick can read it back from
            // the row view.
            view.setTag(R.id.listview_item_name_text, strings[0]);

            Object showValue = getShowValue(strings, mParDataStrings);

            // When column 16 is 1, the value is parsed as a long and shown through
            // DataUtil.getFloorParameter on its bytes; otherwise it is shown as text.
            if (Integer.parseInt(mParDataStrings[16]) == 1) {
                viewHolder.tvCurrentValue.setText(DataUtil.getFloorParameter(DataUtil.longToByte(Long.parseLong(showValue.toString()))));
            } else {
                viewHolder.tvCurrentValue.setText(String.valueOf(showValue));
            }

            viewHolder.tvUnit.setText(mParDataStrings[8]);

            return view;
        }

        /**
         * arg2 is the group index and arg3 the child index. The click is always consumed, and the
         * screen opened depends on mComMsg.
         */
        public boolean onChildClick(ExpandableListView arg0, View arg1, int arg2, int arg3, long arg4) {
            String[] paraStrings = getChild(arg2, arg3);
            String prmtCode = paraStrings[0];

            if (arg2 == 0) {// 第一组仅在修改参数类型下处理
                if (mType != TYPE_CHANGEDPAR) {
                    return true;
                }
            }

            String[] mParDataStrings = null;
            mParDataStrings = mCsvFile.getParDataByCode(prmtCode);

            // Without communication, only parameters whose column 14 is 1 open ParDetailActivity;
            // other clicks do nothing.
            if (!mComMsg) {
                if (Integer.valueOf(mParDataStrings[14]).intValue() == 1) {
                    Intent intent = new Intent();
                    intent.setClass(ParErrPager.this, ParDetailActivity.class);
                    Parameter prmt = new Parameter();
                    // Builds the Parameter from metadata columns 11 (length), 0 (id) and 9 (code),
                    // with the shown value parsed as a long.
                    prmt.length = Integer.valueOf(mParDataStrings[11]);
                    prmt.id = Integer.valueOf(mParDataStrings[0]);
                    prmt.code = mParDataStrings[9];
                    prmt.currentValue = Long.parseLong(getShowValue(paraStrings, mParDataStrings).toString());
                    intent.putExtra("prmt_list", prmt);
                    startActivity(intent);
                }
                return true;
            }

            // With communication, ParSettingActivity opens with request code 0, and its result
            // comes back to onActivityResult.
            Intent intent = new Intent();
            intent.setClass(ParErrPager.this, ParSettingActivity.class);
            intent.putExtra("code", prmtCode);

            String filePath = getIntent().getStringExtra("path");

            intent.putExtra("type", mType);
            intent.putExtra("path", filePath);
            intent.putExtra("value", getShowValue(paraStrings, mParDataStrings).toString());
            startActivityForResult(intent, 0);
            return true;
        }

        public String getGroup(int groupPosition) {
            return groupList.get(groupPosition);
        }

        public int getGroupCount() {
            return groupList.size();
        }

        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        /**
         * Reuses convertView through its GroupViewHolder tag; the indicator drawable follows the
         * expanded state.
         */
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            GroupViewHolder groupViewHolder = null;
            View view = null;
            if (convertView == null) {
                groupViewHolder = new GroupViewHolder();
                view = inflater.inflate(R.layout.parlist_group_view, null);
                groupViewHolder.tvGroupName = (TextView) view.findViewById(R.id.tv_group_name);
                groupViewHolder.ivIndicator = (ImageView) view.findViewById(R.id.iv_indicator);
                view.setTag(groupViewHolder);
            } else {
                groupViewHolder = (GroupViewHolder) convertView.getTag();
                view = convertView;
            }
            groupViewHolder.tvGroupName.setText(getGroup(groupPosition));
            if (isExpanded)
                groupViewHolder.ivIndicator.setBackgroundResource(R.drawable.expander_ic_maximized);
            else
                groupViewHolder.ivIndicator.setBackgroundResource(R.drawable.expander_ic_minimized);
            return view;
        }

        public boolean hasStableIds() {
            return false;
        }

        public boolean isChildSelectable(int arg0, int arg1) {
            return true;
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // Keeps a floating title over the list that shows the group of the first visible
            // child, hidden while a real group header is at the top.
            final ExpandableListView listView = (ExpandableListView) view;

            // Flat position of the row under the top-left corner; -1 means no row is there.
            int pos = view.pointToPosition(0, 0);
            if (pos == -1)
                return;

            // 打包的位置同时包含group和child的位置
            long yourPos = listView.getExpandableListPosition(pos);

            int childPos = ExpandableListView.getPackedPositionChild(yourPos);
            int groupPos = ExpandableListView.getPackedPositionGroup(yourPos);
            if (childPos == -1) {// 当childPos为-1的时候，表示view对应的是group
                // The row's index among the list's child views is its flat position minus the
                // first visible position.
                View groupView = listView.getChildAt(pos - listView.getFirstVisiblePosition());
                indicatorGroupHeight = groupView.getHeight();
                mGroupTitleView.setVisibility(View.GONE);
            } else { // 为其他值的时候对应的是child
                mGroupTitleView.setVisibility(View.VISIBLE);
                groupTitleText.setText(getGroup(groupPos));
            }
            if (indicatorGroupHeight == 0)
                return;

            // The click handler is replaced only when the top group changes; clicking the floating
            // title collapses that group and hides the title.
            if (groupPos != indicatorGroupId) {
                indicatorGroupId = groupPos;
                mGroupTitleView.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        listView.collapseGroup(indicatorGroupId);
                        mGroupTitleView.setVisibility(View.GONE);
                    }
                });
            }

            if (indicatorGroupId == -1)
                return;

            int indicatorLocation = listView.pointToPosition(0, indicatorGroupHeight);
            if (indicatorLocation == AdapterView.INVALID_POSITION) {
            }
        }

        public void onScrollStateChanged(AbsListView arg0, int arg1) {

        }

        /**
         * 长按删除自定义参数
         */
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            // Child rows carry the code tag from getChildView; a row without it (e.g. a group
            // header) gives null and is ignored.
            String prmtCode = (String) view.getTag(R.id.listview_item_name_text);
            if (prmtCode != null) {
                showDeleteDialog(prmtCode);
            }
            return true;
        }

        /**
         * After confirmation, every file line whose first comma field equals the code is dropped
         * and the file is rewritten with "\n" line ends. The first matching row is then removed
         * from mParListItems, which the adapter shares, and the list is refreshed.
         */
        private void showDeleteDialog(final String prmtCode) {
            ESDialog esDialog = new ESDialog(ParErrPager.this);
            esDialog.setTitle(R.string.setupwizard_dialog_prompt);
            esDialog.setMessage(
                    String.format(getString(R.string.confirm_to_remove), getString(R.string.this_record)));
            esDialog.setImage(R.drawable.es_dialog_confirm);
            esDialog.setPositiveButton(R.string.setting_btn_ok, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface arg0, int arg1) {
                    try {
                        // A missing file is created empty, so the read below finds no lines.
                        File file = new File(mFilePath);
                        if (!file.exists()) {
                            file.createNewFile();
                        }
                        FileReader fileReader = new FileReader(file);
                        BufferedReader reader = new BufferedReader(fileReader);
                        StringBuilder sb = new StringBuilder();
                        String line = "";
                        while ((line = reader.readLine()) != null) {
                            String[] params = line.split(SPLIT_CHAR);
                            // Matching compares the first field exactly as written in the file;
                            // every other line, including the "###" marker and error records, is
                            // written back unchanged.
                            if (params[0].equals(prmtCode)) {
                                continue;
                            }
                            sb.append(line);
                            sb.append("\n");
                        }
                        reader.close();
                        fileReader.close();
                        FileWriter writer = new FileWriter(file);
                        writer.write(sb.toString());
                        writer.close();
                        // Only the first row with this code is removed from memory.
                        String key = prmtCode.split("-")[0];
                        ArrayList<String[]> curlist = mParListItems.get(key);
                        for (int i = 0; i < curlist.size(); i++) {
                            if (curlist.get(i)[0].equals(prmtCode)) {
                                curlist.remove(i);
                                break;
                            }
                        }
                        notifyDataSetChanged();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            });
            esDialog.setNegativeButton(R.string.setting_btn_cancel, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            esDialog.show();
        }

    }

    /**
     * 菜单点击事件处理器
     */
    class MyOnClickListener implements View.OnClickListener {
        /**
         * Page index this tab title switches the pager to.
         */
        private int index = 0;

        public MyOnClickListener(int i) {
            index = i;
        }

        @Override
        public void onClick(View v) {
            mPager.setCurrentItem(index);
        }

    }

    /**
     * 页卡切换监听
     */
    class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {


        /**
         * Distance the cursor moves between tabs. E.g. with a 720 px screen and a 100 px image,
         * offset is 130 and one is 130*2+100 = 360, half the screen width.
         */
        int one = offset * 2 + bmpW;// 页卡1 -> 页卡2 偏移量

        @Override
        public void onPageScrollStateChanged(int arg0) {
        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {
        }

        @Override
        public void onPageSelected(int arg0) {
            // All titles go grey first, then the selected one is highlighted.
            for (int i = 0; i < 2; i++) {
                mChildMenuTitle[i].setTextColor(Color.rgb(204, 204, 204));
            }
            mChildMenuTitle[arg0].setTextColor(Color.rgb(41, 85, 118));
            Animation animation = null;
            // Slides the cursor between 0 and one in the direction of the change; fillAfter keeps
            // it at the end position after the 300 ms animation.
            switch (arg0) {
                case 0:
                    if (currIndex == 1) {
                        animation = new TranslateAnimation(one, 0, 0, 0);
                    }
                    break;
                case 1:
                    if (currIndex == 0) {
                        animation = new TranslateAnimation(0, one, 0, 0);
                    }
                    break;

            }
            // Records the new page so the next selection knows which way to slide.
            currIndex = arg0;
            animation.setFillAfter(true);
            animation.setDuration(300);
            cursor.startAnimation(animation);
        }

    }

    /**
     * View Holder
     */
    private static class GroupViewHolder {
        TextView tvGroupName;
        ImageView ivIndicator;
    }

    /**
     * view holder
     */
    private static class ViewHolder {
        TextView tvName;
        TextView tvDesc;
        TextView tvCurrentValue;
        TextView tvUnit;
    }

    /**
     * Serves the fixed list of prebuilt page views, using each view itself as the page key.
     */
    class MyPagerAdapter extends PagerAdapter {
        public List<View> mListViews;

        public MyPagerAdapter(List<View> mListViews) {
            this.mListViews = mListViews;
        }

        @Override
        public void destroyItem(View arg0, int arg1, Object arg2) {
            ((ViewPager) arg0).removeView(mListViews.get(arg1));
        }

        @Override
        public void finishUpdate(View arg0) {
        }

        @Override
        public int getCount() {
            return mListViews.size();

        }

        @Override
        public Object instantiateItem(View arg0, int arg1) {
            ((ViewPager) arg0).addView(mListViews.get(arg1), 0);
            return mListViews.get(arg1);
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            return arg0 == arg1;
        }

        @Override
        public void restoreState(Parcelable arg0, ClassLoader arg1) {
        }

        @Override
        public Parcelable saveState() {
            // No pager state is saved, so restoreState has nothing to read.
            return null;
        }

        @Override
        public void startUpdate(View arg0) {
        }
    }

    /**
     * Places the cursor under the first tab and sets offset and bmpW for the page listener.
     */
    private void initImageView() {
        cursor = (ImageView) findViewById(R.id.cursor);
        bmpW = BitmapFactory.decodeResource(getResources(), R.drawable.param_menu_indicate).getWidth();
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int screenW = dm.widthPixels;
        // Centres the image in half the screen width, e.g. (720/2 - 100)/2 = 130 px.
        offset = (screenW / 2 - bmpW) / 2;
        Matrix matrix = new Matrix();
        matrix.postTranslate(offset, 0);
        cursor.setImageMatrix(matrix);
    }


    /**
     * 加载头标
     */
    private void initTextView() {
        // The two tab titles switch the pager to page 0 and page 1 when clicked.
        mChildMenuTitle[0] = (TextView) findViewById(R.id.param_menu_item0);
        mChildMenuTitle[1] = (TextView) findViewById(R.id.param_menu_item1);
        for (int i = 0; i < 2; i++) {
            mChildMenuTitle[i].setOnClickListener(new MyOnClickListener(i));
        }
    }
}
