/*
 * Lets the user change one host setting with a wheel widget and send the new value to the board.
 * onCreate builds mParameters from the host_setting_parameter_ids resource and takes the chosen
 * index from the "position" extra. onResume asks for every parameter's current value, with replies
 * landing in mReadHandler, and builds the wheel view once. On confirm, the wheel result becomes
 * the parameter's current value and tryToUploadParameters sends it before the activity closes. The
 * same index selects both the intent's "dataItems" entry and the mParameters slot, so both lists
 * must be in the same order.
 */
package com.talnoria.expertsystem.mobile.activities.setting;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;

import com.talnoria.expertsystem.mobile.R;
import com.talnoria.expertsystem.mobile.data.Parameter;
import com.talnoria.expertsystem.mobile.views.WheelWidgetView;
import com.talnoria.expertsystem.mobile.views.wheelwidget.WheelView;

import java.util.ArrayList;
import java.util.HashMap;

public class HostSettingValueActivity extends HostSettingBaseActivity {

    private int mCurrentParameter;
    private WheelWidgetView mWheelWidgetView;
    private FrameLayout mainLayout;
    private WheelView[] mWheelViews;
    private Intent dataIntent;
    /**
     * 读取参数消息处理
     */
    protected Handler mReadHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Handles replies to the reads started in refreshParameterData. msg.what is used as
            // the index into mParameters, matching the i passed to initialParameterCurrentValue. A
            // null msg.obj means the read failed, so only a toast is shown and the stored value is
            // left as it was.
            if (msg.obj == null) {
                String message = getResources().getString(
                        com.talnoria.expertsystem.mobile.R.string.setupwizard_dialog_reddelay_failure);
                displayToast(message);
            } else {
                mParameters[msg.what].currentValue = (Long) msg.obj;
                updateParametersListItems(mParameters);
                int iPar = msg.what;
            }
        }
    };

    private WheelWidgetView.WheelOnClickListener mBtnClickListener = new WheelWidgetView.WheelOnClickListener() {
        @Override
        public void onPositiveBtnClick() {
            // here we can get the result value.
            for (int i = 0; i < mWheelViews.length; i++) {
                if (mWheelViews[i].getScrollingPerformed()) {
                    mWheelViews[i].finishScrolling();
                }
            }

            if (mParameters != null) {
                mParameters[mCurrentParameter].unsureValue = mWheelWidgetView.getResult();
                // A result of -101 leaves currentValue unchanged and nothing is uploaded. Any
                // other result is copied over and sent. The activity finishes in either case.
                if (mParameters[mCurrentParameter] != null && mParameters[mCurrentParameter].unsureValue != -101L) {

                    mParameters[mCurrentParameter].currentValue = mParameters[mCurrentParameter].unsureValue;
                    tryToUploadParameters();
                }
            }

            finish();
        }

        @Override
        public void onBackBtnClick() {
            finish();
        }

    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_parameterfinal);
        mainLayout = ((FrameLayout) findViewById(R.id.final_root));
        dataIntent = getIntent();
        String[] ids = getResources().getStringArray(R.array.host_setting_parameter_ids);

        mParametersNum = ids.length;
        mParameters = new Parameter[mParametersNum];
        for (int i = 0; i < mParametersNum; i++) {
            Parameter parameter = getParameter(Integer.valueOf(ids[i]));
            mParameters[i] = parameter;
        }
        // Defaults to index 0 when the caller passes no "position".
        mCurrentParameter = dataIntent.getIntExtra("position", 0);
    }

    @Override
    protected void onResume() {
        super.onResume();
        refreshParameterData();
        // The wheel view is built only on the first resume. Later resumes only re-read the values,
        // so the view is not added to the layout twice.
        if (mWheelWidgetView == null) {
            loadSettingView(true);
        }
    }

    /**
     * 从板卡读取参数值
     */
    protected void refreshParameterData() {
        if (mParameters != null) {

            for (int i = 0; i < mParametersNum; i++) {
                initialParameterCurrentValue(mParameters[i], mReadHandler, 0, i);
            }
        }
    }

    /**
     * Builds the wheel from the caller's dataItems entry at mCurrentParameter, using its parId and
     * currentvalue, and adds it to final_root. When flag is false the parameter_change animation
     * plays; onResume always passes true.
     */
    private void loadSettingView(boolean flag) {
        // getting data
        mListItems = (ArrayList<HashMap<String, Object>>) dataIntent.getSerializableExtra("dataItems");
        HashMap<String, Object> item = mListItems.get(mCurrentParameter);
        Parameter parameter1 = getParameter(Integer.parseInt(String.valueOf(item.get("parId"))));
        String value = String.valueOf(item.get("currentvalue"));
        mWheelWidgetView = new WheelWidgetView(this, parameter1, value);
        mWheelWidgetView.setWheelOnChangeListener(mBtnClickListener);

        if (!flag) {
            Animation animation = AnimationUtils.loadAnimation(this, R.anim.parameter_change);
            mWheelWidgetView.startAnimation(animation);
        }

        mainLayout.addView(mWheelWidgetView);
        mWheelViews = mWheelWidgetView.getWheelViews();
    }

    @Override
    public void onBackPressed() {
        finish();
    }

}
