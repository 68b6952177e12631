/*
 * Shows one fault record, passed in as a serializable map under the intent extra "info", on two
 * swipeable pages: a summary page with code, time, running values and the looked-up meaning and
 * solution, and a detail page of per-bit state flags. The map's "errorType" picks elevator (0) or
 * driver (1) labels and keys on both pages. onCreate reads the map first, then measures the
 * cursor, wires the two title tabs and builds both page views before handing them to the pager.
 * Selecting a page recolors the titles and slides the cursor under the selected one. A touch
 * outside the window or Back closes the screen.
 */
package com.talnoria.expertsystem.mobile.activities.parameter.ibl6.erroranalysis;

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
import com.talnoria.expertsystem.mobile.common.util.PrefUtil;
import com.talnoria.expertsystem.mobile.error.TroubleDetailAdapter;
import com.talnoria.expertsystem.mobile.error.TroubleDetailInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 故障的详细信息
 */
public class ErrorInfoActivity extends BaseActivity {

    private ImageView cursor;// 动画图片
    private int bmpW;// 动画图片宽度
    private int offset = 0;// 动画图片偏移量
    private int currIndex = 0;// 当前页卡编号
    private ViewPager mPager;// 页卡内容
    private List<View> listViews; // Tab页面列表
    /**
     * Title tabs indexed like the pager pages: 0 is the summary and 1 the detail. The length of 2
     * is relied on by initTextView and onPageSelected.
     */
    private TextView[] mChildMenuTitle = new TextView[2];

    /**
     * Values of the map key "errorType". Both initBaseView and initDetailView switch on them, and
     * any other value leaves both pages with their layout defaults.
     */
    private static final int TROUBLE_DIALOG_TYPE_ELEVATOR = 0;
    private static final int TROUBLE_DIALOG_TYPE_DRIVER = 1;
    /**
     * Fault fields keyed by name. The elevator case reads byte[] states and the driver case reads
     * boxed Byte states under the same state keys, so the casts in initDetailView need value types
     * that match errorType.
     */
    private HashMap<String, Object> map;

