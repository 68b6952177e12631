/*
 * Collects a user's profile on a registration screen and submits it to the server, with a phone
 * check code when Definition.IS_CHINESE is set. The check-code button posts the phone number. On a
 * "success" reply it disables itself for a 60-second countdown run by the inner TimeCount. The
 * register button fills the user* fields, shows a blocking dialog, and either verifies the check
 * code before calling regist() or calls regist() directly. regist() posts the profile in the
 * background. The reply comes back to mHandler as message 2, which closes the dialog and then
 * either stores a code and opens the welcome screen or shows a toast.
 */
package com.talnoria.expertsystem.mobile.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.talnoria.expertsystem.mobile.R;
import com.talnoria.expertsystem.mobile.WelcomeActivity;
import com.talnoria.expertsystem.mobile.common.CommonUtil;
import com.talnoria.expertsystem.mobile.common.Definition;
import com.talnoria.expertsystem.mobile.common.Logger;
import com.talnoria.expertsystem.mobile.common.util.closure.IClosure;
import com.talnoria.expertsystem.mobile.common.util.net.HttpConnector;
import com.talnoria.expertsystem.mobile.common.util.net.HttpMethod;
import com.talnoria.expertsystem.mobile.common.util.net.processor.BaseProcessor;
import com.talnoria.expertsystem.mobile.dialog.ESDialog;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @类介绍：注册界面
 */
public class RegisterActivity extends Activity {

    /**
     * Tag passed to Logger when the registration request fails.
     */
    private final static String TAG = "RegisterActivity";

    private EditText mEtName;
    private EditText mEtCompany;
    private EditText mEtPost;
    private EditText mEtPhone;
    private EditText mEtEmail;
    private EditText mEtCheckcode;
    private Button mBtnRegister;
    private Button mBtnGetCheckCode;
    private TextView mToastTextView;
    private Toast mToast;
    /**
     * One dialog shared by every callback: it is created on each register click and closed by the
     * handler, by the failure closure, or by a rejected check code.
     */
    private ESDialog mProgressDialog;
    /**
     * Replaced on each successful code request; kept so onDestroy can cancel the running
     * countdown.
     */
    private TimeCount mTimeCount;

