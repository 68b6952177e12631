/*
 * Lets the user replace the bound mobile number in two steps. First it requests a verification
 * code for the new number, then it submits the number together with that code. The code request
 * goes through AQuery to v2/captcha.action; an accepted reply disables the code button and starts
 * a 60-second TimeCount that later re-enables it. The submit posts through HttpConnector, and its
 * reply arrives in mHandler as message 7. On success the returned phone is written to the
 * regist_code preferences and shown as the bound number. Both requests start from the base
 * parameters that HttpUtilV2 supplies, and both report through one reused toast.
 */
package com.talnoria.expertsystem.mobile.activities.more;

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
import android.view.View.OnClickListener;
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

/**
 * 帮助中心-更改绑定手机
 * 
 */
public class HelpChangePhoneV2Activity extends BaseActivity {
	private static final String TAG = "ChangePhoneV2Activity";
	/**
	 * Preferences file "regist_code". Its "phone" key holds the currently bound number: it is read
	 * at start and before each code request, and overwritten after a successful change.
	 */
	private SharedPreferences sp_regist_code;
	private String oldBindPhone;// 原绑定手机

	private Button btn_checkcode;// 获取新手机验证码
	/**
	 * Set by getCheckCode and set again by checkInput, so the submitted number is whatever the
	 * field holds when confirm is pressed.
	 */
	private String newPhone;// 新手机
	private String checkCode;// 验证码

	private TextView mBinded,mToastTextView;
	private EditText mNewPhone,mCode;

