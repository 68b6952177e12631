/*
 * Registers an account by phone number or email, with a check code, password, name and company.
 * The two type buttons set currentType (0 phone, 1 email) and restyle the account field. That
 * value decides whether the account goes into the phone or the email parameter of both requests.
 * getRegistCode() requests a code and starts a 60-second countdown on the code button when
 * httpUtilV2.dealRespondCode accepts the reply. registerAccount() validates through checkInput(),
 * shows a blocking dialog and posts the form; mHandler handles the reply as message 2 and opens
 * the login screen on success.
 */
package com.talnoria.expertsystem.mobile.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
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

public class RegisterV2Activity extends Activity {

    protected static final String TAG = "RegisterV2Activity";
    private Button btn_register_phone,btn_register_email,mGetRegisterCode;
    private EditText mAccountEdit, mCodeEdit,mPwdEdit,mRePwdEdit,mNameEdit,mCompanyEdit;
    private TextView mToastTextView;
    private Toast mToast;
    private ESDialog mProgressDialog;
    /**
     * Starts at 0 (phone), so both requests use the phone parameter until the email button is
     * pressed.
     */
    private int currentType = 0;//当前选择注册类型 0 手机 ；1 邮箱
    /**
     * Filled by checkInput() just before registration; getRegistCode() also sets account on its
     * own.
     */
    private String account,checkCode,pwd,rePwd,name,company;
    /**
     * Shared instance whose dealRespondCode decides whether a server reply counts as success.
     */
    private HttpUtilV2 httpUtilV2 = HttpUtilV2.getInstance();
    private TimeCount mTimeCount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_v2);
        initView();
    }

    private void initView() {
        mAccountEdit = (EditText) findViewById(R.id.register_account_edit);
        mCodeEdit = (EditText) findViewById(R.id.register_code_edit);
        mPwdEdit = (EditText) findViewById(R.id.register_pwd_edit);
        mRePwdEdit = (EditText) findViewById(R.id.register_re_pwd_edit);
        mNameEdit = (EditText) findViewById(R.id.register_name_edit);
        mCompanyEdit = (EditText) findViewById(R.id.register_company_edit);

        // 密码输入框使用默认字体
        mPwdEdit.setTypeface(Typeface.DEFAULT);
        mRePwdEdit.setTypeface(Typeface.DEFAULT);

        // Loaded once; the type buttons swap blue and gray halves so the selected segment is the
        // blue one. getDrawable with a theme argument needs API 21 or later.
        final Drawable blueLeft = getResources().getDrawable(R.drawable.btn_register_blue_left_half_v2, null);

        final Drawable grayLeft = getResources().getDrawable(R.drawable.btn_register_gray_left_half_v2, null);

        final Drawable blueRight = getResources().getDrawable(R.drawable.btn_register_blue_right_half_v2, null);

        final Drawable grayRight = getResources().getDrawable(R.drawable.btn_register_gray_right_half_v2, null);


        btn_register_phone = (Button) findViewById(R.id.register_type_phone);
        btn_register_phone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btn_register_phone.setBackground(blueLeft);
                btn_register_email.setBackground(grayRight);
                mAccountEdit.setHint(getString(R.string.shared_input_mobile));
                // Phone mode limits the account field to number input.
                mAccountEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
                currentType = 0;
            }
        });

        btn_register_email = (Button) findViewById(R.id.register_type_email);
        btn_register_email.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btn_register_phone.setBackground(grayLeft);
                btn_register_email.setBackground(blueRight);
                mAccountEdit.setHint(getString(R.string.shared_input_email));
                // Email mode uses text input with the visible-password variation, so characters
                // stay readable.
                mAccountEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                currentType = 1;
                // setInputType with a password variation switches the field to a monospace font,
                // so the default typeface is set again afterwards.
                mAccountEdit.setTypeface(Typeface.DEFAULT);
            }
        });

        mGetRegisterCode = (Button) findViewById(R.id.btn_get_regist_code);
        mGetRegisterCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getRegistCode();
            }
        });

        Button mConfirmRegister = (Button) findViewById(R.id.register_confirm);
        mConfirmRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                registerAccount();
            }
        });
    }

    /**
     * @描述 注册获取验证码
     * */
    private void getRegistCode(){
        // Hides the soft keyboard of the focused view first; if no view has focus this step is
        // skipped.
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        View focusView = getCurrentFocus();
        if (focusView != null) {
            imm.hideSoftInputFromWindow(focusView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
        account = mAccountEdit.getText().toString().trim();
        if (TextUtils.isEmpty(mAccountEdit.getText().toString().trim())) {
            showToast(getString(R.string.shared_input_mobile_or_email));
            return;
        }
        AQuery aq = new AQuery(this);
        Map param = new HashMap();
        // Exactly one of phone or email carries the account; the other is sent as an empty string.
        param.put("regInfo.phone", currentType == 0?account : "");
        param.put("regInfo.email", currentType == 1?account : "");
        param.put("regInfo.deviceId", Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));
        // Each request carries the current time in milliseconds and the lower-cased language tag.
        param.put("timestamp", System.currentTimeMillis());
        param.put("lang", Definition.LANGUAGE_TAG.toLowerCase());
        Log.i(TAG, "注册 获取验证码提交--" + param.toString());
        aq.ajax(getString(R.string.web_url) + "v2/captcha.action", param, JSONObject.class,
                new AjaxCallback<JSONObject>() {
                    @Override
                    public void callback(String url, JSONObject object, AjaxStatus status) {
                        Log.i(TAG, "获取验证码回复--" + object);
                        // The button is disabled and the countdown started only when
                        // dealRespondCode returns true.
                        if (httpUtilV2.dealRespondCode(RegisterV2Activity.this,object)) {
                            mGetRegisterCode.setEnabled(false);
                            mTimeCount = new TimeCount(60000,1000);
                            mTimeCount.start();
                        }
                    }
                });
    }

    /**
     * @描述 账号注册
     * */
    private void registerAccount() {
        // checkInput() reads all fields into the member variables; when it returns false, nothing
        // is sent and no dialog appears.
        if (checkInput()){
            showWaitDialog();
            Map param = new HashMap();
            param.put("regInfo.phone",currentType == 0 ? account : "");
            param.put("regInfo.email",currentType == 1 ?account : "");
            // The code is sent as typed; nothing here ties it to the earlier code request.
            param.put("regInfo.code",checkCode);
            param.put("regInfo.password",pwd);
            param.put("regInfo.name",name);
            param.put("regInfo.company",company);
            param.put("timestamp",System.currentTimeMillis());
            param.put("lang",Definition.LANGUAGE_TAG.toLowerCase());
            String url = getString(R.string.web_url) + "v2/register.action";
            // 日志中不输出密码
            Map logParam = new HashMap(param);
            logParam.put("regInfo.password", "***");
            Log.i(TAG, "注册提交--" + logParam.toString());
            // The reply goes to mHandler with what = 2. The closure handles HTTP failure by
            // showing the reason-phrase message and closing the dialog.
            HttpConnector.asyncConnect(HttpMethod.POST, url, param, mHandler, 2, BaseProcessor.class, new IClosure<HttpResponse>() {
                @Override
                public void doWith(HttpResponse httpResponse) {
                    String errorMessage = CommonUtil.setHttpExceptionMessage(RegisterV2Activity.this,httpResponse.getStatusLine().getReasonPhrase(), getString(R.string.login_regist_failure));
                    CommonUtil.closeDialog(mProgressDialog);
                    showToast(errorMessage);
                    Log.w(TAG,errorMessage);
                }
            });
        }
    }


    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            switch (message.what) {
                case 2:
                    Log.i(TAG, "注册回复--" + message.obj.toString());
                    // The dialog is closed before the reply is judged, so it never stays open on
                    // either outcome.
                    CommonUtil.closeDialog(mProgressDialog);
                    if (httpUtilV2.dealRespondCode(RegisterV2Activity.this,message.obj)){
                        showToast(getString(R.string.regist_success));
                        startActivity(new Intent(RegisterV2Activity.this,LoginV2Activity.class));
                        // Finishing removes the form, so Back from the login screen does not
                        // return to it.
                        finish();
                    }
                    break;
            }

        }
    };

    /**
     * @描述 检查输入内容
     */
    private boolean checkInput() {
        // Passwords are trimmed like the other fields, so leading and trailing spaces are dropped
        // before comparing and sending.
        account = mAccountEdit.getText().toString().trim();
        checkCode = mCodeEdit.getText().toString().trim();
        pwd = mPwdEdit.getText().toString().trim();
        rePwd = mRePwdEdit.getText().toString().trim();
        name = mNameEdit.getText().toString().trim();
        company = mCompanyEdit.getText().toString().trim();

        // Checks run in this order and stop at the first failure, so only one toast appears per
        // attempt.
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
        if (TextUtils.isEmpty(name)) {
            showToast(getString(R.string.shared_input_name));
            return false;
        }
        if (TextUtils.isEmpty(company)) {
            showToast(getString(R.string.shared_input_company));
            return false;
        }
        if (!TextUtils.equals(pwd,rePwd)) {
            showToast(getString(R.string.shared_input_re_pwd_mark));
            return false;
        }
        // By this point pwd equals rePwd, so this bounds the password to 3–15 characters
        // inclusive; for example "ab" (2) is rejected and a 15-character password passes.
        if (rePwd.length() < 3 || rePwd.length() > 15) {
            showToast(getString(R.string.account_info_pwd_mark));
            return false;
        }
        return true;
    }

    @Override
    protected void onDestroy() {
        // Stops the countdown from touching mGetRegisterCode after the activity is destroyed.
        if (mTimeCount != null) {
            mTimeCount.cancel();
        }
        super.onDestroy();
        Log.i(TAG,"onDestroy");
    }

    /**
     * @描述 提示等待框
     * */
    private void showWaitDialog() {
        // A new non-cancellable dialog is made on each attempt; mHandler or the failure closure
        // closes it.
        mProgressDialog = new ESDialog(this);
        mProgressDialog.setTitle(getString(R.string.regist_user));
        mProgressDialog.setMessage(getString(R.string.login_progress_dialog_content));
        mProgressDialog.setImage(R.drawable.es_dialog_loading);
        mProgressDialog.setIsAnimation(true);
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();
    }

    /**
     * @描述： 自定义toast
     */
    private void showToast(String msg) {
        // Reuses one centred custom Toast and changes only its text after the first call.
        if (mToast == null) {
            mToast = Toast.makeText(this, msg, Toast.LENGTH_SHORT);
            LayoutInflater inflate = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View tv = inflate.inflate(R.layout.my_transient_notification, null);
            mToastTextView = (TextView) tv.findViewById(R.id.toast_message);
            mToastTextView.setText(msg);
            mToast.setGravity(Gravity.CENTER, 0, 0);
            mToast.setView(tv);
        } else {
            mToastTextView.setText(msg);
        }
        mToast.show();
    }

    /**
     * An inner class so the countdown can update and re-enable mGetRegisterCode.
     */
    class TimeCount extends CountDownTimer {
        public TimeCount(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Seconds are truncated; for example 30999 ms remaining shows as "(30)".
            mGetRegisterCode.setText(getString(R.string.login_checkcode_get) + "(" + millisUntilFinished
                    / 1000 + ")");
        }

        @Override
        public void onFinish() {
            mGetRegisterCode.setText(getString(R.string.login_checkcode_get));
            mGetRegisterCode.setEnabled(true);
        }
    }
}
