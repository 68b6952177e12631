/*
 * Runs a sign-in screen with two modes, phone plus SMS code and account plus password, switched
 * through loginType. On creation it jumps straight to WelcomeActivity when the "regist_code"
 * preferences already hold both a registration value and a token. Otherwise it may show upgrade
 * notes once after the installed version changes. Code requests go through AQuery and, on success,
 * start a 60-second TimeCount that locks the request button. Login posts through HttpConnector:
 * the reply arrives on mHandler with what==1, and HTTP failures go to an IClosure. A successful
 * reply stores id, token and profile in "regist_code", which is the data the next onCreate checks
 * before opening WelcomeActivity.
 */
package com.talnoria.expertsystem.mobile.login;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.talnoria.expertsystem.mobile.ExpertSystemMobileActivityGroup;
import com.talnoria.expertsystem.mobile.R;
import com.talnoria.expertsystem.mobile.WelcomeActivity;
import com.talnoria.expertsystem.mobile.activities.parameter.ParameterActivity;
import com.talnoria.expertsystem.mobile.base.BaseActivity;
import com.talnoria.expertsystem.mobile.common.CommonUtil;
import com.talnoria.expertsystem.mobile.common.Definition;
import com.talnoria.expertsystem.mobile.common.util.closure.IClosure;
import com.talnoria.expertsystem.mobile.common.util.net.HttpConnector;
import com.talnoria.expertsystem.mobile.common.util.net.HttpMethod;
import com.talnoria.expertsystem.mobile.common.util.net.processor.BaseProcessor;
import com.talnoria.expertsystem.mobile.dialog.ESDialog;
import com.talnoria.expertsystem.mobile.service.NetworkChangeService;
import com.talnoria.expertsystem.mobile.webSocket.WebSocketService;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpResponse;

public class LoginV2Activity extends BaseActivity {

    private static final String TAG = "LoginV2Activity";

    private EditText mAccountText;// 手机号
    private EditText mCodeText; // 验证码
    private Button mGetCapchaBtn;// 获取验证码
    private TextView mUserAgreement; // 用户协议
    private TextView mUserSecret; // 隐私协议
    private TextView mChangeLoginType; // 切换登录方式
    /**
     * Starts at 0, but initView calls changeLoginType once, which flips it, so the screen first
     * opens in mode 1 (account and password).
     */
    private int loginType = 0; // 登录方式(0==验证码登录，1=普通登录)

    /**
     * Created on the first showToast call and reused afterwards, with only mToastTextView's text
     * replaced.
     */
    private Toast mToast;
    private TextView mToastTextView;
    private ESDialog mProgressDialog;

    private ESDialog mAlertDialog;

    /**
     * Assigned only after a successful code request, so it stays null until then; onDestroy checks
     * for that.
     */
    private TimeCount mTimeCount;

    /**
     * Filled with trimmed field text by checkInput; login reads these fields, so checkInput must
     * run before the request is built.
     */
    private String userAccount;
    private String userCode;