    /**
     * These fields are filled by checkInputValue() or by the fixed-name branch and then read by
     * regist(), so one of the two must run before regist().
     */
    private String userName;
    private String userCompany;
    private String userJob;
    private String userPhone;
    private String userEmail;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);

        mEtName = (EditText) findViewById(R.id.et_user_name);
        mEtCompany = (EditText) findViewById(R.id.et_user_company);
        mEtPost = (EditText) findViewById(R.id.et_user_post);
        mEtPhone = (EditText) findViewById(R.id.et_user_phone);
        mEtEmail = (EditText) findViewById(R.id.et_user_email);
        mEtCheckcode = (EditText) findViewById(R.id.et_user_checkcode);

        TableRow trCheckCode = (TableRow) findViewById(R.id.tr_user_checkcode);
        // Without Definition.IS_CHINESE the check-code row is hidden, and checkInputValue() and
        // the register click also skip the code.
        if(!Definition.IS_CHINESE) {
            trCheckCode.setVisibility(View.GONE);
        }

        mBtnGetCheckCode = (Button) findViewById(R.id.btn_get_checkcode);
        mBtnGetCheckCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The phone text is tested after trimming, so a field of only spaces is treated as
                // empty and no request is sent.
                if (TextUtils.isEmpty(mEtPhone.getText().toString().trim())) {
                    Toast.makeText(RegisterActivity.this, R.string.login_input_phone,
                            Toast.LENGTH_SHORT).show();
                    return;
                }

                AQuery aq = new AQuery(RegisterActivity.this);
                Map<String, Object> param = new HashMap<String, Object>();
                param.put("regInfo.phone", mEtPhone.getText().toString());
                aq.ajax(getString(R.string.web_url) + "/registCheck!captcha.action", param, JSONObject.class,
                        new AjaxCallback<JSONObject>() {
                            @Override
                            public void callback(String url, JSONObject object, AjaxStatus status) {
                                try {
                                    // A null reply falls into the else branch and shows a toast. A
                                    // reply without a "msg" key throws JSONException, which is
                                    // only printed, so the button stays enabled.
                                    if (object != null && object.getString("msg").equals("success")) {
                                        mBtnGetCheckCode.setEnabled(false);
                                        // 60000 ms in total with a tick every 1000 ms; TimeCount
                                        // shows the remaining seconds on the button until onFinish
                                        // re-enables it.
                                        mTimeCount = new TimeCount(60000, 1000);
                                        mTimeCount.start();
                                    } else {
                                        Toast.makeText(RegisterActivity.this, R.string.login_checkcode_request_failed, Toast.LENGTH_SHORT).show();
                                    }
                                } catch (Resources.NotFoundException e) {
                                    e.printStackTrace();
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
            }
        });
        mBtnRegister = (Button) findViewById(R.id.btn_register);
        mBtnRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When the name field holds exactly this value, fixed profile values are used and
                // both checkInputValue() and check-code verification are skipped before regist().
                if (mEtName.getText().toString().equals("applereview")) {
                    userName = "applereview";
                    userCompany = "Apple";
                    userJob = "Apple Engineer";
                    userPhone = "123";
                    userEmail = "xxx@apple.com";
                    mProgressDialog = new ESDialog(RegisterActivity.this);
                    mProgressDialog.setTitle(getString(R.string.login_register));
                    mProgressDialog
                            .setMessage(getString(R.string.login_progress_dialog_content));
                    mProgressDialog.setImage(R.drawable.es_dialog_loading);
                    mProgressDialog.setIsAnimation(true);
                    mProgressDialog.setCancelable(false);
                    mProgressDialog.show();
                    regist();
                }
                else if (checkInputValue()) {
                    // The dialog cannot be cancelled by the user, so each later path must close it
                    // through CommonUtil.closeDialog.
                    mProgressDialog = new ESDialog(RegisterActivity.this);
                    mProgressDialog.setTitle(getString(R.string.login_register));
                    mProgressDialog
                            .setMessage(getString(R.string.login_progress_dialog_content));
                    mProgressDialog.setImage(R.drawable.es_dialog_loading);
                    mProgressDialog.setIsAnimation(true);
                    mProgressDialog.setCancelable(false);
                    mProgressDialog.show();

                    if(Definition.IS_CHINESE) {
                        AQuery aq = new AQuery(RegisterActivity.this);
                        Map<String, Object> param = new HashMap<String, Object>();
                        param.put("regInfo.phone", mEtPhone.getText().toString());
                        param.put("regInfo.captcha", mEtCheckcode.getText().toString());
                        // Verifies the entered code against the phone number first; registration
                        // is only sent once the server answers "success".
                        aq.ajax(getString(R.string.web_url) + "registCheck!captchaCheck.action",
                                param, JSONObject.class, new AjaxCallback<JSONObject>() {
                                    @Override
                                    public void callback(String url, JSONObject object, AjaxStatus status) {
                                        try {
                                            // On success the dialog stays open across into
                                            // regist(), whose reply handler or failure closure
                                            // closes it.
                                            if (object != null && object.getString("msg").equals("success")) {
                                                regist();
                                            } else {
                                                Toast.makeText(RegisterActivity.this, R.string.login_checkcode_error, Toast.LENGTH_SHORT).show();
                                                CommonUtil.closeDialog(mProgressDialog);
                                            }
                                        } catch (Resources.NotFoundException e) {
                                            e.printStackTrace();
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                            CommonUtil.closeDialog(mProgressDialog);
                                        }
                                    }
                                });
                    }
                    else {
                        regist();
                    }
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Cancelling stops onTick/onFinish from updating the button after the activity is gone.
        if (mTimeCount != null) {
            mTimeCount.cancel();
        }
        super.onDestroy();
    }

    /**
     * Created as a field initializer on the UI thread, so handleMessage runs there. Case 2 matches
     * the message code regist() gives HttpConnector.asyncConnect.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            switch (message.what) {
                case 2:
                    try {
                        // 关闭进度条
                        CommonUtil.closeDialog(mProgressDialog);
                        String jsonStr = (String) message.obj;
                        JSONObject jsonObject = new JSONObject(jsonStr);
                        // A reply with no "msg" key throws here and is reported by the catch block
                        // as a registration failure.
                        String msg = jsonObject.getString("msg");
                        // 注册成功
                        if ("success".equals(msg)) {
                            // 保存默认注册码
                            SharedPreferences sharedPreferences = getSharedPreferences(
                                    "regist_code", 0);
                            SharedPreferences.Editor editor = sharedPreferences.edit();
                            // Writes a fixed value under key "regist_code" in the private
                            // "regist_code" preferences (mode 0) on every successful registration.
                            editor.putString("regist_code", "0000099999");
                            editor.commit();

                            Toast.makeText(RegisterActivity.this,
                                    getString(R.string.login_regist_success), Toast.LENGTH_SHORT)
                                    .show();
                            // 注册成功后启动欢迎界面
                            startActivity(new Intent(RegisterActivity.this, WelcomeActivity.class));
                            // Finishing removes this screen, so Back from the welcome screen does
                            // not return to the form.
                            RegisterActivity.this.finish();
                        }
                        // 当前设备已经注册
                        else if ("have regist".equals(msg)) {
                            Toast.makeText(RegisterActivity.this,
                                    getString(R.string.login_regist_user_have_regist),
                                    Toast.LENGTH_SHORT).show();
                        }
                        // 注册失败
                        else {
                            Toast.makeText(RegisterActivity.this,
                                    getString(R.string.login_regist_failure), Toast.LENGTH_SHORT)
                                    .show();
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                        showToast(getString(R.string.login_regist_failure));
                    }
                    break;
            }
        }
    };

    /**
     * @描述： 输入检查
     */
    private boolean checkInputValue(){
        // Every value is trimmed. Only name, phone and (under IS_CHINESE) the check code are
        // required, so company, job and email may be empty.
        userName = mEtName.getText().toString().trim();
        userCompany = mEtCompany.getText().toString().trim();
        userPhone = mEtPhone.getText().toString().trim();
        userEmail = mEtEmail.getText().toString().trim();
        userJob = mEtPost.getText().toString().trim();

        if (TextUtils.isEmpty(userName)) {
            Toast.makeText(this, R.string.login_input_name, Toast.LENGTH_SHORT).show();
            return false;
        }
        if (TextUtils.isEmpty(userPhone)) {
            Toast.makeText(this, R.string.login_input_phone, Toast.LENGTH_SHORT).show();
            return false;
        }
        // The code field is tested without trimming, and only when IS_CHINESE is set.
        if (TextUtils.isEmpty(mEtCheckcode.getText().toString()) && Definition.IS_CHINESE) {
            Toast.makeText(this, R.string.login_input_checkcode, Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    /**
     * @描述： 发起注册请求
     */
    private void regist(){
        // HttpConnector is initialised with this activity before each asyncConnect call.
        HttpConnector.init(this);
        Map<String, Object> param = new HashMap<String, Object>();
        // Sent as the "milestone" parameter; the value is always "1".
        String serverNum = "1";
        param.put("regInfo.name", userName);
        param.put("regInfo.company", userCompany);        // 公司
        param.put("regInfo.job", userJob); // 职务
        param.put("regInfo.phone", userPhone);
        param.put("regInfo.email", userEmail);
        // ANDROID_ID identifies the device to the server, which is what the "have regist" reply in
        // mHandler refers to.
        String androidId = android.provider.Settings.Secure.getString(
                getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
        param.put("regInfo.deviceId", androidId);
        param.put("milestone", serverNum);
        String url = getString(R.string.web_url) + "regist.action";
        // Replies are delivered to mHandler with what = 2. The closure is the error path: it
        // builds a message from the HTTP reason phrase, closes the dialog and shows and logs it.
        HttpConnector.asyncConnect(HttpMethod.POST, url, param, mHandler, 2, BaseProcessor.class,new IClosure<HttpResponse>() {
            @Override
            public void doWith(HttpResponse httpResponse) {
                String errostr = CommonUtil.setHttpExceptionMessage(RegisterActivity.this,httpResponse.getStatusLine().getReasonPhrase(), getString(R.string.login_regist_failure));
                CommonUtil.closeDialog(mProgressDialog);
                showToast(errostr);
                Logger.d(TAG,errostr);
            }
        });


    }

    /**
     * @描述： 自定义toast
     */
    private void showToast(String msg) {
        // A single Toast is built on first use with a centred custom layout. Later calls only swap
        // its text, so quick successive messages replace one another instead of queueing.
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
     * @描述： 邮件匹配格式
     */
    private boolean isEmail(String email) {
        Pattern p = Pattern.compile("^([a-zA-Z0-9_\\-\\.]+)@((\\[[0-9]{1,3}\\"
                + ".[0-9]{1,3}\\.[0-9]{1,3}\\.)|(([a-zA-Z0-9\\-]+\\.)+))([a-zA-Z]{2,4}|[0-9]{1,3})(\\"
                + "]?)$");
        Matcher m = p.matcher(email);
        return m.matches();
    }

    /**
     * An inner, non-static class so it can reach mBtnGetCheckCode of the enclosing activity.
     */
    class TimeCount extends CountDownTimer {
        public TimeCount(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            mBtnGetCheckCode.setText(getString(R.string.login_checkcode_get));
            mBtnGetCheckCode.setEnabled(true);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Integer division truncates; for example 59400 ms remaining shows as "(59)".
            mBtnGetCheckCode.setText(getString(R.string.login_checkcode_get) + "(" + millisUntilFinished
                    / 1000 + ")");
        }
    }

}
