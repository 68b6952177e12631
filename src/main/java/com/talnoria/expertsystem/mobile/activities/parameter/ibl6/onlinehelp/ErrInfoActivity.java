/*
 * Shows one fault record, passed in the "info" intent extra as a HashMap, on two swipeable pages.
 * The base page shows the record's index, time, code, context readings, and meaning and solution
 * text from asset tables. The detail page shows per-bit state tables. The map's errorType picks
 * elevator or driver-board content for both pages. Two tab titles and a sliding cursor image
 * follow the selected page. The screen closes on back or on a tap outside the window.
 */
package com.talnoria.expertsystem.mobile.activities.parameter.ibl6.onlinehelp;

import android.app.Activity;
import android.content.res.AssetManager;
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

public class ErrInfoActivity extends BaseActivity {

    /**
     * Values of the map's "errorType" entry; each init method switches on them.
     */
    private static final int TROUBLE_DIALOG_TYPE_ELEVATOR = 0;
    private static final int TROUBLE_DIALOG_TYPE_DRIVER = 1;

    private ImageView cursor = null;
    private ViewPager mPager = null;
    private int bmpW = 0;//动画图片宽度
    /**
     * Tab titles, indexed the same as the pager pages: 0 is the base page, 1 is the detail page.
     */
    private TextView[] mChildMenuTitle = new TextView[2];

    private int offset = 0;//动画图片偏移量
    private int currIndex = 0;//当前页卡编号

    /**
     * Page views in pager order; the adapter keeps this same list.
     */
    private List<View> listViews;