    private HttpUtilV2 httpUtilV2 = HttpUtilV2.getInstance();

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_v2);
        initView();
        // Every creation stops WebSocketService and starts NetworkChangeService, whichever branch
        // below is taken.
        stopService(new Intent(this, WebSocketService.class));
        httpUtilV2.getLanguageType(this);
        startService(new Intent(this, NetworkChangeService.class));

        SharedPreferences sp = getSharedPreferences("regist_code", Context.MODE_PRIVATE);
        String deviceId = sp.getString("regist_code", null);
        String token = sp.getString("token", "");
        // Both values must be non-empty; a stored token without a registration value still shows
        // this screen. finish() keeps the login screen out of the back stack.
        if(!TextUtils.isEmpty(deviceId)&&!TextUtils.isEmpty(token)){
            startActivity(new Intent(LoginV2Activity.this, WelcomeActivity.class));
            finish();
        }else{
            showUpdateResult();
        }

        // Runs even after the redirect branch, because finish() does not return from onCreate.
        HttpConnector.init(this);
    }

    private void initView(){
        mAccountText = findViewById(R.id.login_account_edit);
        mCodeText = findViewById(R.id.login_code_edit);
        mGetCapchaBtn = findViewById(R.id.btn_get_checkcode);
        mUserAgreement = findViewById(R.id.user_agreement);
        mUserSecret = findViewById(R.id.user_secret);
        mUserAgreement.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);//下划线
        mUserAgreement.getPaint().setAntiAlias(true);//抗锯齿
        mUserSecret.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);//下划线
        mUserSecret.getPaint().setAntiAlias(true);//抗锯齿
        // This visible-text setting is overridden by the changeLoginType call just below.
        mCodeText.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
        mChangeLoginType = findViewById(R.id.change_login_type);

        // First call turns loginType 0 into 1 and sets the hints, input types and toggle label for
        // that mode.
        changeLoginType();

        mChangeLoginType.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeLoginType();
            }
        });

        mGetCapchaBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getCaptcha();
            }
        });

        Button registBtn = (Button) findViewById(R.id.btn_login_regist);
        registBtn.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                login();
            }
        });

        TextView register = (TextView) findViewById(R.id.regist_account);
        register.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(LoginV2Activity.this, RegisterV2Activity.class));
            }
        });

        TextView forgetPwd = (TextView) findViewById(R.id.forget_pwd);
        forgetPwd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(LoginV2Activity.this, ForgetPwdV2Activity.class));
            }
        });

        mUserAgreement.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(LoginV2Activity.this, AgreementV2Activity.class));
            }
        });

        mUserSecret.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(LoginV2Activity.this, SecretV2Activity.class));
            }
        });
    }

    /**
     * 显示更新结果
     */
    private void showUpdateResult() {
        // Returns before mAlertDialog is created, so the field can stay null, which is why onPause
        // and onDestroy check it.
        if (!Definition.IS_CHINESE) {
            return;
        }
        boolean isNew = false;

        SharedPreferences sp = getSharedPreferences("app_version", MODE_PRIVATE);
        // 0 means no version has been recorded. version also stays 0 if the package lookup fails,
        // and then nothing is stored and no dialog appears.
        int lastVersion = sp.getInt("last_version", 0);
        int version = 0;
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {

        }
        if (0 != version) {
            // Example: stored 0 and installed 12 stores 12 with no dialog. Stored 12 and installed
            // 13 stores 13 and sets isNew. Stored 13 and installed 13 only logs.
            if (0 == lastVersion) {
                Log.w(TAG, "首次启动");
                sp.edit().putInt("last_version", version).commit();
            } else {
                if (lastVersion != version) {
                    Log.w(TAG, "更新后启动");
                    sp.edit().putInt("last_version", version).commit();
                    isNew = true;
                } else {
                    Log.w(TAG, "常规启动");
                }
            }
        }
        // Created even when isNew is false, so later dismiss calls have an object to act on.
        mAlertDialog = new ESDialog(this);
        if (isNew) {
            AQuery mAQuery = new AQuery(this);
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("regInfo.currentVersion", version);
            params.put("timestamp", System.currentTimeMillis());
            params.put("lang", Definition.LANGUAGE_TAG.toLowerCase());

            String url = getString(R.string.web_url) + "v2/user!versionMsg.action";
            Log.w(TAG, "获取版本信息提交--" + params.toString());

            mAQuery.ajax(url, params, org.json.JSONObject.class,new AjaxCallback<org.json.JSONObject>(){
                @Override
                public void callback(String url, org.json.JSONObject jsonRespond, AjaxStatus status) {
                    // dealRespondCode decides whether the reply counts as a success; the "data"
                    // object is read only then.
                    if(httpUtilV2.dealRespondCode(LoginV2Activity.this,jsonRespond)){
                        Log.i(TAG, "获取版本信息回复--" + jsonRespond.toString());
                        try {
                            // Converts the org.json reply to text and parses it again with
                            // fastjson to read the "remark" text shown as the dialog message.
                            JSONObject object = JSON.parseObject(jsonRespond.getJSONObject("data").toString());
                            mAlertDialog.setTitle("升级内容");
                            mAlertDialog.setMessage(object.getString("remark"));
                            // The confirm listener has no action of its own.
                            mAlertDialog.setPositiveButton(R.string.es_dlg_confirm, new DialogInterface.OnClickListener(){
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            });
                            mAlertDialog.show();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        }
    }

    /**
     * 切换登录方式
     * loginType=0 验证码登录、loginType=1 普通登录
     */
    private void changeLoginType(){
        // Toggles between 0 and 1. Both fields are cleared so text typed for one mode is not
        // submitted as the other mode's credentials.
        loginType = loginType==0? 1:0;
        mAccountText.setText("");
        mCodeText.setText("");
        if(loginType == 1){
            // 普通登录
            mChangeLoginType.setText(getString(R.string.login_change_login_type2));
            mGetCapchaBtn.setVisibility(View.GONE);
            mAccountText.setHint(getString(R.string.login_input_account));
            mAccountText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
            mCodeText.setHint(getString(R.string.login_input_pwd));
            mCodeText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            // Password mode masks the second field. The code branch below restores visible digits
            // with HideReturnsTransformationMethod.
            mCodeText.setTransformationMethod(PasswordTransformationMethod.getInstance());
        }else{
            // 验证码登录
            mChangeLoginType.setText(getString(R.string.login_change_login_type1));
            mGetCapchaBtn.setVisibility(View.VISIBLE);
            mAccountText.setHint(getString(R.string.login_input_phone));
            mAccountText.setInputType(InputType.TYPE_CLASS_NUMBER);
            mCodeText.setHint(getString(R.string.login_input_checkcode));
            mCodeText.setInputType(InputType.TYPE_CLASS_NUMBER);
            mCodeText.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
        }
        // Changing the input type to a password variation can switch the field to a monospace
        // font; resetting both fields to the default font keeps them alike in either mode.
        mAccountText.setTypeface(Typeface.DEFAULT);
        mCodeText.setTypeface(Typeface.DEFAULT);
    }

    /**
     * 获取验证码
     */
    private void getCaptcha(){
        // Only checks for emptiness; the phone number's format is left to the server.
        if(TextUtils.isEmpty(mAccountText.getText().toString().trim())){
            showToast(getString(R.string.login_input_phone));
            return;
        }
        AQuery mAQuery = new AQuery(this);
        Map<String, Object> params = new HashMap<String, Object>();
        // Sends the untrimmed field text, although the check above used the trimmed text.
        params.put("regInfo.phone", mAccountText.getText().toString());
        // The device's ANDROID_ID is sent as the device identifier with the phone number.
        params.put("regInfo.deviceId", Settings.Secure.getString(this.getContentResolver(),Settings.Secure.ANDROID_ID));
        params.put("timestamp", System.currentTimeMillis());
        params.put("lang", Definition.LANGUAGE_TAG.toLowerCase());

        String url = getString(R.string.web_url) + "v2/captcha!login.action";
        mAQuery.ajax(url, params, org.json.JSONObject.class,new AjaxCallback<org.json.JSONObject>(){
            @Override
            public void callback(String url, org.json.JSONObject jsonRespond, AjaxStatus status) {
                Log.i(TAG, "获取验证码回复--" + jsonRespond);
                if(httpUtilV2.dealRespondCode(LoginV2Activity.this,jsonRespond)){
                    // The button is disabled only after the server accepts the request, so a
                    // rejected request leaves it usable at once.
                    mGetCapchaBtn.setEnabled(false);
                    // Counts down 60000 ms in 1000 ms ticks; onFinish re-enables the button.
                    mTimeCount = new TimeCount(60000, 1000);
                    mTimeCount.start();
                }
            }
        });
    }

    /**
     * 获取验证码时间计时器
     */
    class TimeCount extends CountDownTimer{
        public TimeCount(long millisInFuture, long countDownInterval)
        {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Integer division truncates seconds, e.g. millisUntilFinished 59400 shows "(59)"
            // after the button label.
            mGetCapchaBtn.setText(getString(R.string.login_checkcode_get)+"(" + millisUntilFinished / 1000 + ")");
        }

        @Override
        public void onFinish() {
            mGetCapchaBtn.setText(getString(R.string.login_checkcode_get));
            mGetCapchaBtn.setEnabled(true);

        }
    }

    /**
     * 登录
     */
    private void login(){
        if(checkInput()){

            // The wait dialog is closed either in mHandler when the reply arrives or in the
            // failure closure below.
            showWaitDialog();
            Map<String, Object> params = new HashMap<String, Object>();

            // The second field holds an SMS code in mode 0 and a password in mode 1, so the mode
            // picks the parameter names.
            if(loginType == 0){
                // 验证码登录
                params.put("regInfo.phone", userAccount);
                params.put("regInfo.code", userCode);
            }else{
                // 普通登录
                params.put("regInfo.account", userAccount);
                params.put("regInfo.password", userCode);
            }

            // The mode value is sent as well, so the request states which credential pair it
            // carries.
            params.put("regInfo.type", loginType);
            params.put("timestamp", System.currentTimeMillis());
            params.put("lang", Definition.LANGUAGE_TAG.toLowerCase());

            String url = getString(R.string.web_url) + "v2/login.action";
            // Only parameter names are logged, not the account or code values.
            Log.i(TAG, "登录提交--" + params.keySet());
            // A processed reply is posted to mHandler with what 1. On an HTTP failure the closure
            // builds a message from the response's reason phrase, with the login-failure string as
            // fallback, then closes the wait dialog and shows the message.
            HttpConnector.asyncConnect(HttpMethod.POST, url, params, mHandler, 1, BaseProcessor.class,new IClosure<HttpResponse>(){
                @Override
                public void doWith(HttpResponse response) {
                    String error = CommonUtil.setHttpExceptionMessage(LoginV2Activity.this,response.getStatusLine().getReasonPhrase(),getString(R.string.login_regist_failure));

                    CommonUtil.closeDialog(mProgressDialog);
                    showToast(error);
                    Log.w(TAG, error);
                }
            });
        }
    }

    /**
     * 输入框规则检查
     */
    private boolean checkInput(){
        // As a side effect, stores both trimmed values in userAccount and userCode for login to
        // use.
        userAccount=mAccountText.getText().toString().trim();
        userCode=mCodeText.getText().toString().trim();
        // Checks the account before the code or password, so when both are empty only the account
        // prompt is shown. A loginType outside 0 and 1 passes with no check.
        if(loginType == 0){
            // 验证码登录
            if(TextUtils.isEmpty(userAccount)){
                showToast(getString(R.string.login_input_phone));
                return false;
            }else if(TextUtils.isEmpty(userCode)){
                showToast(getString(R.string.login_input_checkcode));
                return false;
            }
        }else if(loginType == 1){
            // 普通登录
            if(TextUtils.isEmpty(userAccount)){
                showToast(getString(R.string.login_input_account));
                return false;
            }else if(TextUtils.isEmpty(userCode)){
                showToast(getString(R.string.login_input_pwd));
                return false;
            }
        }
        return true;
    }
    @Override
    public void onStart() {
        super.onStart();
        // Runs on every onStart, so coming back to this screen empties the code or password field.
        clearRegistCode();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Dismisses the upgrade-notes dialog when the screen pauses.
        if (null != mAlertDialog) {
            mAlertDialog.dismiss();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling stops further onTick and onFinish calls from touching the button after the
        // activity is destroyed.
        if (null != mTimeCount) {
            mTimeCount.cancel();
        }
        if (null != mAlertDialog) {
            mAlertDialog.dismiss();
        }
    }
    /**
     * 按返回键关闭
     */
    @Override
    public void onBackPressed() {
        // The "close_bt" preference fills the checkbox when the dialog opens and is saved on every
        // toggle.
        final SharedPreferences sp = getSharedPreferences("close_bt", MODE_PRIVATE);
        final ESDialog dialog = new ESDialog(this);
        dialog.setTitle(R.string.es_dlg_exit);
        final LinearLayout layout = new LinearLayout(this);
        TextView textView = new TextView(this);
        textView.setTextSize(18);
        textView.setTextColor(Color.BLACK);
        textView.setText(R.string.es_dlg_close_bt);
        final CheckBox checkBox = new CheckBox(this);
        layout.addView(textView);
        layout.addView(checkBox);
        isCloseBT = sp.getBoolean("close_bt", false);
        checkBox.setChecked(isCloseBT);
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Written immediately, so the choice is kept even if the user then cancels the
                // exit dialog.
                sp.edit().putBoolean("close_bt", isChecked).commit();
                isCloseBT = isChecked;
            }
        });
        layout.setGravity(Gravity.CENTER);
        dialog.setView(layout);
        dialog.setPositiveButton(R.string.es_dlg_confirm, new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // WelcomeActivity.instance is a static reference; it is finished only when it is
                // set.
                if(WelcomeActivity.instance != null){
                    WelcomeActivity.instance.finish();
                }
                // Resets shared static state (PERMISSION to -1, group position to 0, screen mode
                // off) before this activity finishes.
                ExpertSystemMobileActivityGroup.PERMISSION = -1;
                ParameterActivity.mGroupPosition = 0;
                ExpertSystemMobileActivityGroup.IS_SCREEN_MODE = false;
                finish();
            }
        });
        dialog.setNegativeButton(R.string.es_dlg_cancel, new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cancelling sets manualExitFlag back to 0.
                manualExitFlag = 0;
            }
        });
        dialog.show();
        // Set after show(), so manualExitFlag is 1 while the exit dialog is open.
        manualExitFlag = 1;
    }

    /**
     * 进入app时擦除注册码
     */
    private void clearRegistCode(){
        // Skips the clear while mCodeText is still null.
        if (null != mCodeText){
            mCodeText.setText("");
            mCodeText.setFocusable(true);
        }
    }

    /**
     * 显示登录等待
     */
    private void showWaitDialog(){

        // Each login creates a new dialog and replaces the reference that mHandler and the failure
        // closure close.
        mProgressDialog = new ESDialog(LoginV2Activity.this);
        mProgressDialog.setTitle(R.string.login);
        mProgressDialog.setMessage(getString(R.string.login_progress_dialog_content));
        mProgressDialog.setImage(R.drawable.es_dialog_loading);
        mProgressDialog.setIsAnimation(true);
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();
    }

    private void showToast(String toastText){
        // The first call inflates the custom layout and centers the toast. Later calls only change
        // the text, so a new message replaces the one on screen.
        if (null == mToast){
            mToast = Toast.makeText(this, toastText, Toast.LENGTH_SHORT);
            LayoutInflater mInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View toastView = mInflater.inflate(R.layout.my_transient_notification, null);
            mToastTextView = (TextView) toastView.findViewById(R.id.toast_message);
            mToastTextView.setText(toastText);
            mToast.setGravity(Gravity.CENTER, 0, 0);
            mToast.setView(toastView);
        }else{
            mToastTextView.setText(toastText);
        }
        mToast.show();
    }

    /**
     * Created with no Looper argument, so it handles messages on the thread that builds the
     * activity, the main thread, where the UI calls below must run.
     */
    private Handler mHandler = new Handler()
    {
        public void handleMessage(Message msg)
        {
            // 1 matches the message id passed to HttpConnector.asyncConnect in login.
            if (msg.what == 1)
            {
                Log.i(TAG, "登录回复");
                // 消除登录 dialog
                CommonUtil.closeDialog(mProgressDialog);
                // The wait dialog is closed before this check, so it disappears whether or not the
                // reply is a success.
                if(httpUtilV2.dealRespondCode(LoginV2Activity.this,msg.obj)){
                    // The reply object is turned into text and parsed with fastjson to read the
                    // "data" fields.
                    JSONObject object = JSON.parseObject(msg.obj.toString());
                    JSONObject loginResult = object.getJSONObject("data");
                    String id = loginResult.getString("id");
                    String token = loginResult.getString("token");
                    Long expireTime = loginResult.getLong("expireTime");
                    String phone = loginResult.getString("phone");
                    String email = loginResult.getString("email");
                    String name = loginResult.getString("name");
                    String company = loginResult.getString("company");
                    SharedPreferences sh = getSharedPreferences("regist_code", MODE_PRIVATE);
                    // A fixed value goes under "regist_code" next to the token; onCreate needs
                    // both non-empty to skip this screen on a later launch.
                    sh.edit().putString("regist_code","0000099999").commit();
                    sh.edit().putString("id",id).commit();
                    sh.edit().putString("token",token).commit();
                    sh.edit().putLong("expireTime",expireTime).commit();
                    sh.edit().putString("phone",phone).commit();
                    sh.edit().putString("email",email).commit();
                    sh.edit().putString("name",name).commit();
                    sh.edit().putString("company",company).commit();

                    // Logs every stored preference key, but not its value, after the writes.
                    Map<String, ?> spList = sh.getAll();
                    Set<? extends Map.Entry<String, ?>> set = spList.entrySet();
                    for (Iterator<? extends Map.Entry<String, ?>> iterator = set.iterator(); iterator.hasNext();)
                    {
                        Map.Entry<String, ?> objEntry = iterator.next();
                        String key = objEntry.getKey();
                        Log.i(TAG, "最新SP-------" + "key:" + key);
                    }
                    // Opens WelcomeActivity and finishes this screen, so Back does not return to
                    // login.
                    Intent intent = new Intent(LoginV2Activity.this, WelcomeActivity.class);
                    startActivity(intent);
                    finish();
                }
            }
        };
    };
}
