/*
 * Lets the user replace the email bound to this device in two server steps: request a verification
 * code for the new address, then submit the address with the code. The bound address is read from
 * and written back to the "regist_code" preferences, and it also blocks requesting a code for the
 * address already bound. A successful code request disables its button during a 60-second
 * countdown. The change request goes through HttpConnector, and its result arrives in mHandler as
 * message 7. On success, mHandler updates the stored email and the label and clears both inputs.
 */
package com.talnoria.expertsystem.mobile.activities.more;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.talnoria.expertsystem.mobile.R;
import com.talnoria.expertsystem.mobile.base.BaseActivity;
import com.talnoria.expertsystem.mobile.common.CommonUtil;
import com.talnoria.expertsystem.mobile.common.util.closure.IClosure;
import com.talnoria.expertsystem.mobile.common.util.net.HttpConnector;
import com.talnoria.expertsystem.mobile.common.util.net.HttpMethod;
import com.talnoria.expertsystem.mobile.common.util.net.processor.BaseProcessor;
import com.talnoria.expertsystem.mobile.dialog.ESDialog;
import com.talnoria.expertsystem.mobile.login.HttpUtilV2;

import java.util.Map;

import org.apache.http.HttpResponse;

public class HelpChangeEmailV2Activity extends BaseActivity {
    private static final String TAG = "ChangeEmailV2Activity";
    private TextView mBinded;// 已绑定
    private EditText mNewEmail;// 新邮箱
    private EditText mCode;// 验证码
    private Button btn_checkcode;// 获取邮箱验证码
    /**
     * Both getCheckCode and checkInput overwrite newEmail from the input box, so the change
     * request carries whatever is typed at submit time, not necessarily the address the code went
     * to.
     */
    private String oldBindEmail, newEmail, checkCode;// 已绑定
    private HttpUtilV2 httpUtilV2 = HttpUtilV2.getInstance();
    private ESDialog mProgressDialog;// 等待对话框
    private ESDialog mAlertDialog;// 提示对话框
    private Toast mToast;
    private TextView mToastTextView;
    private SharedPreferences sp_regist_code;
    /**
     * Created on each successful code request and kept so onDestroy can cancel it.
     */
    private TimeCount mTimeCount;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_email_v2);
        initView();
    }

    @Override
    protected void onDestroy() {
        // Stops pending ticks that would otherwise keep writing to the button after the activity
        // is gone.
        if (mTimeCount != null) {
            mTimeCount.cancel();
        }
        super.onDestroy();
    }

    private void initView() {
        sp_regist_code = getSharedPreferences("regist_code", Context.MODE_PRIVATE);
        oldBindEmail = sp_regist_code.getString("email", "");
        mBinded = (TextView) findViewById(R.id.change_email_binded_email);
        // An empty stored email shows the "unbound" string instead of a blank label.
        mBinded.setText(TextUtils.isEmpty(oldBindEmail) ? getString(R.string.bind_unbound) : oldBindEmail);

        mNewEmail = (EditText) findViewById(R.id.change_email_new_edit);
        mCode = (EditText) findViewById(R.id.change_pheone_checkcode_edit);
        btn_checkcode = (Button) findViewById(R.id.btn_change_email_get_checkcode);
        btn_checkcode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getCheckCode();
            }
        });
        Button btn_confirm = (Button) findViewById(R.id.btn_change_email_confirm);
        btn_confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeEmail();
            }
        });
    }

    /**
     * 获取修改邮箱验证码接口
     */
    private void getCheckCode() {
        // Hides the soft keyboard from whichever view has focus; with no focused view this step is
        // skipped.
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(
                getApplication().INPUT_METHOD_SERVICE);
        View focusView = getCurrentFocus();
        if (focusView != null) {
            inputMethodManager.hideSoftInputFromWindow(focusView.getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);// 隐藏键盘
        }
        newEmail = mNewEmail.getText().toString().trim();
        if (TextUtils.isEmpty(newEmail)) {
            showToast(getString(R.string.shared_input_email));
            return;
        }
        // Compares with the value stored now, which mHandler rewrites after a successful change,
        // so a just-bound address is refused as well.
        if (TextUtils.equals(sp_regist_code.getString("email", ""), newEmail)) {
            showToast(getString(R.string.bind_email_binded));
            return;
        }
        AQuery mAQuery = new AQuery(this);
        // Starts from the shared parameter map that HttpUtilV2 builds for this context, then adds
        // the request fields to it.
        Map<String, Object> params = httpUtilV2.getMapParams(this);
        // Phone is sent as an empty string rather than left out, both here and in changeEmail.
        params.put("regInfo.phone", "");
        params.put("regInfo.email", newEmail);
        params.put("regInfo.deviceId", Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));
        String url = getString(R.string.web_url) + "v2/captcha.action";

        mAQuery.ajax(url, params, org.json.JSONObject.class, new AjaxCallback<org.json.JSONObject>() {
            @Override
            public void callback(String url, org.json.JSONObject object,
                                 AjaxStatus status) {
                Log.i(TAG, "获取验证码回复--" + object);
                // The button is disabled and the countdown started only when dealRespondCode
                // returns true; otherwise the button stays clickable for another try.
                if (httpUtilV2.dealRespondCode(HelpChangeEmailV2Activity.this, object)) {
                    // 获取验证码倒计时
                    btn_checkcode.setEnabled(false);
                    // 60000 ms in total with a tick every 1000 ms, so the label counts down
                    // through the seconds and onFinish re-enables the button.
                    mTimeCount = new TimeCount(60000, 1000);
                    mTimeCount.start();
                }
            }
        });
    }

    /**
     * 修改邮箱接口
     */
    private void changeEmail() {
        // When either field is empty, nothing is sent and no wait dialog appears.
        if (checkInput()) {
            showWaitDialog();
            Map<String, Object> params = httpUtilV2.getMapParams(this);
            params.put("regInfo.phone", "");
            params.put("regInfo.email", newEmail);
            params.put("regInfo.code", checkCode);
            params.put("regInfo.deviceId", Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));
            String url = getString(R.string.web_url) + "v2/user!change.action";
            Log.i(TAG, "修改邮箱提交");
            // The 7 here is the what value mHandler checks for. The closure takes the HttpResponse
            // and closes the wait dialog. It then builds a toast from the response's reason
            // phrase, passing the registration-failure string as the default text.
            HttpConnector.asyncConnect(HttpMethod.POST, url, params, mHandler,
                    7, BaseProcessor.class, new IClosure<HttpResponse>() {

                        @Override
                        public void doWith(HttpResponse response) {
                            String message = CommonUtil.setHttpExceptionMessage(
                                    HelpChangeEmailV2Activity.this, response.getStatusLine().getReasonPhrase(),
                                    getString(R.string.login_regist_failure));
                            CommonUtil.closeDialog(mProgressDialog);
                            showToast(message);
                            Log.i(TAG, message);
                        }
                    });
        }
    }

    // 检查输入
    private boolean checkInput() {
        // Re-reads both boxes, so changeEmail submits the current text; it checks only for
        // emptiness, not against the bound address.
        newEmail = mNewEmail.getText().toString().trim();
        checkCode = mCode.getText().toString().trim();
        if (TextUtils.isEmpty(newEmail)) {
            showToast(getString(R.string.shared_input_email));
            return false;
        } else if (TextUtils.isEmpty(checkCode)) {
            showToast(getString(R.string.shared_input_checkcode));
            return false;
        }
        return true;
    }

    // 倒计时
    class TimeCount extends CountDownTimer {
        public TimeCount(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Integer division drops the fraction: with 59500 ms left, the label shows 59.
            btn_checkcode.setText(getString(R.string.login_checkcode_get) + "(" + millisUntilFinished / 1000 + ")");
        }

        @Override
        public void onFinish() {
            btn_checkcode.setText(getString(R.string.login_checkcode_get));
            btn_checkcode.setEnabled(true);
        }

    }

    // 请求数据
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Messages with any other what value are ignored.
            if (msg.what == 7) {
                Log.i(TAG, "修改邮箱回复--" + msg.obj.toString());
                // The wait dialog is closed before the reply is judged, so it also goes away when
                // dealRespondCode returns false.
                CommonUtil.closeDialog(mProgressDialog);
                if (httpUtilV2.dealRespondCode(HelpChangeEmailV2Activity.this, msg.obj)) {
                    showToast(getString(R.string.bind_email_success));
                    // The reply text is parsed again with fastjson, and the "email" inside its
                    // data object becomes the new bound address.
                    JSONObject obj = JSON.parseObject(msg.obj.toString());
                    JSONObject data = obj.getJSONObject("data");
                    try {
                        // Saved with commit() to regist_code so the duplicate check in
                        // getCheckCode sees it; then the label shows it and both inputs are
                        // emptied.
                        HelpChangeEmailV2Activity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                oldBindEmail = data.getString("email");
                                sp_regist_code.edit().putString("email", oldBindEmail).commit();
                                mBinded.setText(oldBindEmail);
                                mNewEmail.setText("");
                                mCode.setText("");
                            }
                        });

                    } catch (Exception e) {
                        e.printStackTrace();
                        showToast(getString(R.string.shared_err_response));
                    }
                }
            }
        }
    };

    /**
     * 显示等待对话框
     */
    private void showWaitDialog() {
        // A new dialog is made on every submit; CommonUtil.closeDialog closes it, either in
        // mHandler or in the failure closure.
        mProgressDialog = new ESDialog(this);
        mProgressDialog.setTitle(getString(R.string.bind_email));
        mProgressDialog.setMessage(getString(R.string.login_progress_dialog_content));
        mProgressDialog.setImage(R.drawable.es_dialog_loading);
        mProgressDialog.setIsAnimation(true);
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();
    }

    /**
     * 显示提示信息
     */
    @SuppressLint("ShowToast")
    private void showToast(String str) {
        // The first call builds the toast with a custom, centred layout; later calls only change
        // its text and show it again, so one toast serves every message.
        if (mToast == null) {
            mToast = Toast.makeText(this, str, Toast.LENGTH_SHORT);
            LayoutInflater mInflate = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE));
            View view = mInflate.inflate(R.layout.my_transient_notification, null);
            mToastTextView = view.findViewById(R.id.toast_message);
            mToastTextView.setText(str);
            mToast.setGravity(Gravity.CENTER, 0, 0);
            mToast.setView(view);
        } else {
            mToastTextView.setText(str);
        }
        mToast.show();
    }
}
