/*
 * Runs a password-reset screen: the user picks phone or email, requests a verification code, then
 * submits that code with a new password typed twice. currentType, set by the two tab buttons,
 * decides which of the phone and email request fields carries the account. A code request goes
 * through AQuery and, when HttpUtilV2 reports success, locks the request button behind a 60-second
 * TimeCount. The reset goes through HttpConnector, whose reply reaches mHandler as message 7 and
 * closes the screen on success. Failures close the progress dialog and show their text in one
 * reused custom toast.
 */
package com.talnoria.expertsystem.mobile.login;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.InputType;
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

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.talnoria.expertsystem.mobile.R;
import com.talnoria.expertsystem.mobile.common.CommonUtil;
import com.talnoria.expertsystem.mobile.common.Definition;
import com.talnoria.expertsystem.mobile.common.util.closure.IClosure;
import com.talnoria.expertsystem.mobile.common.util.net.HttpConnector;
import com.talnoria.expertsystem.mobile.common.util.net.HttpMethod;
import com.talnoria.expertsystem.mobile.common.util.net.processor.BaseProcessor;
import com.talnoria.expertsystem.mobile.dialog.ESDialog;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.json.JSONObject;

public class ForgetPwdV2Activity extends Activity {
    protected static final String TAG = "ForgetPwdV2Activity";
    /**
     * 账号/验证码/密码/二次密码
     */
    private EditText mAccountEdit, mCodeEdit, mPwdEdit, mRePwdEdit;
    private Button btn_forget_phone, btn_forget_email;
    private Button mGetForgetCode;

    /**
     * Last values read from the inputs; account is read by getForgetCode and again by checkInput,
     * and forgetConfirm sends what checkInput has just read.
     */
    private String account, checkCode, pwd, rePwd;
    /**
     * 0 means phone, 1 means email; it starts at 0, so requests treat the account as a phone
     * number until the email tab is tapped.
     */
    private int currentType = 0;

