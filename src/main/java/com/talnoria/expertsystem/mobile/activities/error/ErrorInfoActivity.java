/*
 * Shows the details of one recorded fault, passed in as a serialized map under the "info" extra,
 * on two swipeable pages with two tab titles and a sliding cursor image under them. onCreate first
 * positions the cursor and wires the titles, then inflates the base page and the detail page,
 * filling each according to the map's "errorType": 0 for an elevator fault, 1 for a driver fault.
 * The base page looks up meaning and solution texts in a language-specific CSV asset, and for
 * elevator faults also sub-code texts in JSON definitions. The detail page expands status bytes
 * into rows of per-bit flags. Changing page recolors the titles and slides the cursor, and a press
 * outside the window closes the activity.
 */
package com.talnoria.expertsystem.mobile.activities.error;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.talnoria.expertsystem.mobile.R;
import com.talnoria.expertsystem.mobile.base.BaseActivity;
import com.talnoria.expertsystem.mobile.common.CSVFile;
import com.talnoria.expertsystem.mobile.common.Definition;
import com.talnoria.expertsystem.mobile.common.util.DataUtil;
import com.talnoria.expertsystem.mobile.common.util.FileUtils;
import com.talnoria.expertsystem.mobile.common.util.PrefUtil;
import com.talnoria.expertsystem.mobile.error.TroubleDetailAdapter;
import com.talnoria.expertsystem.mobile.error.TroubleDetailInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class ErrorInfoActivity extends BaseActivity {

    /**
     * Fault fields read by both page builders, so it must be set before initBaseView and
     * initDetailView run; each value is cast to the type its key expects (String, int, byte or
     * byte[]).
     */
    private HashMap<String, Object> map;

    /**
     * The two "errorType" values both page builders switch on; any other value leaves the
     * type-specific views as the layouts define them.
     */
    private static final int TROUBLE_DIALOG_TYPE_ELEVATOR = 0;
    private static final int TROUBLE_DIALOG_TYPE_DRIVER = 1;
    private ViewPager mPager;
    private List<View> listViews;
    /**
     * Row that is made visible only for driver faults, to show the fourth state byte as a number.
     */
    private LinearLayout mllEr4;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_error_info);
        // Unchecked cast; the extra must be present, since both page builders call map.get without
        // a null check.
        map = (HashMap<String, Object>) getIntent().getSerializableExtra("info");
        // initImageView must run before the page listener is built at the end of this method,
        // because that listener computes its cursor distance from offset and bmpW when it is
        // constructed; initTextView fills the title array that the listener recolors.
        initImageView();
        initTextView();
        // Initializing viewPager
        mPager = findViewById(R.id.vPager);
        // Initializing LayoutInflater
        LayoutInflater mInflater = getLayoutInflater();
        // List<View> of ViewPager
        listViews = new ArrayList<View>();
        // Page1
        View pageView1 = mInflater.inflate(R.layout.activity_error_base, null);
        // The order in which pages are added to listViews sets their indexes, 0 for base and 1 for
        // detail, which must match the title order and the cases in onPageSelected.
        initBaseView(pageView1);
        listViews.add(pageView1);
        // Page2
        View pageView2 = mInflater.inflate(R.layout.activity_error_detail, null);
        initDetailView(pageView2);
        listViews.add(pageView2);
        // set adapter for ViewPager
        mPager.setAdapter(new MyPagerAdapter(listViews));
        // set first start
        mPager.setCurrentItem(0);
        // set listener for ViewPager change event
        mPager.setOnPageChangeListener(new MyOnPageChangeListener());
    }

    /**
     * Sets the column headers and builds a list of TroubleDetailInfo rows, each holding a label
     * and three booleans taken from the same bit position of three status values.
     */
    private void initDetailView(View adview) {

        TextView rowV1 = adview
                .findViewById(R.id.ts_dialog_trouble_detail_row1);
        TextView rowV2 = adview
                .findViewById(R.id.ts_dialog_trouble_detail_row2);
        TextView rowV3 = adview
                .findViewById(R.id.ts_dialog_trouble_detail_row3);
        TextView rowV4 = adview
                .findViewById(R.id.ts_dialog_trouble_detail_row4);
        TextView tsRow4Value = adview
                .findViewById(R.id.ts_row4_value);
        mllEr4 = adview.findViewById(R.id.ll_er4);
        // Unboxing the stored Integer; a missing "errorType" key would throw a
        // NullPointerException here.
        int type = (int) map.get("errorType");
        switch (type) {
            case TROUBLE_DIALOG_TYPE_ELEVATOR:
                rowV1.setText(R.string.ts_txt_trouble_detail_name);
                rowV2.setText(R.string.ts_txt_trouble_detail_state1);
                rowV3.setText(R.string.ts_txt_trouble_detail_state2);
                rowV4.setText(R.string.ts_txt_trouble_detail_state3);
                // Each array must hold at least 4 bytes, because the loop below reads 32 bit
                // positions across them.
                byte[] bstateOne = (byte[]) map.get("stateOne");
                byte[] bstateTwo = (byte[]) map.get("stateTwo");
                byte[] bstateThree = (byte[]) map.get("stateThree");
                // 异常状态列表
                ListView list = adview
                        .findViewById(R.id.ts_detailed_information_list);
                List<TroubleDetailInfo> mlist = new ArrayList<TroubleDetailInfo>();
                TroubleDetailAdapter tdAdapter = new TroubleDetailAdapter(
                        this, mlist, R.layout.trouble_detail_item);

                list.setAdapter(tdAdapter);

                /**
                 * 将每一行信息和每个状态位信息作为一个对象，添加到集合中
                 */
                String[] arr = getResources().getStringArray(
                        R.array.elevator_trouble_detail_name);

                // Row i maps to byte i / 8 and bit i % 8; for example i = 13 reads bit 5 of the
                // second byte of each array. The name array must hold at least 32 entries.
                for (int i = 0; i < 32; i++) {
                    int stateIndex = i / 8;
                    int bitIndex = i % 8;
                    TroubleDetailInfo troubleDetailInfo = new TroubleDetailInfo(
                            arr[i],
                            DataUtil.getBooleanFrom(bstateOne[stateIndex],
                                    bitIndex),
                            DataUtil.getBooleanFrom(bstateTwo[stateIndex],
                                    bitIndex),
                            DataUtil.getBooleanFrom(bstateThree[stateIndex],
                                    bitIndex));
                    mlist.add(troubleDetailInfo);
                    tdAdapter.notifyDataSetChanged();
                }
                break;
            case TROUBLE_DIALOG_TYPE_DRIVER:
                mllEr4.setVisibility(View.VISIBLE);

                // For driver faults the states are single byte values, not arrays.
                Byte stateOne = (byte) map.get("stateOne");
                Byte stateTwo = (byte) map.get("stateTwo");
                Byte stateThree = (byte) map.get("stateThree");
                Byte stateFour = (byte) map.get("stateFour");
                // Converts the signed byte to the range 0 to 255 for display; for example -56
                // becomes 200, while 0 to 127 stay unchanged.
                int state4 = stateFour;
                if (state4 < 0) {
                    state4 += 256;
                } else {
                    state4 = stateFour;
                }
                rowV1.setText(R.string.ts_txt_trouble_detail_bit);
                rowV2.setText(R.string.ts_txt_trouble_detail_byte1);
                rowV3.setText(R.string.ts_txt_trouble_detail_byte2);
                rowV4.setText(R.string.ts_txt_trouble_detail_byte3);
                tsRow4Value.setText(String.valueOf(state4));
                // 异常状态列表
                ListView detailList = adview
                        .findViewById(R.id.ts_detailed_information_list);
                List<TroubleDetailInfo> mData = new ArrayList<TroubleDetailInfo>();
                TroubleDetailAdapter mAdapter = new TroubleDetailAdapter(this,
                        mData, R.layout.trouble_detail_item);
                detailList.setAdapter(mAdapter);

                /**
                 * 将每一行信息和每个状态位信息作为一个对象，添加到集合中
                 */
                for (int i = 0; i < 8; i++) {
                    TroubleDetailInfo troubleDetailInfo = new TroubleDetailInfo(
                            i + "",
                            DataUtil.getBooleanFrom(stateOne, i),
                            DataUtil.getBooleanFrom(stateTwo, i),
                            DataUtil.getBooleanFrom(stateThree, i));
                    mData.add(troubleDetailInfo);
                    mAdapter.notifyDataSetChanged();
                }
        }

    }

    /**
     * offset is the left margin in pixels where the cursor starts; currIndex is the page the
     * cursor currently sits under, compared in onPageSelected to choose the slide direction.
     */
    private int offset = 0;// 动画图片偏移量
    private int bmpW;// 动画图片宽度
    private int currIndex = 0;// 当前页卡编号
    private ImageView cursor;
    /**
     * ViewPager Adapter
     */
    class MyPagerAdapter extends PagerAdapter {
        public List<View> mListViews;

        public MyPagerAdapter(List<View> mListViews) {
            this.mListViews = mListViews;
        }

        /**
         * Removes the view from the pager but keeps it in the list, so instantiateItem can add the
         * same instance again later.
         */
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

        /**
         * Adds the stored view as the pager's first child and returns it as the page key.
         */
        @Override
        public Object instantiateItem(View arg0, int arg1) {
            ((ViewPager) arg0).addView(mListViews.get(arg1), 0);
            return mListViews.get(arg1);
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            return arg0 == (arg1);
        }

        @Override
        public void restoreState(Parcelable arg0, ClassLoader arg1) {
        }

        /**
         * Nothing is saved, and restoreState ignores its input, so page state is rebuilt from
         * onCreate.
         */
        @Override
        public Parcelable saveState() {
            return null;
        }

        @Override
        public void startUpdate(View arg0) {
        }

    }

    /**
     * ViewPager监听器
     */
    class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {
        /**
         * Distance in pixels between the cursor positions under tab 0 and tab 1: the margin on
         * both sides of the indicator plus its width. With offset 195 and bmpW 100 this gives 490,
         * one tab width. It is computed once, when the listener is constructed.
         */
        int one = offset * 2 + bmpW;// 页卡1 -> 页卡2 偏移量

        @Override
        public void onPageScrollStateChanged(int arg0) {

        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {

        }

        @Override
        public void onPageSelected(int index) {
            // All titles are reset to grey first, so only the selected page's title ends up
            // highlighted.
            for (int i = 0; i < 2; i++) {
                mChildMenuTitle[i].setTextColor(Color.rgb(204, 204, 204));
            }
            mChildMenuTitle[index].setTextColor(Color.rgb(41, 85, 118));
            Animation anim = null;
            // Translations are relative to the cursor's matrix position; moving to page 1 slides
            // from 0 to one, back to page 0 from one to 0.
            switch (index) {
                case 0:
                    if (currIndex == 1) {
                        anim = new TranslateAnimation(one, 0, 0, 0);
                    }
                    break;
                case 1:
                    if (currIndex == 0) {
                        anim = new TranslateAnimation(0, one, 0, 0);
                    }
                    break;
            }
            // currIndex is updated before the animation starts so the next selection compares
            // against the new page.
            currIndex = index;
            // setFillAfter keeps the cursor at the end of the slide instead of snapping back.
            anim.setFillAfter(true);
            anim.setDuration(300);
            cursor.startAnimation(anim);
        }

    }

    /**
     * 初始化头标
     */
    private TextView[] mChildMenuTitle = new TextView[2];

    /**
     * Each title gets a listener holding its own page index, so a tap jumps the pager to that
     * page.
     */
    private void initTextView() {
        mChildMenuTitle[0] = (TextView) findViewById(R.id.param_menu_item0);
        mChildMenuTitle[1] = (TextView) findViewById(R.id.param_menu_item1);
        for (int i = 0; i < 2; i++)
            mChildMenuTitle[i].setOnClickListener(new MyOnClickListener(i));
    }

    /**
     * 初始化动画
     */
    private void initImageView() {
        cursor = (ImageView) findViewById(R.id.cursor);
        // The drawable is decoded only to read its width in pixels.
        bmpW = BitmapFactory.decodeResource(getResources(), R.drawable.param_menu_indicate).getWidth();// 获取图片宽度
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int screenW = dm.widthPixels;// 获取分辨率宽度
        // The area is the screen width less 100 pixels, split into two tabs, and the cursor is
        // centred in the first; for example screen 1080 and bmpW 100 give ((980 / 2) - 100) / 2 =
        // 195.
        offset = ((screenW - 100) / 2 - bmpW) / 2;// 计算偏移量
        Matrix matrix = new Matrix();
        matrix.postTranslate(offset, 0);
        cursor.setImageMatrix(matrix);// 设置动画初始位置
    }

    /**
     * Fills the header, four label/value pairs, the meaning and solution texts, and for elevator
     * faults the two sub-code rows.
     */
    private void initBaseView(View pageView) {
        TextView title1 = (TextView) pageView.findViewById(R.id.dialog_title1);
        TextView title2 = (TextView) pageView.findViewById(R.id.dialog_title2);
        TextView title3 = (TextView) pageView.findViewById(R.id.dialog_title3);
        TextView title4 = (TextView) pageView.findViewById(R.id.dialog_title4);
        TextView tvIndex = (TextView) pageView.findViewById(R.id.tv_index);
        TextView tvTime = (TextView) pageView.findViewById(R.id.tv_time);
        TextView tvCode = (TextView) pageView.findViewById(R.id.tv_code);
        TextView text1 = (TextView) pageView.findViewById(R.id.dialog_text1);
        TextView text2 = (TextView) pageView.findViewById(R.id.dialog_text2);
        TextView text3 = (TextView) pageView.findViewById(R.id.dialog_text3);
        TextView text4 = (TextView) pageView.findViewById(R.id.dialog_text4);

        // The list position comes from a separate "index" extra, defaulting to 0 when absent.
        int errorIndex = getIntent().getIntExtra("index", 0);
        tvIndex.setText(errorIndex + "");
        // Replacing the space puts the date and time parts on separate lines.
        tvTime.setText(((String) map.get("errorTime")).replace(" ", "\n"));
        tvCode.setText((String) map.get("errorCode"));

        TextView tvErrorMeaning = (TextView) pageView
                .findViewById(R.id.trouble_code_meaning);
        TextView tvCommonKey = (TextView) pageView
                .findViewById(R.id.common_solution);
        View tableRowC0 = pageView.findViewById(R.id.table_row_c0);
        View tableRowC1 = pageView.findViewById(R.id.table_row_c1);

        TextView tvSubcodeC0 = (TextView) pageView
                .findViewById(R.id.trouble_subcode_c0);
        TextView tvSubcodeC1 = (TextView) pageView
                .findViewById(R.id.trouble_subcode_c1);

        // The stored "pattern" preference is passed to both the CSV loader and the JSON loader.
        String pattern = PrefUtil.getInstance(this).get("pattern");

        int type = (int) map.get("errorType");
        switch (type) {
            case TROUBLE_DIALOG_TYPE_ELEVATOR:
                tableRowC0.setVisibility(View.VISIBLE);
                tableRowC1.setVisibility(View.VISIBLE);

                // The static CSVFile.mErrorData list is emptied before the file object is built
                // and again after the lookups at the end of this case, so no entries from this
                // lookup remain afterward.
                CSVFile.mErrorData.clear();

                // The asset name depends on Definition.LANGUAGE_TAG, so the texts follow that
                // language tag.
                String errorName = "_ER_" + Definition.LANGUAGE_TAG + ".txt";

                CSVFile errorCSVFile = new CSVFile("error", this.getAssets(), errorName, pattern);

                title1.setText(R.string.ts_txt_floor);
                title2.setText(R.string.ts_txt_direction);
                title3.setText(R.string.ts_txt_elevator_speed);
                title4.setVisibility(View.GONE);
                text1.setText((String) map.get("floor"));
                int dir = (int) map.get("direction");
                String direction;
                // Direction code 0 shows down, 2 shows up, and any other value, including 1, shows
                // the no-direction text.
                switch (dir) {
                    case 0:
                        direction = getResources().getString(
                                R.string.ts_txt_direction_down);
                        break;
                    case 2:
                        direction = getResources().getString(
                                R.string.ts_txt_direction_up);
                        break;
                    default:
                        direction = getResources().getString(
                                R.string.ts_txt_direction_no);
                        break;
                }
                text2.setText(direction);
                text3.setText((String) map.get("speed"));
                text4.setVisibility(View.GONE);

                // The record needs at least three fields: index 1 holds the meaning and 2 the
                // solution, with "-LF-" markers removed. A null result falls back to the default
                // strings.
                String[] errorRecord = errorCSVFile.getTroubleRecord((String) map.get("errorCode"), 1);
                if (errorRecord != null) {
                    tvErrorMeaning.setText(errorRecord[1].replace("-LF-", ""));
                    tvCommonKey.setText(errorRecord[2].replace("-LF-", ""));
                } else {
                    tvErrorMeaning.setText(R.string.ts_txt_default_code_meaning);
                    tvCommonKey.setText(R.string.ts_txt_default_common_solution);
                }

                String c0DefinitionFilename = "ER_C0";
                String c1DefinitionFilename = "ER_C1";
                JSONObject errorC0Definition = FileUtils.getJsonObject(pattern, c0DefinitionFilename);
                JSONObject errorC1Definition = FileUtils.getJsonObject(pattern, c1DefinitionFilename);

                // Sub-codes default to "0" when the key is absent, and "0" then becomes an empty
                // string, so an absent or zero code is looked up under the key "" and shown only
                // if that lookup succeeds.
                String fault_c0 = "0", fault_c1 = "0";
                if (map.containsKey("c0")) {
                    fault_c0 = map.get("c0").toString();
                }
                if (map.containsKey("c1")) {
                    fault_c1 = map.get("c1").toString();
                }
                if ("0".equals(fault_c0)) fault_c0 = "";
                if ("0".equals(fault_c1)) fault_c1 = "";

                try {
                    // Looks up the sub-code under "ER" plus the fault code; for example code "12"
                    // with c0 5 reads key "5" of the "ER12" object and shows "[5]" followed by its
                    // text.
                    String msg_C0 = errorC0Definition.getJSONObject("ER" + map.get("errorCode")).getString(fault_c0);
                    String sc0 = String.format("[%s]%s", fault_c0, msg_C0);
                    tvSubcodeC0.setText(sc0);
                } catch (Exception e) {
                    e.printStackTrace();
                    if (fault_c0.length() > 0)
                        tvSubcodeC0.setText(String.format("[%s]", fault_c0));
                }
                try {
                    String msg_C1 = errorC1Definition.getJSONObject("ER" + map.get("errorCode")).getString(fault_c1);
                    // A found C1 text is shown with the code in parentheses, while the fallback
                    // below uses square brackets.
                    String sc1 = String.format("(%s)%s", fault_c1, msg_C1);
                    tvSubcodeC1.setText(sc1);
                } catch (Exception e) {
                    e.printStackTrace();
                    if (fault_c1.length() > 0)
                        tvSubcodeC1.setText(String.format("[%s]", fault_c1));
                }
                CSVFile.mErrorData.clear();

                break;
            case TROUBLE_DIALOG_TYPE_DRIVER:
                // Driver faults have no sub-codes, so both sub-code rows are hidden.
                tableRowC0.setVisibility(View.GONE);
                tableRowC1.setVisibility(View.GONE);
                // Same clear-load-lookup-clear order as the elevator case, on the static driver
                // fault list.
                CSVFile.mDriverFaultData.clear();

                String driverName = "_DF_" + Definition.LANGUAGE_TAG + ".txt";
                CSVFile driverCSVFile = new CSVFile("driver_fault", this.getAssets(), driverName, pattern);

                title1.setText(R.string.ts_txt_given_speed);
                title2.setText(R.string.ts_txt_feedback_speed);
                title3.setText(R.string.ts_txt_bus_voltage);
                title4.setText(R.string.ts_txt_electric_current);
                // These four values must be stored as Strings in the map, or the casts throw.
                text1.setText((String) map.get("givenSpeed"));
                text2.setText((String) map.get("feedbackSpeed"));
                text3.setText((String) map.get("busVoltage"));
                text4.setText((String) map.get("electricCurrent"));

                // Field indexes 1 and 2 of the record are used for meaning and solution, as in the
                // elevator case.
                String[] driverFaultRecord = driverCSVFile.getDriverTroubleRecord((String) map.get("errorCode"), 2);
                if (driverFaultRecord != null) {
                    tvErrorMeaning.setText(driverFaultRecord[1].replace("-LF-", ""));
                    tvCommonKey.setText(driverFaultRecord[2].replace("-LF-", ""));
                } else {
                    tvErrorMeaning.setText(R.string.ts_txt_default_code_meaning);
                    tvCommonKey.setText(R.string.ts_txt_default_common_solution);
                }
                CSVFile.mDriverFaultData.clear();

                break;
        }
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // Only a press that starts outside the window closes the activity; every event is reported
        // as handled by returning true.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {

            // 点击了窗口之外的位置时关闭
            if (isOutOfBounds(this, event))
                finish();

        }

        return true;

    }

    // 判断触摸点是否在窗口之外
    private boolean isOutOfBounds(Activity context, MotionEvent event) {
        // Touch coordinates are relative to the window, so values below zero or past the decor
        // view size lie outside; the slop margin keeps touches at the edge from counting. With
        // slop 16 and width 800, x = 810 is inside and x = 820 is outside.
        final int x = (int) event.getX();
        final int y = (int) event.getY();
        final int slop = ViewConfiguration.get(context).getScaledWindowTouchSlop();
        final View decorView = context.getWindow().getDecorView();
        return (x < -slop) || (y < -slop)
                || (x > (decorView.getWidth() + slop))
                || (y > (decorView.getHeight() + slop));
    }

    /**
     * Holds a fixed page index per title; setCurrentItem then fires onPageSelected when the page
     * actually changes, which moves the cursor.
     */
    class MyOnClickListener implements View.OnClickListener {
        private int index = 0;

        public MyOnClickListener(int i) {
            index = i;
        }

        @Override
        public void onClick(View v) {
            mPager.setCurrentItem(index);
        }
    }
}