    /**
     * Fault record from the intent, read by every init method, so it is set before any of them
     * run.
     */
    private HashMap<String, Object> map;
    /**
     * Extra state row, shown only for driver faults.
     */
    private LinearLayout mllEr4;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_error_info);

        map = (HashMap<String, Object>) getIntent().getSerializableExtra("info");
        // Must run before MyOnPageChangeListener is built, because that listener computes its
        // slide distance from offset and bmpW when it is created.
        initImageView();
        initTextView();
        mPager = (ViewPager) findViewById(R.id.vPager);
        LayoutInflater mLi = getLayoutInflater();

        listViews = new ArrayList<View>();
        // The base page is added first so it lands at page 0, matching tab 0.
        View mllHeart = mLi.inflate(R.layout.activity_error_base, null);
        initBaseView(mllHeart);
        listViews.add(mllHeart);

        View mLlplace = mLi.inflate(R.layout.activity_error_detail, null);
        initDetailView(mLlplace);
        listViews.add(mLlplace);

        mPager.setAdapter(new MyPagerAdapter(listViews));
        mPager.setCurrentItem(0);
        mPager.setOnPageChangeListener(new MyOnPageChangeListener());
    }

    private void initDetailView(View detailView) {

        TextView title1 = (TextView) detailView.findViewById(R.id.ts_dialog_trouble_detail_row1);
        TextView title2 = (TextView) detailView.findViewById(R.id.ts_dialog_trouble_detail_row2);
        TextView title3 = (TextView) detailView.findViewById(R.id.ts_dialog_trouble_detail_row3);
        TextView title4 = (TextView) detailView.findViewById(R.id.ts_dialog_trouble_detail_row4);
        TextView value4 = (TextView) detailView.findViewById(R.id.ts_row4_value);

        mllEr4 = (LinearLayout)detailView.findViewById(R.id.ll_er4);
        // Unboxing needs "errorType" to be present as an Integer.
        int type = (Integer) map.get("errorType");
        switch (type) {
            case TROUBLE_DIALOG_TYPE_ELEVATOR:
                title1.setText(R.string.ts_txt_trouble_detail_name);
                title2.setText(R.string.ts_txt_trouble_detail_state1);
                title3.setText(R.string.ts_txt_trouble_detail_state2);
                title4.setText(R.string.ts_txt_trouble_detail_state3);

                // Elevator states arrive as byte arrays; the loop below reads indexes up to 3, so
                // each array needs at least 4 bytes.
                byte[] first = (byte[]) map.get("stateOne");
                byte[] second = (byte[]) map.get("stateTwo");
                byte[] three = (byte[]) map.get("stateThree");

                ListView lvTroubleDetail = (ListView) detailView.findViewById(R.id.ts_detailed_information_list);
                List<TroubleDetailInfo> dataList = new ArrayList<TroubleDetailInfo>();
                // The adapter is attached before the list is filled, so each notify makes the view
                // pick up the rows added so far.
                TroubleDetailAdapter adapter = new TroubleDetailAdapter(this, dataList, R.layout.trouble_detail_item);
                lvTroubleDetail.setAdapter(adapter);

                String[] details = getResources().getStringArray(R.array.elevator_trouble_detail_name);
                // Row i reads bit i%8 of byte i/8 from each state; for example i=13 reads bit 5 of
                // byte 1. The name array must hold at least 32 entries.
                for (int i = 0; i < 32; i++) {
                    dataList.add(new TroubleDetailInfo(details[i],
                            DataUtil.getBooleanFrom(first[i / 8], i % 8),
                            DataUtil.getBooleanFrom(second[i / 8], i % 8),
                            DataUtil.getBooleanFrom(three[i / 8], i % 8)));
                    adapter.notifyDataSetChanged();
                }
                break;

            case TROUBLE_DIALOG_TYPE_DRIVER:
                mllEr4.setVisibility(View.VISIBLE);
                // Driver states arrive as single Byte values, unlike the elevator byte arrays.
                byte driverFault0 = (Byte) map.get("stateOne");
                byte driverFault1 = (Byte) map.get("stateTwo");
                byte driverFault2 = (Byte) map.get("stateThree");
                // 转为无符号值
                int errorUnknown = (Byte) map.get("stateFour");
                // For example -1 becomes 255, so the value shown lies in 0..255.
                if (errorUnknown < 0) {
                    errorUnknown += 256;
                }

                title1.setText(R.string.ts_txt_trouble_detail_bit);
                title2.setText(R.string.ts_txt_trouble_detail_byte1);
                title3.setText(R.string.ts_txt_trouble_detail_byte2);
                title4.setText(R.string.ts_txt_trouble_detail_byte3);
                value4.setText(String.valueOf(errorUnknown));

                ListView lvTroubleDetailDriver = (ListView) detailView.findViewById(R.id.ts_detailed_information_list);
                List<TroubleDetailInfo> dataListDriver = new ArrayList<TroubleDetailInfo>();
                TroubleDetailAdapter adapterDriver = new TroubleDetailAdapter(this, dataListDriver, R.layout.trouble_detail_item);
                lvTroubleDetailDriver.setAdapter(adapterDriver);

                // One row per bit 0..7, labelled with the bit number and showing that bit from
                // each of the three fault bytes.
                for (int i = 0; i < 8; i++) {
                    dataListDriver.add(new TroubleDetailInfo(
                            "" + i,
                            DataUtil.getBooleanFrom(driverFault0, i),
                            DataUtil.getBooleanFrom(driverFault1, i),
                            DataUtil.getBooleanFrom(driverFault2, i)));
                    adapterDriver.notifyDataSetChanged();
                }

                break;
        }
    }

    private void initImageView() {
        cursor = (ImageView) findViewById(R.id.cursor);
        // The cursor drawable is decoded only to get its pixel width.
        bmpW = BitmapFactory.decodeResource(getResources(), R.drawable.param_menu_indicate).getWidth();
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Centres the cursor within half of (screen width minus 100); for example width 1080 and
        // bmpW 100 give ((980/2) - 100)/2 = 195.
        offset = ((dm.widthPixels - 100) / 2 - bmpW) / 2;
        Matrix matrix = new Matrix();
        matrix.postTranslate(offset, 0);
        cursor.setImageMatrix(matrix);// 设置动画初始位置
    }

    private void initTextView() {
        mChildMenuTitle[0] = (TextView) findViewById(R.id.param_menu_item0);
        mChildMenuTitle[1] = (TextView) findViewById(R.id.param_menu_item1);

        for (int i = 0; i < mChildMenuTitle.length; i++) {
            // Each listener carries its tab's index and switches the pager to that page.
            mChildMenuTitle[i].setOnClickListener(new MyOnClickListener(i));
        }
    }
    /*
     * 初始化视图
     */

    private void initBaseView(View detailView) {
        TextView title1 = (TextView) detailView.findViewById(R.id.dialog_title1);
        TextView title2 = (TextView) detailView.findViewById(R.id.dialog_title2);
        TextView title3 = (TextView) detailView.findViewById(R.id.dialog_title3);
        TextView title4 = (TextView) detailView.findViewById(R.id.dialog_title4);

        TextView index = (TextView) detailView.findViewById(R.id.tv_index);
        TextView time = (TextView) detailView.findViewById(R.id.tv_time);
        TextView code = (TextView) detailView.findViewById(R.id.tv_code);

        TextView text1 = (TextView) detailView.findViewById(R.id.dialog_text1);
        TextView text2 = (TextView) detailView.findViewById(R.id.dialog_text2);
        TextView text3 = (TextView) detailView.findViewById(R.id.dialog_text3);
        TextView text4 = (TextView) detailView.findViewById(R.id.dialog_text4);

        // Falls back to 0 when the intent carries no "index".
        index.setText("" + getIntent().getIntExtra("index", 0));
        time.setText((String) map.get("errorTime"));
        code.setText((String) map.get("errorCode"));

        // 故障码含义、子故障码及常用解决方法
        TextView troubleCodeMeaning = (TextView)detailView.findViewById(R.id.trouble_code_meaning);
        TextView troubleSubCode0 = (TextView)detailView.findViewById(R.id.trouble_subcode_c0);
        TextView troubleSubCode1= (TextView)detailView.findViewById(R.id.trouble_subcode_c1);
        TextView troubleCommonSolution = (TextView)detailView.findViewById(R.id.common_solution);
        View tvCO = (View)detailView.findViewById(R.id.table_row_c0);
        View tvC1 = (View)detailView.findViewById(R.id.table_row_c1);

        // Only the file suffixes are built here; the series pattern and a category name are passed
        // to CSVFile separately.
        String driverFile = "_DF_" + Definition.LANGUAGE_TAG + ".txt";
        String errorFile = "_ER_" + Definition.LANGUAGE_TAG + ".txt";

        AssetManager assets = getAssets();
        String pattern = PrefUtil.getInstance(this).get("pattern");
        CSVFile dfCsvFile = new CSVFile("driver_fault", assets, driverFile,pattern);
        CSVFile erCsvFile = new CSVFile("error", assets, errorFile,pattern);
    /* 电梯故障显示 floor  direction  speed
     * 驱动板 显示给定速度 反馈速度 母线电压 电流
     */
        int type = (Integer) map.get("errorType");
        switch (type) {
            case TROUBLE_DIALOG_TYPE_ELEVATOR:
                tvCO.setVisibility(View.VISIBLE);
                tvC1.setVisibility(View.VISIBLE);

                title1.setText(R.string.ts_txt_floor);
                title2.setText(R.string.ts_txt_direction);
                title3.setText(R.string.ts_txt_elevator_speed);
                title4.setVisibility(View.GONE);

                text1.setText((String) map.get("floor"));
                // Direction code 2 means up, 0 means down, and any other value means no direction.
                switch ((Integer) map.get("direction")) {
                    case 2:
                        text2.setText(getResources().getString(R.string.ts_txt_direction_up));
                        break;
                    case 0:
                        text2.setText(getResources().getString(R.string.ts_txt_direction_down));
                        break;
                    default:
                        text2.setText(getResources().getString(R.string.ts_txt_direction_no));
                        break;
                }
                text3.setText((String) map.get("speed"));
                text4.setVisibility(View.GONE);

                // 电梯故障故障码
                String erNo = (String) map.get("errorCode");
                // Returns the matching row or null; column 1 holds the meaning and column 2 the
                // common solution, and defaults are shown when no row is found.
                String[] erItems = erCsvFile.getTroubleRecord(erNo, 1);
                if (null != erItems) {
                    troubleCodeMeaning.setText(erItems[1]);
                    troubleCommonSolution.setText(erItems[2]);
                } else {
                    troubleCodeMeaning.setText(R.string.ts_txt_default_code_meaning);
                    troubleCommonSolution.setText(R.string.ts_txt_default_common_solution);
                }

                // 电梯子故障码
                JSONObject joC0 = FileUtils.getJsonObject(pattern, "ER_C0");
                JSONObject joC1 = FileUtils.getJsonObject(pattern, "ER_C1");

                // A missing sub-code defaults to "0", and "0" then becomes an empty string, so no
                // sub-code tag is shown for it.
                String c0 = "0";
                if(map.containsKey("c0")) c0= map.get("c0").toString();

                String c1 = "0";
                if(map.containsKey("c1")) c1 = map.get("c1").toString();

                if("0".equals(c0)) c0 = "";
                if("0".equals(c1)) c1 = "";

                // The text is looked up under the key "ER" plus the error code, then under the
                // sub-code. Any failure, such as a null JSON object or a missing key, lands in the
                // catch, which shows only the bare code in brackets and only when a sub-code
                // exists.
                try {
                    String fileContent = joC0.getJSONObject("ER"+map.get("errorCode")).getString(c0);
                    troubleSubCode0.setText(String.format("[%s]%s", c0,  fileContent));
                } catch (Exception e){
                    e.printStackTrace();
                    if(c0.length() > 0)
                        troubleSubCode0.setText(String.format("[%s]",  c0));
                }

                // Same lookup in the ER_C1 table for the second sub-code; on success the code is
                // wrapped in parentheses rather than brackets.
                try {
                    String fileContent = joC1.getJSONObject("ER"+map.get("errorCode")).getString(c1);
                    troubleSubCode1.setText(String.format("(%s)%s", c1, fileContent));
                } catch (Exception e) {
                    e.printStackTrace();
                    if(c1.length() > 0)
                        troubleSubCode1.setText(String.format("[%s]",  c1));
                }

                break;
            case TROUBLE_DIALOG_TYPE_DRIVER: // 驱动板
                // Driver faults have no sub-codes, so both sub-code rows are hidden.
                tvCO.setVisibility(View.GONE);
                tvC1.setVisibility(View.GONE);

                title1.setText(R.string.ts_txt_given_speed);
                title2.setText(R.string.ts_txt_feedback_speed);
                title3.setText(R.string.ts_txt_bus_voltage);
                title4.setText(R.string.ts_txt_electric_current);
                text1.setText((String) map.get("givenSpeed"));
                text2.setText((String) map.get("feedbackSpeed"));
                text3.setText((String) map.get("busVoltage"));
                text4.setText((String) map.get("electricCurrent"));

                // 驱动板故障表格
                String errCode = (String) map.get("errorCode");
                // Same null-or-row rule as the elevator lookup: column 1 holds the meaning and
                // column 2 the solution.
                String[] driverTroubleItems = dfCsvFile.getDriverTroubleRecord(errCode, 2);
                if (driverTroubleItems != null) {
                    troubleCodeMeaning.setText(driverTroubleItems[1]);
                    troubleCommonSolution.setText(driverTroubleItems[2]);
                } else {
                    troubleCodeMeaning.setText(R.string.ts_txt_default_code_meaning);
                    troubleCommonSolution.setText(R.string.ts_txt_default_common_solution);
                }

                break;
        }
    }

    class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {
        /**
         * Distance between the two cursor positions, 2*offset + bmpW; with offset 195 and bmpW 100
         * it is 490. It is fixed when the listener is built.
         */
        int one = offset * 2 + bmpW;

        @Override
        public void onPageScrollStateChanged(int arg0) {

        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {

        }

        @Override
        public void onPageSelected(int index) {
            // All tabs are greyed first, then only the selected one is highlighted.
            for (int i = 0; i < mChildMenuTitle.length; i++) {
                mChildMenuTitle[i].setTextColor(Color.rgb(204, 204, 204));
            }
            mChildMenuTitle[index].setTextColor(Color.rgb(41, 85, 118));

            Animation animation = null;
            // Page 0 reached from page 1 slides the cursor from one back to 0; page 1 reached from
            // page 0 slides it from 0 to one.
            switch (index) {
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
            // Updated only after the switch, since the switch needs the page being left.
            currIndex = index;
            // Fill-after keeps the cursor at its end position, because the animation does not move
            // the view itself.
            animation.setFillAfter(true);// True:图片停在动画结束位置
            animation.setDuration(300);
            cursor.startAnimation(animation);
        }

    }

    /**
     * ViewPager适配器
     */
    class MyPagerAdapter extends PagerAdapter {
        /**
         * Prebuilt page views; each view also serves as the page's key object.
         */
        public List<View> mListViews;

        public MyPagerAdapter(List<View> mListViews) {
            this.mListViews = mListViews;
        }

        @Override
        public void destroyItem(View collection, int position, Object arg2) {
            ((ViewPager) collection).removeView(mListViews.get(position));
        }

        @Override
        public void finishUpdate(View arg0) {
        }

        @Override
        public int getCount() {
            return mListViews.size();
        }

        @Override
        public Object instantiateItem(View collection, int position) {
            ((ViewPager) collection).addView(mListViews.get(position), 0);
            return mListViews.get(position);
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
            return null;
        }

        @Override
        public void startUpdate(View arg0) {

        }
    }

    class MyOnClickListener implements View.OnClickListener {
        private int index = 0;

        public MyOnClickListener(int i) {
            index = i;
        }

        @Override
        public void onClick(View v) {
            // Selecting the page fires onPageSelected, which recolours the tabs and slides the
            // cursor.
            mPager.setCurrentItem(index);
        }
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only a press that starts outside the window closes the screen. Every touch event is
        // reported as handled.
        if (event.getAction() == MotionEvent.ACTION_DOWN && isOutOfBounds(this, event)) {
            finish();
        }
        return true;
    }

    private boolean isOutOfBounds(Activity context, MotionEvent event) {
        final int x = (int) event.getX();
        final int y = (int) event.getY();
        final int slop = ViewConfiguration.get(context).getScaledWindowTouchSlop();
        final View decorView = context.getWindow().getDecorView();
        // A point counts as outside only past the decor view's edges plus the touch slop; for
        // example, with slop 10, x = -5 still counts as inside.
        return (x < -slop) || (y < -slop)
                || (x > (decorView.getWidth() + slop))
                || (y > (decorView.getHeight() + slop));
    }
}
