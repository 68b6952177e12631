/*
 * Runs one self-study chosen by the "type" extra: 0 uses HoiswayStudy, 1 and 3 use MotorStudy with
 * mode 1 or 0, and 2 uses WeighStudy. onCreate loads the prompt pages for that type from the
 * assets document into mContentOfPage and shows them. It then creates the matching helper and, for
 * type 2, wires preset-parameter buttons and an empty/full radio group. The start button checks
 * the Bluetooth service, asks for confirmation in an ESDialog, then calls the start method chosen
 * by mStudyType. Any other type creates no helper, and confirming it does nothing.
 */
package com.talnoria.expertsystem.mobile.activities.selfstudy;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.talnoria.expertsystem.mobile.R;
import com.talnoria.expertsystem.mobile.activities.selfstudy.selfstudyitems.HoiswayStudy;
import com.talnoria.expertsystem.mobile.activities.selfstudy.selfstudyitems.MotorStudy;
import com.talnoria.expertsystem.mobile.activities.selfstudy.selfstudyitems.WeighStudy;
import com.talnoria.expertsystem.mobile.base.BaseActivity;
import com.talnoria.expertsystem.mobile.common.CommonUtil;
import com.talnoria.expertsystem.mobile.common.Definition;
import com.talnoria.expertsystem.mobile.data.LiftDataReaderUtil;
import com.talnoria.expertsystem.mobile.dialog.ESDialog;

public class SelfstudyRunningActivity extends BaseActivity {

    /**
     * Prompt document index used for both type 1 and type 3. Type 0 uses index 5 directly.
     */
    private static final int MOTOR_SELF_LEARNING = 0x03;

    private static final int EXPRESS_DEBUGGING = 0x05;
    /**
     * NODE_INIT is six characters long, which matches the fixed start offset 6 in getInitNote.
     * NODE_STATIC marks where that note ends.
     */
    private static final String NODE_INIT = "-INIT-";
    private static final String NODE_STATIC = "-STATIC-";

    /**
     * 分层提示的内容
     */
    private String[] mContentOfPage;

    /**
     * Kept so the confirm dialog knows which helper to start. Only the helper for this type is
     * non-null.
     */
    private int mStudyType;
    private HoiswayStudy mHoiswayStudy;
    private MotorStudy mMotorStudy;
    private WeighStudy mWeighStudy;

