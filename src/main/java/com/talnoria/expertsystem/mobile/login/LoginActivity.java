/*
 * Runs the first-launch registration screen: it sets the app-wide language flags from the device
 * locale, starts the network-change service, shows a privacy page in a web view, and skips
 * straight to the welcome screen when a registration code is already stored. Pressing register
 * shows a modal progress dialog and posts the device ID to the server. The reply comes back
 * through mHandler, keyed by the request code passed to asyncConnect, and its JSON "msg" field
 * decides between opening RegisterActivity and storing a code and moving to the welcome screen.
 * State is shared through the "regist_code" and "user_permission" preference files and the static
 * Definition fields.
 */
package com.talnoria.expertsystem.mobile.login;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.talnoria.expertsystem.mobile.R;
import com.talnoria.expertsystem.mobile.WelcomeActivity;
import com.talnoria.expertsystem.mobile.common.CSVFile;
import com.talnoria.expertsystem.mobile.common.CommonUtil;
import com.talnoria.expertsystem.mobile.common.Definition;
import com.talnoria.expertsystem.mobile.common.Logger;
import com.talnoria.expertsystem.mobile.common.util.PrefUtil;
import com.talnoria.expertsystem.mobile.common.util.StringUtils;
import com.talnoria.expertsystem.mobile.common.util.closure.IClosure;
import com.talnoria.expertsystem.mobile.common.util.net.HttpConnector;
import com.talnoria.expertsystem.mobile.common.util.net.HttpMethod;
import com.talnoria.expertsystem.mobile.common.util.net.processor.BaseProcessor;
import com.talnoria.expertsystem.mobile.dialog.ESDialog;
import com.talnoria.expertsystem.mobile.service.NetworkChangeService;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends Activity {

	private static final String TAG = "LoginActivity";
	private Toast mToast;
	private TextView mToastTextView;
	private ESDialog mProgressDialog;
	private ESDialog mAlertDialog;
	private EditText mTextRegistCode;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		// This must run before setupPrivacy2, because the page URL there is chosen from
		// Definition.LANGUAGE_TAG, which this call sets.
		isZh();

		Logger.d(TAG, "NetworkStateService is not started， now invoke startService method. ");
		startService(new Intent(this, NetworkChangeService.class));

		setupPrivacy2();

		// Any non-empty stored code counts as registered. finish() does not return from onCreate,
		// so the listeners and HttpConnector.init below still run.
		SharedPreferences settings = getSharedPreferences("regist_code", 0);
		String registCode = settings.getString("regist_code", null);

		if (!TextUtils.isEmpty(registCode)) {
			startActivity(new Intent(this, WelcomeActivity.class));
			finish();
		}

		// Check the regist code
		((Button) findViewById(R.id.btn_register)).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// A new dialog is built on every click and cannot be cancelled. It is closed only
				// by mHandler or by the failure closure in preRegist.
				mProgressDialog = new ESDialog(LoginActivity.this);
				mProgressDialog.setTitle(getString(R.string.login_register));
				mProgressDialog.setMessage(getString(R.string.login_progress_dialog_content));
				mProgressDialog.setImage(R.drawable.es_dialog_loading);
				mProgressDialog.setIsAnimation(true);
				mProgressDialog.setCancelable(false);
				mProgressDialog.show();

				preRegist();
			}
		});

		((Button) findViewById(R.id.btn_refuse)).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// Initialised last in onCreate. It still runs before any click can reach preRegist, which
		// uses HttpConnector.
		HttpConnector.init(this);
	}

	/**
	 * The locale string is matched by substring. For example, "zh_CN" lowercases to contain
	 * "zh_cn" and gives ZH, "zh_TW" fails that test but contains "zh" and gives TW, and "en_US"
	 * gives EN.
	 */
	private void isZh() {
		Locale locale = getResources().getConfiguration().locale;
		String language = locale.toString();
		if (language.toLowerCase().contains("zh_cn")) {
			Definition.IS_CHINESE = true;
			Definition.IS_HANT_CHINESE = false;
			Definition.LANGUAGE_TAG = "ZH";
		} else if (language.contains("zh")) {
			Definition.IS_CHINESE = false;
			Definition.IS_HANT_CHINESE = true;
			Definition.LANGUAGE_TAG = "TW";
		} else {
			Definition.IS_CHINESE = false;
			Definition.IS_HANT_CHINESE = false;
			Definition.LANGUAGE_TAG = "EN";
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// This runs on each return to the foreground, so a half-typed code is emptied. The null
		// check covers the case where the field has not been assigned.
		clearRegistCode();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The alert is dismissed whenever the activity leaves the foreground. onDestroy repeats
		// the dismiss for the same dialog.
		if (mAlertDialog != null) {
			mAlertDialog.dismiss();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mAlertDialog != null) {
			mAlertDialog.dismiss();
		}
	}

	private void clearRegistCode() {
		if (mTextRegistCode != null) {
			mTextRegistCode.setText("");
			mTextRegistCode.setFocusable(true);
		}
	}

	private void preRegist() {
		Map<String, Object> payload = new HashMap<String, Object>();
		// The only value sent is the device's ANDROID_ID, under the form-style key that the server
		// action reads.
		payload.put("regInfo.deviceId", Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID));

		String url = getString(R.string.web_url) + "registCheck.action";
		// The 3 here becomes msg.what in mHandler, so the reply is handled by case 3. The closure
		// runs on failure: it turns the HTTP reason phrase into a user message, with
		// login_regist_failure passed as the fallback text, and closes the progress dialog.
		HttpConnector.asyncConnect(HttpMethod.POST, url, payload, mHandler, 3, BaseProcessor.class,
				new IClosure<HttpResponse>() {
					@Override
					public void doWith(HttpResponse response) {
						String message = response.getStatusLine().getReasonPhrase();
						message = CommonUtil.setHttpExceptionMessage(LoginActivity.this, message,
								getString(R.string.login_regist_failure));
						CommonUtil.closeDialog(mProgressDialog);
						showToast(message);
						Logger.d(TAG, message);
					}
				});
	}

	/**
	 * Created as a field of the activity, so messages are handled on the main thread. msg.obj must
	 * hold a JSON string with a "msg" key; a missing key or bad JSON goes to the catch below.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			try {
				String json = (String) msg.obj;
				JSONObject jsonObj = new JSONObject(json);
				String resMsg = jsonObj.getString("msg");

				// Only what values 1, 3 and 5 are acted on. Any other value has its JSON parsed
				// and is then ignored.
				switch (msg.what) {
				case 1:
					CommonUtil.closeDialog(mProgressDialog);
					if ("success".equals(resMsg)) {
						getSharedPreferences("regist_code", 0).edit().putString("regist_code", "0000000009")
								.commit();
						Toast.makeText(LoginActivity.this, getString(R.string.login_success),
								Toast.LENGTH_SHORT).show();
						startActivity(new Intent(LoginActivity.this, WelcomeActivity.class));
						finish();
					} else {
						Toast.makeText(LoginActivity.this, getString(R.string.login_regist_code_error),
								Toast.LENGTH_SHORT).show();
					}
					break;
				// This is the registCheck reply: "success" sends the user to RegisterActivity, and
				// any other msg stores a code and opens the welcome screen, as case 1 does.
				case 3:
					CommonUtil.closeDialog(mProgressDialog);
					if ("success".equals(resMsg)){
						LoginActivity.this.startActivity(new Intent(LoginActivity.this,
								RegisterActivity.class));
						finish();
					} else {
						getSharedPreferences("regist_code", 0).edit().putString("regist_code", "0000099999")
								.commit();
						Toast.makeText(LoginActivity.this, getString(R.string.login_success),
								Toast.LENGTH_SHORT).show();
						startActivity(new Intent(LoginActivity.this, WelcomeActivity.class));
						finish();
					}
					break;
				case 5:
					// This is the permission result. "fail" stores "disable" and shows an alert
					// whose OK button ends the activity, "success" stores "enable", and any other
					// msg leaves the stored permission unchanged.
					SharedPreferences settings = getSharedPreferences("user_permission", 0);
					if ("fail".equals(resMsg)){
						settings.edit().putString("permission", "disable").commit();
						if (mAlertDialog == null) {
							// The alert is created once and reused, which is why onPause and
							// onDestroy can dismiss it through this field.
							mAlertDialog = new ESDialog(LoginActivity.this);
						}
						mAlertDialog.setTitle(getString(R.string.es_dlg_prompt));
						mAlertDialog.setMessage(R.string.common_user_permission_unused);
						mAlertDialog.setImage(R.drawable.es_dialog_alert);
						mAlertDialog.setPositiveButton(R.string.setting_btn_ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								CommonUtil.closeDialog(mProgressDialog);
								finish();
							}
						});
						mAlertDialog.show();
					} else if ("success".equals(resMsg)) {
						settings.edit().putString("permission", "enable").commit();
					}
					break;
				}
			} catch (JSONException e) {
				e.printStackTrace();
				CommonUtil.closeDialog(mProgressDialog);
				showToast(getString(R.string.login_regist_failure));
			}
		}
	};

	/**
	 * Keeps a single Toast with a custom layout centred on screen. Later calls only swap the text
	 * of that same instance rather than building a new toast.
	 */
	private void showToast(String message) {
		if (mToast == null) {
			mToast = Toast.makeText(this, message, Toast.LENGTH_SHORT);
			LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View layout = inflater.inflate(R.layout.my_transient_notification, null);
			mToastTextView = (TextView) layout.findViewById(R.id.toast_message);
			mToastTextView.setText(message);
			mToast.setGravity(Gravity.CENTER, 0, 0);
			mToast.setView(layout);
		} else {
			mToastTextView.setText(message);
		}
		mToast.show();
	}

	/**
	 * Reads the stored "pattern" preference as the key for CSVFile and picks the asset by
	 * language, e.g. licence/licence_EN.txt when LANGUAGE_TAG is EN.
	 */
	private void setupLicence() {
		String pw = PrefUtil.getInstance(this).get("pattern");
		CSVFile csv = new CSVFile("licence", getAssets(), "licence/licence_" + Definition.LANGUAGE_TAG + ".txt", pw);
		String licence = csv.getLicence();
		TextView txtLicence = (TextView) findViewById(R.id.tv_licence);
		txtLicence.setText(licence);
	}

	/**
	 * Same scheme as setupLicence but for the privacy text, e.g. licence/privacy_TW.txt for TW.
	 */
	private void setupPrivacy() {
		String pw = PrefUtil.getInstance(this).get("pattern");
		CSVFile csv = new CSVFile("privacy", getAssets(), "licence/privacy_" + Definition.LANGUAGE_TAG + ".txt", pw);
		String licence = csv.getPrivacy();
		TextView txtPrivacy = (TextView) findViewById(R.id.tv_privacy);
		txtPrivacy.setText(licence);
	}

	/**
	 * An EN tag loads jsp/privacy_en.html from the server base URL. ZH and TW both load
	 * jsp/privacy.html. JavaScript is enabled before loading the page.
	 */
	private void setupPrivacy2() {
		String url = "";
		if (StringUtils.isEquals(Definition.LANGUAGE_TAG, "EN")) {
			url = getString(R.string.web_url) + "jsp/privacy_en.html";
		} else {
			url = getString(R.string.web_url) + "jsp/privacy.html";
		}

		WebView webView = (WebView) findViewById(R.id.tv_privacy);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.loadUrl(url);
	}

}