    /**
     * Shared singleton that checks each server reply's code and shows its error message.
     */
    private HttpUtilV2 httpUtilV2 = HttpUtilV2.getInstance();
    /**
     * Built on the first showToast call and then reused, so later messages only replace the text
     * of the same toast.
     */
    private Toast mToast;
    private TextView mToastTextView;
    private ESDialog mProgressDialog;
    /**
     * Null until the first successful code request; onDestroy cancels it so its ticks stop
     * updating the button once the screen is gone.
     */
    private TimeCount mTimeCount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forget_pwd_v2);
        initView();
    }

    private void initView() {
        mAccountEdit = (EditText) findViewById(R.id.forget_account_edit);
        mCodeEdit = (EditText) findViewById(R.id.forget_code_edit);
        mPwdEdit = (EditText) findViewById(R.id.forget_pwd_edit);
        mRePwdEdit = (EditText) findViewById(R.id.forget_re_pwd_edit);
        // Resetting the typeface keeps the password fields in the default font instead of the one
        // their input type may switch them to.
        mPwdEdit.setTypeface(Typeface.DEFAULT);
        mRePwdEdit.setTypeface(Typeface.DEFAULT);
        // Background halves for the two-part tab control; the active tab gets the blue half and
        // the other the gray one.
        final Drawable blueLeftHalf = getResources().getDrawable(R.drawable.btn_register_blue_left_half_v2, null);
        final Drawable grayLeftHalf = getResources().getDrawable(R.drawable.btn_register_gray_left_half_v2, null);
        final Drawable blueRightHalf = getResources().getDrawable(R.drawable.btn_register_blue_right_half_v2, null);
        final Drawable grayRightHalf = getResources().getDrawable(R.drawable.btn_register_gray_right_half_v2, null);
        btn_forget_phone = (Button) findViewById(R.id.forget_type_phone);
        btn_forget_email = (Button) findViewById(R.id.forget_type_email);
        btn_forget_phone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                btn_forget_phone.setBackground(blueLeftHalf);
                btn_forget_email.setBackground(grayRightHalf);
                mAccountEdit.setHint(getString(R.string.shared_input_mobile));
                // Phone mode limits the keyboard to digits, and currentType 0 routes the account
                // into regInfo.phone.
                mAccountEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
                currentType = 0;
            }
        });
        btn_forget_email.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                btn_forget_phone.setBackground(grayLeftHalf);
                btn_forget_email.setBackground(blueRightHalf);
                mAccountEdit.setHint(getString(R.string.shared_input_email));
                // Email mode uses plain text with the visible-password variation, which keeps the
                // keyboard from offering suggestions.
                mAccountEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                currentType = 1;
                // That variation makes setInputType switch to a monospace font, so the default
                // face is restored after it.
                mAccountEdit.setTypeface(Typeface.DEFAULT);
            }
        });

        mGetForgetCode = (Button) findViewById(R.id.btn_get_forget_code);
        mGetForgetCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getForgetCode();
            }
        });

        Button btn_forget_confirm = (Button) findViewById(R.id.forget_confirm);
        btn_forget_confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                forgetConfirm();
            }
        });
    }

    /**
     * Asks the server to send a verification code to the entered phone or email; an empty account
     * stops with a toast before any request is made.
     */
    private void getForgetCode() {
        //隐藏输入法
        InputMethodManager manager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        View focusView = getCurrentFocus();
        if (focusView != null) {
            manager.hideSoftInputFromWindow(focusView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }

        account = mAccountEdit.getText().toString().trim();
        if (TextUtils.isEmpty(account)) {
            showToast(getString(R.string.shared_input_mobile_or_email));
        } else {
            //发送请求
            AQuery aQuery = new AQuery(this);
            Map<String, Object> params = new HashMap<>();
            params.put("regInfo.phone", currentType == 0 ? account : "");
            params.put("regInfo.email", currentType == 1 ? account : "");
            params.put("regInfo.deviceId", Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));
            params.put("timestamp", System.currentTimeMillis());
            // The tag is sent in lower case, e.g. "ZH" becomes "zh".
            params.put("lang", Definition.LANGUAGE_TAG.toLowerCase());
            aQuery.ajax(getString(R.string.web_url) + "v2/captcha!password.action", params, JSONObject.class, new AjaxCallback<JSONObject>() {
                @Override
                public void callback(String url, JSONObject object, AjaxStatus status) {
                    Log.i(TAG, "获取验证码回复--" + object);
                    // A null reply or any non-200 code leaves the button enabled so the user can
                    // retry; on 200 it is disabled and a 60000 ms timer ticking every 1000 ms runs
                    // until onFinish re-enables it.
                    if (httpUtilV2.dealRespondCode(ForgetPwdV2Activity.this, object)) {
                        mGetForgetCode.setEnabled(false);
                        // A new TimeCount is made on each success; the button stays disabled
                        // meanwhile, so another one starts only after the previous one has
                        // finished.
                        mTimeCount = new TimeCount(60000, 1000);
                        mTimeCount.start();
                    }
                }
            });
        }
    }

    /**
     * Submits the reset only when checkInput passes; the wait dialog stays up until either
     * mHandler or the failure closure closes it.
     */
    private void forgetConfirm() {
        if (checkInput()) {
            showWaitDialog();

            Map<String, Object> params = new HashMap<>();
            params.put("regInfo.phone", currentType == 0 ? account : "");
            params.put("regInfo.email", currentType == 1 ? account : "");
            params.put("regInfo.code", checkCode);
            params.put("newPassword", pwd);
            params.put("timestamp", System.currentTimeMillis());
            params.put("lang", Definition.LANGUAGE_TAG.toLowerCase());
            String url = getString(R.string.web_url) + "v2/user!forgetPassword.action";
            // Only the parameter names are logged, so values such as newPassword stay out of the
            // log.
            Log.i(TAG, "忘记密码提交--" + params.keySet());
            // A reply is posted to mHandler with what = 7; the closure handles a failed HTTP
            // response by passing its reason phrase and the registration-failure text to
            // CommonUtil.setHttpExceptionMessage and showing the result.
            HttpConnector.asyncConnect(HttpMethod.POST, url, params, mHandler, 7,
                    BaseProcessor.class, new IClosure<HttpResponse>() {
                        @Override
                        public void doWith(HttpResponse response) {
                            String statusline = response.getStatusLine().getReasonPhrase();
                            String errMsg = CommonUtil.setHttpExceptionMessage(ForgetPwdV2Activity.this, statusline, getString(R.string.login_regist_failure));
                            CommonUtil.closeDialog(mProgressDialog);
                            showToast(errMsg);
                            Log.w(TAG, errMsg);
                        }
                    });
        }
    }

    /**
     * @return 输入框是否有效
     */
    private boolean checkInput() {
        // Checks run in a fixed order and stop at the first failure, so the user sees one toast
        // naming the first problem; all inputs are trimmed before checking.
        account = mAccountEdit.getText().toString().trim();
        checkCode = mCodeEdit.getText().toString().trim();
        pwd = mPwdEdit.getText().toString().trim();
        rePwd = mRePwdEdit.getText().toString().trim();
        if (TextUtils.isEmpty(account)) {
            showToast(getString(R.string.shared_input_mobile_or_email));
            return false;
        }
        if (TextUtils.isEmpty(checkCode)) {
            showToast(getString(R.string.shared_input_checkcode));
            return false;
        }
        if (TextUtils.isEmpty(pwd)) {
            showToast(getString(R.string.shared_input_pwd));
            return false;
        }
        if (TextUtils.isEmpty(rePwd)) {
            showToast(getString(R.string.shared_input_repwd));
            return false;
        }
        // TextUtils.equals compares the trimmed texts, so "abc " and "abc" count as the same.
        if (!TextUtils.equals(pwd, rePwd)) {
            showToast(getString(R.string.shared_input_re_pwd_mark));
            return false;
        }
        // Length is checked on rePwd, which equals pwd by now: 2 characters are rejected, 3 to 15
        // pass, 16 are rejected.
        if (rePwd.length() < 3 || rePwd.length() > 15) {
            showToast(getString(R.string.account_info_pwd_mark));
            return false;
        }
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Null when no code request has succeeded yet.
        if (mTimeCount != null) {
            mTimeCount.cancel();
        }
        Log.i(TAG, "onDestroy");
    }

    /**
     * Builds a new non-cancelable loading dialog on each call and keeps it in mProgressDialog,
     * which both reply paths close.
     */
    private void showWaitDialog() {
        mProgressDialog = new ESDialog(this);
        mProgressDialog.setTitle(getString(R.string.forget_create_new_pwd));
        mProgressDialog.setMessage(getString(R.string.login_progress_dialog_content));
        mProgressDialog.setImage(R.drawable.es_dialog_loading);
        mProgressDialog.setIsAnimation(true);
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();
    }

    /**
     * The first call builds the toast around a custom centered layout; later calls only change its
     * text before showing it again.
     */
    private void showToast(String content) {
        if (mToast == null) {
            mToast = Toast.makeText(this, content, Toast.LENGTH_SHORT);
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View layout = inflater.inflate(R.layout.my_transient_notification, null);
            mToastTextView = (TextView) layout.findViewById(R.id.toast_message);
            mToastTextView.setText(content);
            mToast.setGravity(Gravity.CENTER, 0, 0);
            mToast.setView(layout);
        } else {
            mToastTextView.setText(content);
        }
        mToast.show();
    }

    /**
     * Receives HttpConnector replies; only what 7 is handled and other values are ignored. The
     * dialog is closed before the reply is checked, so it disappears on both success and error,
     * and on success the screen finishes after the toast.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 7://忘记密码提交回复
                    Log.i(TAG, "忘记密码回复--" + msg.obj.toString());
                    CommonUtil.closeDialog(mProgressDialog);
                    if (httpUtilV2.dealRespondCode(ForgetPwdV2Activity.this, msg.obj)) {
                        showToast(getString(R.string.forget_new_pwd_success));
                        finish();
                    }
                    break;
            }
        }
    };

    /**
     * Counts down the lock on the code button, showing the remaining seconds and restoring the
     * plain label and enabled state at the end.
     */
    class TimeCount extends CountDownTimer {
        public TimeCount(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);//第一个参数是总时间,第二个参数是间隔时间（这两个参数都需要使用毫秒）
        }

        @Override
        public void onFinish() {
            mGetForgetCode.setText(getString(R.string.login_checkcode_get));
            mGetForgetCode.setEnabled(true);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Integer division gives whole seconds, e.g. 59500 ms remaining shows "(59)".
            mGetForgetCode.setText(getString(R.string.login_checkcode_get) + "(" + millisUntilFinished / 1000 + ")");
        }
    }
}