    private RadioGroup mStudyRadioGroup;
    private Button mBtnSwitchWeighing;
    private Button mBtnSjtWeighing150;
    private Button mBtnSjtWeighing300;
    private Button mBtnWeighingPositive;
    private Button mBtnWeighingNegative;
    // 传入设备是否处于满载状态 ：1 = 满载； 0 = 空载
    private int mWeighingType = 0;
    /**
     * 称重按键监听
     */
    private View.OnClickListener mBtnOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            if (view != null) {
                // Weighing buttons need a usable Bluetooth service. Without one, only a toast is
                // shown and nothing is uploaded.
                if (!CommonUtil.isBluetoothService(mBluetoothService)) {
                    displayToast(getString(R.string.setting_not_connected));
                    return;
                } else {

                    // Each button sends its own preset int array from resources through
                    // WeighStudy. mWeighStudy is set here because these listeners are wired only
                    // in the type 2 branch.
                    if (view.equals(mBtnSwitchWeighing)) {
                        int[] strArr = getResources().getIntArray(R.array.comfortdebugging_weigh_switchweighing);
                        mWeighStudy.uploadWeighParameter(strArr);
                    } else if (view.equals(mBtnSjtWeighing150)) {
                        int[] strArr = getResources().getIntArray(R.array.comfortdebugging_weigh_sjtweighing150);
                        mWeighStudy.uploadWeighParameter(strArr);
                    } else if (view.equals(mBtnSjtWeighing300)) {
                        int[] strArr = getResources().getIntArray(R.array.comfortdebugging_weigh_sjtweighing300);
                        mWeighStudy.uploadWeighParameter(strArr);
                    } else if (view.equals(mBtnWeighingPositive)) {
                        int[] strArr = getResources().getIntArray(R.array.comfortdebugging_weigh_weighingpositive);
                        mWeighStudy.uploadWeighParameter(strArr);
                    } else if (view.equals(mBtnWeighingNegative)) {
                        int[] strArr = getResources().getIntArray(R.array.comfortdebugging_weigh_weighingnegative);
                        mWeighStudy.uploadWeighParameter(strArr);
                    }
                }
            }
        }
    };

    // 自学习提示文信息
    private static String NOTE_STR1;
    /**
     * These static fields are refreshed in every onCreate, before getInitNote reads them as
     * keywords to colour.
     */
    private static String NOTE_STR2;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_selfstudy_running);
        // Must run before the type 1 branch below calls getInitNote.
        NOTE_STR1 = getString(R.string.selfstudy_note_str1);
        NOTE_STR2 = getString(R.string.selfstudy_note_str2);

        TextView tvInfo1 = (TextView) findViewById(R.id.selfstudy_content1);
        TextView tvInfo2 = (TextView) findViewById(R.id.selfstudy_content2);
        ScrollView recycler1 = (ScrollView) findViewById(R.id.selfstudy_content_container1);
        ScrollView recycler2 = (ScrollView) findViewById(R.id.selfstudy_content_container2);

        Button selfstudy_running_button = (Button) findViewById(R.id.selfstudy_running_button);

        LinearLayout container_for_weigh = (LinearLayout) findViewById(R.id.container_for_weigh);

        Intent intent = getIntent();
        int intValue = intent.getIntExtra("type", 0);
        mStudyType = intValue;
        // Type 0 joins all pages of prompt 5, with no separator, into the first text area.
        if (intValue == 0) {
            setupData(5);
            StringBuffer str1 = new StringBuffer();
            for (int i = 0; i < mContentOfPage.length; i++) {
                str1.append(mContentOfPage[i]);
            }
            tvInfo1.setText(str1.toString());
            recycler1.setVisibility(View.VISIBLE);
            recycler2.setVisibility(View.GONE);
            container_for_weigh.setVisibility(View.GONE);

            mHoiswayStudy = new HoiswayStudy(SelfstudyRunningActivity.this);
            // getTotalFloor is called at once, before the user confirms the study.
            mHoiswayStudy.getTotalFloor();
        } else if (intValue == 1) {
            // Type 1 shows only the note cut from the second page. judgetAutoTuneModeSel also
            // receives the pages and the view, with mode 1.
            setupData(MOTOR_SELF_LEARNING);
            // 获取自学习提示信息内容
            tvInfo1.setText(getInitNote());
            recycler1.setVisibility(View.VISIBLE);
            recycler2.setVisibility(View.GONE);
            container_for_weigh.setVisibility(View.GONE);

            mMotorStudy = new MotorStudy(SelfstudyRunningActivity.this);
            mMotorStudy.judgetAutoTuneModeSel(mContentOfPage, tvInfo1, 1);

        } else if (intValue == 3) {
            // Type 3 shows the first page and passes mode 0 where type 1 passes 1.
            setupData(MOTOR_SELF_LEARNING);
            tvInfo1.setText(mContentOfPage[0]);
            recycler1.setVisibility(View.VISIBLE);
            recycler2.setVisibility(View.GONE);
            container_for_weigh.setVisibility(View.GONE);

            mMotorStudy = new MotorStudy(SelfstudyRunningActivity.this);
            mMotorStudy.judgetAutoTuneModeSel(mContentOfPage, tvInfo1, 0);

        } else if (intValue == 2) {
            // Type 2 uses the second text area and leaves container_for_weigh as the layout
            // defines it.
            mWeighStudy = new WeighStudy(SelfstudyRunningActivity.this);
            tvInfo2.setText(R.string.selfstudy_weigh_txt);
            recycler1.setVisibility(View.GONE);
            recycler2.setVisibility(View.VISIBLE);

            mBtnSwitchWeighing = (Button) findViewById(R.id.comfortdebugging_weigh_btn_switch_weighing);
            mBtnSjtWeighing150 = (Button) findViewById(R.id.comfortdebugging_weigh_btn_sjt_150_weighing);
            mBtnSjtWeighing300 = (Button) findViewById(R.id.comfortdebugging_weigh_btn_sjt_300_weighing);
            mBtnWeighingPositive = (Button) findViewById(R.id.comfortdebugging_weigh_btn_0_10_weighing);
            mBtnWeighingNegative = (Button) findViewById(R.id.comfortdebugging_weigh_btn_10_10_weighing);
            mStudyRadioGroup = (RadioGroup) findViewById(R.id.study_radioGroup);

            mBtnSwitchWeighing.setOnClickListener(mBtnOnClickListener);
            mBtnSjtWeighing150.setOnClickListener(mBtnOnClickListener);
            mBtnSjtWeighing300.setOnClickListener(mBtnOnClickListener);
            mBtnWeighingPositive.setOnClickListener(mBtnOnClickListener);
            mBtnWeighingNegative.setOnClickListener(mBtnOnClickListener);


            mStudyRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    // Any other checked id keeps the previous value, so mWeighingType stays 0
                    // (empty) until the full option is chosen.
                    int radioID = group.getCheckedRadioButtonId();
                    if (R.id.empty_study == radioID) {
                        mWeighingType = 0;
                    } else if (R.id.full_study == radioID) {
                        mWeighingType = 1;
                    }
                }
            });
        }
        /**
         * 开始自学习
         */
        selfstudy_running_button.setOnClickListener(new SelfstudyOnClickListener());
    }

    /**
     * 根据传入的 num 从assets获取提示的内容
     *
     * @param num
     */
    private void setupData(int num) {
        // Walks the assets document to prompt num, then to its situation list. mContentOfPage is
        // replaced by an array of that list's size, holding each situation's text in order.
        int length = LiftDataReaderUtil.getInstance(getResources().getAssets()).getDocuments().mPromptData.get(num).mExplainData.mSituationData.size();
        String[] contentOfpages = new String[length];
        this.mContentOfPage = new String[length];
        for (int i = 0; i < length; i++) {
            this.mContentOfPage[i] = LiftDataReaderUtil.getInstance(getResources().getAssets()).getDocuments().mPromptData.get(num).
                    mExplainData.mSituationData.get(i).mSituationText;
            contentOfpages[i] = LiftDataReaderUtil.getInstance(getResources().getAssets()).getDocuments().mPromptData.get(num).
                    mExplainData.mSituationData.get(i).mSituationName;
        }
    }

    /**
     * Needs at least two pages and NODE_STATIC in the second one. Without the marker, indexOf
     * gives -1 and substring throws StringIndexOutOfBoundsException.
     */
    private SpannableString getInitNote() {
        String all = this.mContentOfPage[1];
        final String str1 = all.substring(6, all.indexOf(NODE_STATIC));
        SpannableString ss;
        // Only in Chinese mode are NOTE_STR1 and NOTE_STR2 coloured red. Otherwise the note is
        // returned plain.
        if (Definition.IS_CHINESE) {
            ss = setNoteRed(str1, true, false, false, NOTE_STR1, NOTE_STR2);
        } else {
            ss = new SpannableString(str1);
        }
        return ss;
    }

    /**
     * Only the first occurrence of each keyword is styled, and a keyword that is not found is
     * skipped. Example: content "abcKEYdef" with key "KEY" gives start 3 and end 6, so the span
     * [3, 6) covers KEY.
     */
    private SpannableString setNoteRed(String content, boolean isRed, boolean isBold, boolean isLarge, String... keyWords) {
        SpannableString ss = new SpannableString(content);
        for (String key : keyWords) {
            int start1 = content.indexOf(key);
            int end1;
            end1 = ("" + key).length() + start1;
            if (start1 != -1) {
                if (isRed) {
                    ss.setSpan(new ForegroundColorSpan(Color.RED), start1, end1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                if (isBold) {
                    ss.setSpan(new StyleSpan(Typeface.BOLD), start1, end1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                if (isLarge) {
                    // The size is 22 in dip units because the second argument is true.
                    ss.setSpan(new AbsoluteSizeSpan(22, true), start1, end1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
        }
        return ss;
    }

    @Override
    protected void close() {
        finish();
    }

    class SelfstudyOnClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {

            // Starting is refused with a toast when no usable Bluetooth service exists.
            if (!CommonUtil.isBluetoothService(mBluetoothService)) {
                displayToast(getString(R.string.setting_not_connected));
                return;
            } else {
                // 用户确认自学习操作
                ESDialog dialog = new ESDialog(SelfstudyRunningActivity.this);
                dialog.setTitle(R.string.setupwizard_dialog_prompt);
                dialog.setMessage(R.string.self_study_confirm);
                dialog.setImage(R.drawable.es_dialog_confirm);
                dialog.setPositiveButton(R.string.setting_btn_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface arg0, int arg1) {
                        // This dispatch must match the branches in onCreate: types 1 and 3 both
                        // call startAngleStudy with 1 or 0, and type 2 passes the radio group's
                        // current weighing type.
                        if (mStudyType == 0) {
                            mHoiswayStudy.startStudy();
                        } else if (mStudyType == 1) {
                            mMotorStudy.startAngleStudy(1);
                        } else if (mStudyType == 3) {
                            mMotorStudy.startAngleStudy(0);
                        } else if (mStudyType == 2) {
                            mWeighStudy.startSelfLearning(mWeighingType);
                        }

                    }
                });
                // The cancel handler itself does nothing.
                dialog.setNeutralButton(R.string.setting_btn_cancel,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface arg0, int arg1) {
                            }
                        });
                dialog.show();
            }
        }
    }

}