    @SuppressWarnings({"rawtypes", "unchecked"})
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_error_info);

        // Must be read before the init methods below, because they all cast values out of it.
        map = (HashMap) getIntent().getSerializableExtra("info");
        // Runs before the page-change listener is created, because that listener computes its
        // slide distance from offset and bmpW when it is constructed.
        initImageView();
        initTextView();

        mPager = (ViewPager) findViewById(R.id.vPager);
        LayoutInflater mLi = this.getLayoutInflater();
        listViews = new ArrayList<View>();

        // Page 0 is the summary view and page 1 the detail view; this order matches the title tab
        // indices.
        View view = mLi.inflate(R.layout.activity_error_base, null);
        initBaseView(view);

        listViews.add(view);

        view = mLi.inflate(R.layout.activity_error_detail, null);
        initDetailView(view);

        listViews.add(view);
        mPager.setAdapter(new MyPagerAdapter(listViews));
        mPager.setCurrentItem(0);
        // Registered after setCurrentItem(0), so the initial selection does not reach
        // onPageSelected and the cursor keeps its initial matrix position.
        mPager.setOnPageChangeListener(new MyOnPageChangeListener());
    }

    private void initDetailView(View view) {
        TextView ts_dialog_trouble_detail_row1 = (TextView) view.findViewById(R.id.ts_dialog_trouble_detail_row1);
        TextView ts_dialog_trouble_detail_row2 = (TextView) view.findViewById(R.id.ts_dialog_trouble_detail_row2);
        TextView ts_dialog_trouble_detail_row3 = (TextView) view.findViewById(R.id.ts_dialog_trouble_detail_row3);
        TextView ts_dialog_trouble_detail_row4 = (TextView) view.findViewById(R.id.ts_dialog_trouble_detail_row4);
        TextView ts_row4_value = (TextView) view.findViewById(R.id.ts_row4_value);
        // This fourth state row is made visible only in the driver case.
        mllEr4 = (LinearLayout) view.findViewById(R.id.ll_er4);

        switch ((Integer) map.get("errorType")) {
            case TROUBLE_DIALOG_TYPE_ELEVATOR:
                ts_dialog_trouble_detail_row1.setText(R.string.ts_txt_trouble_detail_name);
                ts_dialog_trouble_detail_row2.setText(R.string.ts_txt_trouble_detail_state1);
                ts_dialog_trouble_detail_row3.setText(R.string.ts_txt_trouble_detail_state2);
                ts_dialog_trouble_detail_row4.setText(R.string.ts_txt_trouble_detail_state3);
                // Each state is a 4-byte array, giving 32 flags per state.
                byte[] troubleStateOne = (byte[]) map.get("stateOne");
                byte[] troubleStateTwo = (byte[]) map.get("stateTwo");
                byte[] troubleStateThree = (byte[]) map.get("stateThree");

                ListView list = (ListView) view.findViewById(R.id.ts_detailed_information_list);
                List<TroubleDetailInfo> li = new ArrayList<TroubleDetailInfo>();
                TroubleDetailAdapter adapter = new TroubleDetailAdapter(this, li, R.layout.trouble_detail_item);
                list.setAdapter(adapter);

                String[] names = getResources().getStringArray(R.array.elevator_trouble_detail_name);
                // Entry i reads bit i % 8 of byte i / 8 from each state array; for i = 13 that is
                // bit 5 of byte 1. This needs at least 32 names and four bytes per state.
                for (int i = 0; i < 32; i++) {
                    int q = i / 8;
                    int r = i % 8;
                    li.add(new TroubleDetailInfo(names[i], DataUtil.getBooleanFrom(troubleStateOne[q], r), DataUtil
                            .getBooleanFrom(troubleStateTwo[q], r), DataUtil.getBooleanFrom(troubleStateThree[q], r)));
                    // The adapter already holds li, so this call refreshes the list once for each
                    // appended row.
                    adapter.notifyDataSetChanged();
                }

                break;
            case TROUBLE_DIALOG_TYPE_DRIVER:
                mllEr4.setVisibility(View.VISIBLE);

                // Driver states are single boxed Bytes, so a byte[] stored under these keys would
                // fail the cast.
                byte troubleStateOne1 = (Byte) map.get("stateOne");
                byte troubleStateTwo1 = (Byte) map.get("stateTwo");
                byte troubleStateThree1 = (Byte) map.get("stateThree");
                byte troubleStateFour1 = (Byte) map.get("stateFour");

                ts_dialog_trouble_detail_row1.setText(R.string.ts_txt_trouble_detail_bit);
                ts_dialog_trouble_detail_row2.setText(R.string.ts_txt_trouble_detail_byte1);
                ts_dialog_trouble_detail_row3.setText(R.string.ts_txt_trouble_detail_byte2);
                ts_dialog_trouble_detail_row4.setText(R.string.ts_txt_trouble_detail_byte3);
                // String.valueOf(byte) prints the signed value, so a raw 0xF0 shows as -16.
                ts_row4_value.setText(String.valueOf(troubleStateFour1));
                ListView list1 = (ListView) view.findViewById(R.id.ts_detailed_information_list);
                List<TroubleDetailInfo> li1 = new ArrayList<TroubleDetailInfo>();
                TroubleDetailAdapter adapter1 = new TroubleDetailAdapter(this, li1, R.layout.trouble_detail_item);
                list1.setAdapter(adapter1);

                int a = 0;
                // Eight rows, one per bit position 0 to 7, each labelled with its bit number. The
                // rows take bits from the first three state bytes only.
                while (a < 8) {
                    li1.add(new TroubleDetailInfo(a + "", DataUtil.getBooleanFrom(troubleStateOne1, a), DataUtil
                            .getBooleanFrom(troubleStateTwo1, a), DataUtil.getBooleanFrom(troubleStateThree1, a)));
                    adapter1.notifyDataSetChanged();
                    a++;
                }
                break;
            default:
                break;
        }
    }

    private LinearLayout mllEr4;

    private void initImageView() {
        cursor = (ImageView) findViewById(R.id.cursor);
        // The indicator drawable is decoded only to read its pixel width.
        bmpW = BitmapFactory.decodeResource(getResources(), R.drawable.param_menu_indicate).getWidth();// 获取图片宽度
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int screenW = dm.widthPixels;// 获取分辨率宽度
        // 计算偏移量
        offset = ((screenW - 100) / 2 - bmpW) / 2;
        Matrix matrix = new Matrix();
        matrix.postTranslate(offset, 0);
        cursor.setImageMatrix(matrix);// 设置动画初始位置
    }

    /**
     * 标题
     */
    private void initTextView() {
        // Tab i selects page i through MyOnClickListener; the resulting onPageSelected call does
        // the recoloring and moves the cursor.
        mChildMenuTitle[0] = (TextView) findViewById(R.id.param_menu_item0);
        mChildMenuTitle[1] = (TextView) findViewById(R.id.param_menu_item1);
        for (int i = 0; i < 2; i++) {
            mChildMenuTitle[i].setOnClickListener(new MyOnClickListener(i));
        }
    }

    /**
     * @param baseView 基本信息
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    private void initBaseView(View baseView) {
        TextView dialog_title1 = (TextView) baseView.findViewById(R.id.dialog_title1);
        TextView dialog_title2 = (TextView) baseView.findViewById(R.id.dialog_title2);
        TextView dialog_title3 = (TextView) baseView.findViewById(R.id.dialog_title3);
        TextView dialog_title4 = (TextView) baseView.findViewById(R.id.dialog_title4);
        TextView tv_index = (TextView) baseView.findViewById(R.id.tv_index);
        TextView tv_time = (TextView) baseView.findViewById(R.id.tv_time);
        TextView tv_code = (TextView) baseView.findViewById(R.id.tv_code);
        TextView dialog_text1 = (TextView) baseView.findViewById(R.id.dialog_text1);
        TextView dialog_text2 = (TextView) baseView.findViewById(R.id.dialog_text2);
        TextView dialog_text3 = (TextView) baseView.findViewById(R.id.dialog_text3);
        TextView dialog_text4 = (TextView) baseView.findViewById(R.id.dialog_text4);

        // The shown index defaults to 0 when the intent carries no "index" extra.
        tv_index.setText(getIntent().getIntExtra("index", 0) + "");
        String time = (String) map.get("errorTime");
        // The space between the date and the clock time becomes a line break, so the time takes
        // two lines.
        tv_time.setText(time.replace(" ", "\n"));
        String troubleCode = (String) map.get("errorCode");
        tv_code.setText(troubleCode);

        TextView mTroubleCodeMeaning = (TextView) baseView.findViewById(R.id.trouble_code_meaning);
        TextView mCommonSolution = (TextView) baseView.findViewById(R.id.common_solution);

        // Asset name suffixes follow the current language tag: _DF_ for the driver fault table and
        // _ER_ for the elevator error table. Both tables are built with the stored "pattern"
        // preference.
        String ls = "_DF_" + Definition.LANGUAGE_TAG + ".txt";
        String ls2 = "_ER_" + Definition.LANGUAGE_TAG + ".txt";
        String pattern = PrefUtil.getInstance(this).get("pattern");

        // Both tables are built before the switch, although each case reads only one of them.
        CSVFile mTroubleStringDrive = new CSVFile("driver_fault", this.getAssets(), ls, pattern);

        CSVFile mTroubleStringE = new CSVFile("error", this.getAssets(), ls2, pattern);
        switch ((Integer) map.get("errorType")) {
            case TROUBLE_DIALOG_TYPE_ELEVATOR:
                String[] troubleRecord = null;
                dialog_title1.setText(R.string.ts_txt_floor);
                dialog_title2.setText(R.string.ts_txt_direction);
                dialog_title3.setText(R.string.ts_txt_elevator_speed);
                // Elevator records fill only three value rows, so the title and the text of row 4
                // are both hidden.
                dialog_title4.setVisibility(View.GONE);

                dialog_text1.setText((String) map.get("floor"));

                // 0 maps to the down text and 2 to the up text. Every other value, including 1 from
                // ErrorRecordLogic, shows the no-direction text.
                int direction = (Integer) map.get("direction");
                String t = null;
                if (direction == 0) {
                    t = getResources().getString(R.string.ts_txt_direction_down);
                } else if (direction == 2) {
                    t = getResources().getString(R.string.ts_txt_direction_up);
                } else {
                    t = getResources().getString(R.string.ts_txt_direction_no);
                }
                dialog_text2.setText(t);
                dialog_text3.setText((String) map.get("speed"));
                dialog_text4.setVisibility(View.GONE);

                // 设置故障说明,解决办法
                troubleRecord = mTroubleStringE.getTroubleRecord(troubleCode, 1);
                // Fields 1 and 2 of a found record become meaning and solution, with "-LF-"
                // markers removed. A null record falls back to the default strings.
                if (troubleRecord != null) {
                    mTroubleCodeMeaning.setText(troubleRecord[1].replace("-LF-", ""));
                    mCommonSolution.setText(troubleRecord[2].replace("-LF-", ""));
                } else {
                    mTroubleCodeMeaning.setText(R.string.ts_txt_default_code_meaning);
                    mCommonSolution.setText(R.string.ts_txt_default_common_solution);
                }
                break;
            case TROUBLE_DIALOG_TYPE_DRIVER:
                String[] troubleRecord1 = null;
                dialog_title1.setText(R.string.ts_txt_given_speed);
                dialog_title2.setText(R.string.ts_txt_feedback_speed);
                dialog_title3.setText(R.string.ts_txt_bus_voltage);
                dialog_title4.setText(R.string.ts_txt_electric_current);
                // Values are shown exactly as the strings stored in the map, with no formatting
                // here.
                dialog_text1.setText((String) map.get("givenSpeed"));
                dialog_text2.setText((String) map.get("feedbackSpeed"));
                dialog_text3.setText((String) map.get("busVoltage"));
                dialog_text4.setText((String) map.get("electricCurrent"));

                // 设置故障说明,解决办法
                troubleRecord1 = mTroubleStringDrive.getTroubleRecord((String) map.get("errorCode"), 2);
                // Driver lookups pass 2 instead of 1 as the second argument and take the solution
                // from field 3 instead of field 2. The fallback to the default strings matches the
                // elevator case.
                if (troubleRecord1 != null) {
                    mTroubleCodeMeaning.setText(troubleRecord1[1].replace("-LF-", ""));
                    mCommonSolution.setText(troubleRecord1[3].replace("-LF-", ""));
                } else {
                    mTroubleCodeMeaning.setText(R.string.ts_txt_default_code_meaning);
                    mCommonSolution.setText(R.string.ts_txt_default_common_solution);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Captures a tab index so that a tap jumps the pager to that page.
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

    @Override
    public void onBackPressed() {
        // Finishes without calling super, so any back handling in BaseActivity is skipped.
        finish();
    }

    // 点击窗口外部区域时关闭
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only ACTION_DOWN is checked, so a drag that starts inside never closes the screen. True
        // is returned for every event, which consumes all touches that reach the activity.
        final int action = event.getAction();
        if (action == MotionEvent.ACTION_DOWN) {
            if (isOutOfBounds(this, event)) {
                finish();
            }
        }
        return true;
    }

    private boolean isOutOfBounds(Activity context, MotionEvent event) {
        final int x = (int) event.getX();
        final int y = (int) event.getY();
        // The scaled window touch slop widens the bounds on every side. If slop were 16, x = -10
        // would still count as inside and x = -20 as outside.
        final int slop = ViewConfiguration.get(context).getScaledWindowTouchSlop();
        final View decorView = context.getWindow().getDecorView();
        return (x < -slop) || (y < -slop) || (x > (decorView.getWidth() + slop))
                || (y > (decorView.getHeight() + slop));
    }

    /**
     * Serves a fixed list of prebuilt page views, so no view is inflated while paging.
     */
    class MyPagerAdapter extends PagerAdapter {
        public List<View> mListViews;

        public MyPagerAdapter(List<View> mListViews) {
            this.mListViews = mListViews;
        }

        /**
         * Removes the view by position. The view itself stays in mListViews, so instantiateItem
         * can add it back.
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
         * Adds the page at child index 0 and returns the view itself as the page key, which
         * isViewFromObject then matches by identity.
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
         * No state is saved, so restoreState has nothing to apply.
         */
        @Override
        public Parcelable saveState() {
            return null;
        }

        @Override
        public void startUpdate(View arg0) {
        }
    }

    class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {
        /**
         * Distance between the two cursor positions: the centering offset on both sides plus the
         * cursor width. With the numbers from initImageView, 145 * 2 + 200 = 490. It is computed
         * once, when the listener is built.
         */
        int one = offset * 2 + bmpW;// 页卡1 -> 页卡2 偏移量

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {
        }

        @Override
        public void onPageScrollStateChanged(int arg0) {
        }

        @Override
        public void onPageSelected(int arg0) {
            // Resets both titles to gray, then marks the selected title blue.
            for (int i = 0; i < 2; i++) {
                mChildMenuTitle[i].setTextColor(Color.rgb(204, 204, 204));
            }
            mChildMenuTitle[arg0].setTextColor(Color.rgb(41, 85, 118));

            Animation animation = null;
            // Slides the cursor from the previous page's position to the new one. Only the moves
            // from 0 to 1 and from 1 to 0 build an animation.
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
                default:
                    break;
            }
            // Updated before the animation starts, so the next selection knows which side the
            // cursor is on.
            currIndex = arg0;
            animation.setFillAfter(true);// True:图片停在动画结束位置
            animation.setDuration(300);
            cursor.startAnimation(animation);
        }
    }
}
