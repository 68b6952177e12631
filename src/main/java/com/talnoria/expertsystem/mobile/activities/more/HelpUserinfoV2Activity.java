/*
 * Lets the user edit their cached profile name and company and saves them to the server. initView
 * fills the form from the "regist_code" shared preferences, where phone and email are shown
 * read-only. The confirm button runs checkInput, then updateUserInfo, which shows a blocking
 * progress dialog and posts the fields asynchronously. The reply comes back through mHandler as
 * message code 7, or through the failure closure. Either path closes the dialog and reports the
 * outcome through one reused toast.
 */
package com.talnoria.expertsystem.mobile.activities.more;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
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

public class HelpUserinfoV2Activity extends BaseActivity {

    private final static String TAG = "UserinfoV2Activity";


    private EditText mNameEdit;
    private EditText mCompanyEdit;
    private TextView mPhone;
    private TextView mEmail;

    /**
     * Trimmed form values that checkInput captures and updateUserInfo sends, so they are only
     * current after checkInput has run.
     */
    private String name;
    private String company;

    /**
     * A new dialog is created for each request; the handler or the failure closure must close it,
     * because it cannot be cancelled by the user.
     */
    private ESDialog mProgressDialog;

    /**
     * A single toast and its text view are kept so that later messages reuse the same custom view
     * rather than inflating a new one.
     */
    private Toast mToast;
    private TextView mToastTextView;
    private ESDialog mAlertDialog;

    private HttpUtilV2 httpUtilV2 = HttpUtilV2.getInstance();

    /**
     * Handles the asynchronous reply on the thread that created the activity; only code 7 is acted
     * on, which must match the code passed to asyncConnect.
     */
    private Handler mHandler = new Handler(){

        @Override
        public void handleMessage(Message msg) {
            if(msg.what == 7){
                Log.i(TAG, "更新用户信息回复--" + msg.obj.toString());
                CommonUtil.closeDialog(mProgressDialog);
                // The name and company are stored only when dealRespondCode accepts the reply, and
                // they are taken from the reply's "data" object, not from the typed text. The next
                // opening of the screen then shows what the server returned.
                if(httpUtilV2.dealRespondCode(HelpUserinfoV2Activity.this,msg.obj)){
                    JSONObject dataObj = JSON.parseObject(msg.obj.toString()).getJSONObject("data");
                    // This is the same preferences file initView reads, which is how saved values
                    // reappear in the form.
                    SharedPreferences share = getSharedPreferences("regist_code", Context.MODE_PRIVATE);
                    share.edit().putString("name", dataObj.getString("name")).commit();
                    share.edit().putString("company", dataObj.getString("company")).commit();
                    showToast(getString(R.string.userinfo_save_success));
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_userinfo_v2);
        initView();
    }

    /**
     * A phone or email that is missing or empty in preferences is displayed as the unbound text
     * instead of a blank.
     */
    private void initView() {
        SharedPreferences share = getSharedPreferences("regist_code", Context.MODE_PRIVATE);
        String phone = share.getString("phone", "");
        String email = share.getString("email", "");
        mNameEdit = (EditText) findViewById(R.id.help_userinfo_name_edit);
        mNameEdit.setText(share.getString("name",""));
        mCompanyEdit = (EditText) findViewById(R.id.help_userinfo_company_edit);
        mCompanyEdit.setText(share.getString("company",""));

        mPhone = (TextView) findViewById(R.id.help_userinfo_phone);
        mPhone.setText(TextUtils.isEmpty(phone) ? getString(R.string.bind_unbound):phone);
        mEmail = (TextView) findViewById(R.id.help_userinfo_email);
        mEmail.setText(TextUtils.isEmpty(email)? getString(R.string.bind_unbound):email);

        Button mConfirmButton = (Button) findViewById(R.id.help_userinfo_comfirm);
        mConfirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                updateUserInfo();

            }
        });
    }

    private void updateUserInfo() {
        // The dialog is shown only after validation passes, so a rejected form never leaves a
        // spinner on screen.
        if (checkInput()) {
            showWaitDialog();
            // Common request parameters come from the helper, and the two regInfo entries are
            // added on top using the values checkInput just captured.
            Map map = httpUtilV2.getMapParams(this);
            map.put("regInfo.name",name);
            map.put("regInfo.company",company);

            String httpsURL = getString(R.string.web_url) +"v2/user.action";
            Log.i(TAG, "更新用户提交--" + map.toString());
            // A successful reply is delivered to mHandler as message 7; the closure handles an
            // HTTP failure response.
            HttpConnector.asyncConnect(HttpMethod.POST, httpsURL, map
                    , mHandler, 7, BaseProcessor.class, new IClosure<HttpResponse>() {

                        @Override
                        public void doWith(HttpResponse hr) {
                            // The reason phrase is turned into a user message by CommonUtil,
                            // starting from the registration-failure text as the default.
                            String result = hr.getStatusLine().getReasonPhrase();
                            String errorMessage = getString(R.string.login_regist_failure);
                            errorMessage = CommonUtil.setHttpExceptionMessage(HelpUserinfoV2Activity.this, result, errorMessage);
                            CommonUtil.closeDialog(mProgressDialog);
                            showToast(errorMessage);
                            Log.w(TAG, errorMessage);
                        }
                    });
        }
    }

    /**
     * check para
     *
     * @return true - valid
     */
    private boolean checkInput() {
        // Only the name is required and the company may be empty; for example, a name of "   "
        // trims to "", shows the prompt and returns false.
        name = mNameEdit.getText().toString().trim();
        company = mCompanyEdit.getText().toString().trim();

        if (TextUtils.isEmpty(name)) {
            showToast(getString(R.string.login_input_name));
            return false;
        }
        return true;
    }

    /**
     * wait dialog
     */
    private void showWaitDialog() {
        mProgressDialog = new ESDialog(this);
        mProgressDialog.setTitle(getString(R.string.login_update_userInfo));
        mProgressDialog.setMessage(getString(R.string.login_progress_dialog_content));
        mProgressDialog.setImage(R.drawable.es_dialog_loading);
        mProgressDialog.setIsAnimation(true);
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();
    }

    private void showToast(String text) {

        // The first call inflates the custom layout and centres the toast; later calls only
        // replace the text before showing it again.
        if (mToast == null) {
            mToast = Toast.makeText(this, text, Toast.LENGTH_SHORT);
            View mView = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                    .inflate(R.layout.my_transient_notification, null);
            mToastTextView = (TextView) mView.findViewById(R.id.toast_message);
            mToastTextView.setText(text);
            mToast.setGravity(Gravity.CENTER, 0, 0);
            mToast.setView(mView);
        } else {
            mToastTextView.setText(text);
        }
        mToast.show();
    }

}
