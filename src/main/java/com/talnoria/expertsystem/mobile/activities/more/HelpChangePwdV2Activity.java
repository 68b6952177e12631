/*
 * Changes the login password after verifying the user with a code sent to either the bound phone
 * or the bound email. Two toggle buttons set currentType and swap their half-rounded backgrounds.
 * That choice decides which of phone or email is sent, the other going as an empty string, in both
 * the code request and the final submit. The code request uses AQuery against
 * v2/captcha!password.action and starts a 60-second TimeCount on an accepted reply. The submit
 * posts the code and new password through HttpConnector, and mHandler handles the reply as message
 * 7. Bound phone and email come only from the regist_code preferences read at start.
 */
package com.talnoria.expertsystem.mobile.activities.more;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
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
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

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
import org.json.JSONObject;

/**
 * 帮助中心-修改登录密码
 */
public class HelpChangePwdV2Activity extends BaseActivity {

	private static final String TAG = "AccountPwdV2Activity";

	private SharedPreferences sp_regist_code;
	/**
	 * Read once in initView from regist_code. They are not re-read while this screen stays open.
	 */
	private String binded_phone, binded_email;
	/**
	 * Selects which contact receives the code and which one is submitted. Any value other than 0
	 * is treated as email by the checks and parameters.
	 */
	private int currentType = 0;// 0是手机，1是邮箱

	private Button  mGetChangePwdCode;
	/**
	 * Filled by checkInput on each submit attempt. rePwd is the value sent as newPassword, and it
	 * equals newPwd once the checks pass.
	 */
	private String checkCode, newPwd, rePwd, account;
	private TextView  mAccount,mToastTextView;
	private EditText mCode,mNewPwd,mRePwd;
	private ESDialog mProgressDialog, mAlertDialog;
	private Toast mToast;
	/**
	 * Recreated for each accepted code request and kept so onDestroy can cancel it.
	 */
	private TimeCount timeCount;