	private ESDialog mProgressDialog, mAlertDialog;
	private Toast mToast;
	private HttpUtilV2 httpUtilV2 = HttpUtilV2.getInstance();
	/**
	 * A new timer is created for each accepted code request and kept here so onDestroy can cancel
	 * it.
	 */
	private TimeCount timeCount;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_change_phone_v2);
		initView();
	}

	@Override
	protected void onDestroy() {
		// Cancelling stops further onTick and onFinish calls, which would otherwise keep writing
		// to the button after the activity is gone.
		if (timeCount != null) {
			timeCount.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Receives the change-phone reply. The what value 7 matches the id passed to
	 * HttpConnector.asyncConnect in changePhoneEmail, and any other message is ignored.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 7) {
				Log.i(TAG, "修改手机回复--" + msg.obj.toString());
				// The progress dialog cannot be cancelled by the user, so it is closed here before
				// the reply is judged, on success and failure alike.
				CommonUtil.closeDialog(mProgressDialog);
				// dealRespondCode decides from the reply whether the change went through. The JSON
				// is parsed and its "data" object read only when it returns true.
				boolean isright = httpUtilV2.dealRespondCode(HelpChangePhoneV2Activity.this, msg.obj);
				if(isright){
					JSONObject json = JSON.parseObject(msg.obj.toString());
					showToast(getString(R.string.bind_phone_success));
					
					final JSONObject data = json.getJSONObject("data");
					
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// The phone returned by the server, not the typed one, becomes the
							// bound number. Storing it under "phone" makes the next getCheckCode
							// reject that same number as already bound.
							oldBindPhone = data.getString("phone");
							SharedPreferences.Editor editor = sp_regist_code.edit();
							editor.putString("phone", oldBindPhone).commit();
							
							mBinded.setText(oldBindPhone);
							
							// Both inputs are cleared, so another submit has to pass checkInput's
							// empty checks again.
							mNewPhone.setText("");
							mCode.setText("");
						}
					});
				}
			}
		}
	};

	private void initView() {

		sp_regist_code = getSharedPreferences("regist_code", MODE_PRIVATE);
		// Empty string when nothing is stored, which the label below turns into the unbound text.
		oldBindPhone = sp_regist_code.getString("phone", "");
		
		mBinded = (TextView) findViewById(R.id.change_phone_binded_phone);
		mBinded.setText(TextUtils.isEmpty(oldBindPhone) ? getString(R.string.bind_unbound)
				: oldBindPhone);

		mNewPhone = (EditText)findViewById(R.id.change_phone_new_edit);
		
		mCode = (EditText) findViewById(R.id.change_pheone_checkcode_edit);
		btn_checkcode = (Button) findViewById(R.id.btn_change_phone_get_checkcode);
		btn_checkcode.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				getCheckCode();
			}
		});

		Button btn_confirm = (Button) findViewById(R.id.btn_change_phone_confirm);
		btn_confirm.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				changePhoneEmail();
			}
		});
	}

	// 获取验证码
	private void getCheckCode() {
		// Hides the soft keyboard before validating so the toast and the countdown are visible.
		// This is skipped when no view has focus.
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		View focusView = getCurrentFocus();
		if (focusView != null) {
			imm.hideSoftInputFromWindow(focusView.getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
		}
		
		newPhone = mNewPhone.getText().toString().trim();
		if (TextUtils.isEmpty(newPhone)) {
			showToast(getString(R.string.shared_input_mobile));
			return;
		}
		
		// Rejects a number equal to the stored bound one. An empty stored value can never match
		// here, because newPhone has already been checked as non-empty.
		if(TextUtils.equals(sp_regist_code.getString("phone", ""), newPhone)){
			showToast(getString(R.string.bind_phone_binded));
			return;
		}

		AQuery aq = new AQuery(this);
		Map<String, Object> params = httpUtilV2.getMapParams(this);
		params.put("regInfo.phone", newPhone);
		params.put("regInfo.email", "");
		// The device's ANDROID_ID is sent with the new phone, and email goes as an empty string
		// because only the phone is being bound.
		String deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
		params.put("regInfo.deviceId", deviceId);
		String url = getString(R.string.web_url) + "v2/captcha.action";

		aq.ajax(url, params, org.json.JSONObject.class,
				new AjaxCallback<org.json.JSONObject>() {
					@Override
					public void callback(String url, org.json.JSONObject json, AjaxStatus status) {
						Log.i(TAG,"获取验证码回复--" + json);
						// Only an accepted reply starts the countdown. On any other reply the
						// button stays enabled so the user can try again.
						boolean isright = httpUtilV2.dealRespondCode(HelpChangePhoneV2Activity.this, json);
						if(isright){
							btn_checkcode.setEnabled(false);// 获取验证码后，按钮灰色不可点击且有倒计时
							// 启动触发器，执行获取验证重发倒数计时
							timeCount = new TimeCount(60 * 1000, 1000);
							// TimeCount(60000, 1000) ticks about once a second, so the label
							// counts down from about 60 before onFinish restores the plain text.
							timeCount.start();
						}
					}

				});
	}

	/**
	 * 提交修改
	 */
	private void changePhoneEmail(){

		// When either field is empty, nothing is sent and no dialog is shown; checkInput has
		// already shown the reason.
		if (checkInput()) {
			showWaitDialog();
			final Map<String, Object> map = httpUtilV2.getMapParams(HelpChangePhoneV2Activity.this);
			map.put("regInfo.phone", newPhone);
			map.put("regInfo.email", "");
			map.put("regInfo.code", checkCode);
			
			final String url = getString(R.string.web_url) + "v2/user!change.action";
			Log.i(TAG,"修改手机提交" + map.toString());
			// Posts the form. The reply is delivered to mHandler as message 7, while the closure
			// receives an HttpResponse to report as an error.
			HttpConnector.asyncConnect(HttpMethod.POST, url, map, mHandler,7,BaseProcessor.class, 
					new IClosure<HttpResponse>() {
						@Override
						public void doWith(HttpResponse httpResponse) {
							// The HTTP status reason phrase is mapped to a user message, with
							// login_regist_failure as the fallback. The closure also closes the
							// progress dialog.
							String content = httpResponse.getStatusLine().getReasonPhrase();
							String showMessage = CommonUtil.setHttpExceptionMessage(HelpChangePhoneV2Activity.this, 
									content, getString(R.string.login_regist_failure));
							CommonUtil.closeDialog(mProgressDialog);
							showToast(showMessage);
							Log.i(TAG,showMessage);
						}
					}
			);

		}
	}

	/**
	 * 检查输入
	 */
	private boolean checkInput() {
		// Both fields are re-read and trimmed, so input of only spaces counts as empty.
		newPhone = mNewPhone.getText().toString().trim();
		checkCode = mCode.getText().toString().trim();
		
		if (TextUtils.isEmpty(newPhone)) {
			showToast(getString(R.string.shared_input_mobile));
			return false;
		}
		
		if(TextUtils.isEmpty(checkCode)){
			showToast(getString(R.string.shared_input_checkcode));
			return false;
		}

		return true;
	}

	private void showWaitDialog() {
		mProgressDialog = new ESDialog(this);
		mProgressDialog.setTitle(getString(R.string.bind_phone));
		mProgressDialog.setMessage(getString(R.string.login_progress_dialog_content));
		mProgressDialog.setImage(R.drawable.es_dialog_loading);
		mProgressDialog.setIsAnimation(true);
		// Not cancelable, so only the closeDialog calls in mHandler or in the failure closure
		// dismiss it.
		mProgressDialog.setCancelable(false);
		mProgressDialog.show();
	}

	/**
	 * One Toast with a custom centred layout is built on first use. Later calls only replace the
	 * text on mToastTextView and show the same Toast again, rather than creating a new one each
	 * time.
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
			btn_checkcode.setText(getString(R.string.login_checkcode_get));// 计时结束，按钮上显示的文字
			btn_checkcode.setEnabled(true);// 按钮可以点击
		}

		@Override
		public void onTick(long millisUntilFinished) {// 计时过程显示
			// Integer division drops the remainder: with 42500 ms left the button reads "(42)".
			btn_checkcode.setText(getString(R.string.login_checkcode_get) + "(" + millisUntilFinished / 1000 + ")");
		}
	}

}