	private HttpUtilV2 httpUtilV2 = HttpUtilV2.getInstance();
	private Button btn_change_pwd_phone, btn_change_pwd_email;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_change_pwd_v2);

		initView();
	}

	@Override
	protected void onDestroy() {
		// Cancelling prevents onTick and onFinish from touching the button after the activity is
		// destroyed.
		if (timeCount != null) {
			timeCount.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Handles the change-password reply. The what value 7 is the id passed to
	 * HttpConnector.asyncConnect in AccountPwdConfirm.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 7) {
				Log.i(TAG, "修改密码回复--" + msg.obj.toString());
				// The progress dialog cannot be cancelled by the user, so it is closed here on
				// every reply before dealRespondCode judges it.
				CommonUtil.closeDialog(mProgressDialog);
				boolean isright = httpUtilV2.dealRespondCode(HelpChangePwdV2Activity.this, msg.obj);
				// On success only the code and both password fields are cleared. The chosen type
				// and the account label stay as they are.
				if(isright){
					showToast(getString(R.string.forget_new_pwd_success));
					
					mCode.setText("");
					mNewPwd.setText("");
					mRePwd.setText("");
				}
			}
		}
	};

	private void initView() {

		sp_regist_code = getSharedPreferences("regist_code", MODE_PRIVATE);
		binded_phone = sp_regist_code.getString("phone", "");
		binded_email = sp_regist_code.getString("email", "");

		mAccount = (TextView) findViewById(R.id.change_pwd_account);
		// Phone is the default type because currentType starts at 0, so the bound phone, or a
		// no-phone notice, is shown first.
		mAccount.setText(TextUtils.isEmpty(binded_phone) ? getString(R.string.bind_no_phone)
				: binded_phone);

		mCode = (EditText) findViewById(R.id.change_pwd_code_edit);

		mNewPwd = (EditText) findViewById(R.id.change_pwd_pwd_edit);
		// Password fields can render in a monospace font. Setting the default typeface keeps both
		// of them in the same font as the other inputs.
		mNewPwd.setTypeface(Typeface.DEFAULT);
		mRePwd = (EditText) findViewById(R.id.change_pwd_re_pwd_edit);
		mRePwd.setTypeface(Typeface.DEFAULT);

		btn_change_pwd_phone = (Button) findViewById(R.id.change_pwd_type_phone);
		btn_change_pwd_email = (Button) findViewById(R.id.change_pwd_type_email);
		// The four backgrounds are loaded once and shared by both click listeners. The left button
		// shows the active state while phone is selected, the right button while email is.
		final Drawable leftActiveBg = getResources().getDrawable(R.drawable.btn_register_blue_left_half_v2, null);
		final Drawable leftInactiveBg = getResources().getDrawable(R.drawable.btn_register_gray_left_half_v2, null);
		final Drawable rightActiveBg = getResources().getDrawable(R.drawable.btn_register_blue_right_half_v2, null);
		final Drawable rightInactiveBg = getResources().getDrawable(R.drawable.btn_register_gray_right_half_v2, null);
		// Switching type changes only currentType, the account label and the backgrounds. The
		// typed fields and any running countdown are left untouched.
		btn_change_pwd_phone.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				currentType = 0;
				mAccount.setText(TextUtils.isEmpty(binded_phone) ? getString(R.string.bind_unbound)
						: binded_phone);
				btn_change_pwd_phone.setBackground(leftActiveBg);
				btn_change_pwd_email.setBackground(rightInactiveBg);
			}
		});
		btn_change_pwd_email.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				currentType = 1;
				mAccount.setText(TextUtils.isEmpty(binded_email) ? getString(R.string.bind_unbound)
						: binded_email);
				btn_change_pwd_phone.setBackground(leftInactiveBg);
				btn_change_pwd_email.setBackground(rightActiveBg);
			}
		});

		mGetChangePwdCode = (Button) findViewById(R.id.btn_get_change_pwd_code);
		mGetChangePwdCode.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				getChangepwdCode();
			}
		});


		Button btn_confirm = (Button) findViewById(R.id.change_pwd_comfirm);
		btn_confirm.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				AccountPwdConfirm();
			}
		});
	}

	// 获取验证码
	private void getChangepwdCode() {

		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		View focusView = getCurrentFocus();
		if (focusView != null) {
			imm.hideSoftInputFromWindow(focusView.getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
		}

		// Stops before any request when the selected contact is not bound, showing which of the
		// two is missing.
		if(currentType == 0){
			if (TextUtils.isEmpty(binded_phone)) {
				showToast(getString(R.string.bind_no_phone));
				return;
			}
		}else{
			if (TextUtils.isEmpty(binded_email)) {
				showToast(getString(R.string.bind_no_email));
				return;
			}
		}


		AQuery aq = new AQuery(this);
		Map<String, Object> params = httpUtilV2.getMapParams(HelpChangePwdV2Activity.this);
		// Exactly one of phone and email carries a value. For example, with currentType 1 phone is
		// sent as "" and email as binded_email.
		params.put("regInfo.phone", currentType == 0 ? binded_phone : "");
		params.put("regInfo.email", currentType == 1 ? binded_email : "");
		String deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
		params.put("regInfo.deviceId", deviceId);

		String url = getString(R.string.web_url) + "v2/captcha!password.action";
		aq.ajax(url, params, JSONObject.class,
				new AjaxCallback<JSONObject>() {
					@Override
					public void callback(String url, JSONObject json, AjaxStatus status) {
						Log.i(TAG,"获取验证码回复--" + json);
						// Only an accepted reply disables the button and starts the countdown.
						// Otherwise the user can request again at once.
						boolean isright = httpUtilV2.dealRespondCode(HelpChangePwdV2Activity.this, json);
						if(isright){
							mGetChangePwdCode.setEnabled(false);// 获取验证码后，按钮灰色不可点击且有倒计时
							// 启动触发器，执行获取验证重发倒数计时
							timeCount = new TimeCount(60 * 1000, 1000);
							// 60000 ms with 1000 ms steps: the label counts down about once a
							// second until onFinish re-enables the button.
							timeCount.start();
						}
					}

				});
	}

	/**
	 * 修改密码
	 */
	private void AccountPwdConfirm(){

		// When any check fails, no dialog appears and nothing is sent; checkInput has already
		// shown a toast.
		if (checkInput()) {
			showWaitDialog();
			final Map<String, Object> map = httpUtilV2.getMapParams(HelpChangePwdV2Activity.this);
			map.put("regInfo.code", checkCode);
			map.put("regInfo.phone", currentType == 0 ? binded_phone : "");
			map.put("regInfo.email", currentType == 1 ? binded_email : "");
			// rePwd is sent. By now checkInput has ensured it equals newPwd and is 3 to 15
			// characters long.
			map.put("newPassword", rePwd);

			// 只记录参数名，避免密码写入日志
			Log.i(TAG,"修改密码提交--" + map.keySet());
			
			final String url = getString(R.string.web_url) + "v2/user!changePassword.action";
			// Posts the change. The reply reaches mHandler as message 7, and the closure receives
			// an HttpResponse to turn into an error message.
			HttpConnector.asyncConnect(HttpMethod.POST, url, map, mHandler,7,BaseProcessor.class, 
				new IClosure<HttpResponse>() {
					@Override
					public void doWith(HttpResponse httpResponse) {
						// The status reason phrase becomes a user message through
						// setHttpExceptionMessage, with login_regist_failure as the fallback. The
						// waiting dialog is closed as well.
						String content = httpResponse.getStatusLine().getReasonPhrase();
						String showMessage = CommonUtil.setHttpExceptionMessage(HelpChangePwdV2Activity.this, 
								content, getString(R.string.login_regist_failure));
						CommonUtil.closeDialog(mProgressDialog);
						showToast(showMessage);
						Log.w(TAG,showMessage);
					}
				}
			);
		}
	}

	private boolean checkInput() {
		// Values are trimmed, so leading or trailing spaces in a password are dropped before it is
		// compared and sent.
		account = mAccount.getText().toString().trim();
		checkCode = mCode.getText().toString().trim();
		newPwd = mNewPwd.getText().toString().trim();
		rePwd = mRePwd.getText().toString().trim();

		// Repeats the bound-contact check from getChangepwdCode, since the type can be switched
		// after the code was requested.
		if(currentType == 0){
			if (TextUtils.isEmpty(binded_phone)) {
				showToast(getString(R.string.bind_no_phone));
				return false;
			}
		}else{
			if (TextUtils.isEmpty(binded_email)) {
				showToast(getString(R.string.bind_no_email));
				return false;
			}
		}
		
		if (TextUtils.isEmpty(checkCode)) {
			showToast(getString(R.string.login_input_checkcode));
			return false;
		}

		if (TextUtils.isEmpty(newPwd)) {
			showToast(getString(R.string.account_info_new_pwd_input));
			return false;
		}
		if (TextUtils.isEmpty(rePwd)) {
			showToast(getString(R.string.account_info_re_pwd_input));
			return false;
		}
		// Compared after trimming, so "abc " and "abc" count as equal.
		if(!TextUtils.equals(newPwd, rePwd)){
			showToast(getString(R.string.shared_input_re_pwd_mark));
			return false;
		}
		// Length is measured on the trimmed value. A 2-character password is rejected, lengths 3
		// to 15 pass, and 16 is rejected.
		if (rePwd.length() < 3 || rePwd.length() > 15) {
			showToast(getString(R.string.account_info_pwd_mark));
			return false;
		}
		return true;
	}

	private void showWaitDialog() {
		mProgressDialog = new ESDialog(this);
		mProgressDialog.setTitle(getString(R.string.help_change_pwd));
		mProgressDialog.setMessage(getString(R.string.login_progress_dialog_content));
		mProgressDialog.setImage(R.drawable.es_dialog_loading);
		mProgressDialog.setIsAnimation(true);
		// Not cancelable, so only closeDialog in mHandler or in the failure closure removes it.
		mProgressDialog.setCancelable(false);
		mProgressDialog.show();
	}

	/**
	 * One centred custom Toast is created on first use. Later calls only change its text and show
	 * it again.
	 */
	private void showToast(String content) {
		if (mToast == null) {
			mToast = Toast.makeText(this, content, Toast.LENGTH_SHORT);
			LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
			View toastView = layoutInflater.inflate(R.layout.my_transient_notification, null);

			mToastTextView = (TextView) toastView
					.findViewById(R.id.toast_message);
			mToastTextView.setText(content);

			mToast.setGravity(Gravity.CENTER, 0, 0);
			mToast.setView(toastView);

		} else {
			mToastTextView.setText(content);
		}
		mToast.show();
	}


	/**
	 * 自定义CountDownTime倒数计时.
	 */
	class TimeCount extends CountDownTimer {
		public TimeCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);// 参数依次为总时长,和计时的时间间隔
		}

		@Override
		public void onFinish() {// 计时完毕时触发
			mGetChangePwdCode.setText(getString(R.string.login_checkcode_get));// 计时结束，按钮上显示的文字
			mGetChangePwdCode.setEnabled(true);// 按钮可以点击
		}

		@Override
		public void onTick(long millisUntilFinished) {// 计时过程显示
			// Whole seconds by integer division: 42500 ms left shows "(42)".
			mGetChangePwdCode.setText(getString(R.string.login_checkcode_get) + "(" + millisUntilFinished / 1000 + ")");
		}
	}

}
