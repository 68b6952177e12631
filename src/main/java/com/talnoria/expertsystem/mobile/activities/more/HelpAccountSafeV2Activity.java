/*
 * Shows an account-safety help menu as a five-row icon list and handles the rows that are tapped.
 * Rows 0 to 3 open help screens through the parent activity group. Row 4 asks for confirmation and
 * then cancels the account. Cancellation flows from the confirm dialog to a blocking progress
 * dialog, then an asynchronous POST tagged 7, and then mHandler. On an accepted reply, mHandler
 * clears three local preference files, opens the login screen and finishes this activity. Status
 * messages go through one reused custom Toast.
 */
package com.talnoria.expertsystem.mobile.activities.more;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.talnoria.expertsystem.mobile.ExpertSystemMobileActivityGroup;
import com.talnoria.expertsystem.mobile.R;
import com.talnoria.expertsystem.mobile.base.ArrowItemAdapter;
import com.talnoria.expertsystem.mobile.base.BaseActivity;
import com.talnoria.expertsystem.mobile.common.CommonUtil;
import com.talnoria.expertsystem.mobile.common.util.closure.IClosure;
import com.talnoria.expertsystem.mobile.common.util.net.HttpConnector;
import com.talnoria.expertsystem.mobile.common.util.net.HttpMethod;
import com.talnoria.expertsystem.mobile.common.util.net.processor.BaseProcessor;
import com.talnoria.expertsystem.mobile.dialog.ESDialog;
import com.talnoria.expertsystem.mobile.login.HttpUtilV2;
import com.talnoria.expertsystem.mobile.login.LoginV2Activity;

import java.util.Map;

import org.apache.http.HttpResponse;

/**
 * @ClassName: HelpAccountSafeV2Activity 
 * @Description: "帮助-账户安全"
 */
public class HelpAccountSafeV2Activity extends BaseActivity {
    private final static String TAG = "HelpAccountSafeV2Activity";
    private ListView mAccountSafeListView;
    private ArrowItemAdapter mAccountSafeAdapter;
    /**
     * mGroups and mIcons are parallel arrays: index i of each gives the text and icon of list row
     * i, and the click switch relies on this order.
     */
    private String[] mGroups;
    private int[] mIcons;
    /**
     * Shared helper that supplies the common request parameters and judges the server's reply
     * code.
     */
    private HttpUtilV2 httpUtilV2 = HttpUtilV2.getInstance();
    private ESDialog mProgressDialog;
    private ESDialog dialogConfirm;
    
    private Toast mToast;
    private TextView mToastTextView;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help_account_safe_v2);

        mAccountSafeListView = (ListView) findViewById(R.id.accountSafeListView);
        mGroups = new String[] { getString(R.string.help_user_info), getString(R.string.help_change_pwd),
                getString(R.string.help_change_phone), getString(R.string.help_change_email),
                getString(R.string.help_cancel_account)};
        mIcons = new int[] { R.drawable.ic_nav_userinfo,
        		R.drawable.ic_nav_account_pwd, R.drawable.ic_nav_phone,
        		R.drawable.ic_nav_email, R.drawable.ic_nav_logout };

        mAccountSafeAdapter = new ArrowItemAdapter(this, R.layout.listview_items_outside, mGroups);
        mAccountSafeAdapter.setmIcons(mIcons);
        mAccountSafeListView.setAdapter(mAccountSafeAdapter);
        
        mAccountSafeListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parentView, View itemView, int position, long id) {
            	// The cast requires this activity to run inside an
            	// ExpertSystemMobileActivityGroup; any other parent makes it throw
            	// ClassCastException.
            	final ExpertSystemMobileActivityGroup group = (ExpertSystemMobileActivityGroup) getParent();
                Intent intent = new Intent();
                // The same POSITION value, 4, goes with every launched screen whichever row was
                // tapped.
                intent.putExtra("POSITION", 4);
                Log.i(TAG, "选择了"+position);
                // Only positions 0 to 4 exist in the list; for row 4 the prepared intent goes
                // unused.
                switch (position) {
					case 0:
						intent.setClass(HelpAccountSafeV2Activity.this, HelpUserinfoV2Activity.class);
			        	group.launchNewActivityWithoutPermission(intent);
			        	setIntentForReturn(getIntent());
						break;
					case 1:
						intent.setClass(HelpAccountSafeV2Activity.this, HelpChangePwdV2Activity.class);
			        	group.launchNewActivityWithoutPermission(intent);
			        	setIntentForReturn(getIntent());
						break;
					case 2:
						intent.setClass(HelpAccountSafeV2Activity.this, HelpChangePhoneV2Activity.class);
			        	group.launchNewActivityWithoutPermission(intent);
			        	setIntentForReturn(getIntent());
						break;
					case 3:
						intent.setClass(HelpAccountSafeV2Activity.this, HelpChangeEmailV2Activity.class);
			        	group.launchNewActivityWithoutPermission(intent);
			        	setIntentForReturn(getIntent());
						break;
					case 4:
						cancelAccount();
						break;
				}
            }
            
        });
    }
    /** 注销 */
    private void cancelAccount(){
        dialogConfirm = new ESDialog(HelpAccountSafeV2Activity.this);
        dialogConfirm.setTitle(R.string.es_dlg_prompt);
        dialogConfirm.setMessage(R.string.help_cancel_account_mark);
        dialogConfirm.setPositiveButton(R.string.setting_btn_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // 显示进度对话框
                showWaitDialog();
                // 处理注销用户帐号信息
                Map<String, Object> mapParams = httpUtilV2.getMapParams(HelpAccountSafeV2Activity.this);
                // The action path is appended directly to the web_url resource.
                String strURL = getString(R.string.web_url) + "/v2/user!cancel.action";
                Log.i(TAG,"注销提交--"+mapParams.toString());
                // The request id 7 must match the msg.what test in mHandler, or the reply is
                // ignored. The closure passes the response's reason phrase and a default failure
                // string to CommonUtil.setHttpExceptionMessage, then closes the progress dialog
                // and shows and logs the resulting text.
                HttpConnector.asyncConnect(HttpMethod.POST, strURL, mapParams,
                        mHandler, 7,
                        BaseProcessor.class, new IClosure<HttpResponse>() {
                            @Override
                            public void doWith(HttpResponse param) {
                                String errorMsg = CommonUtil.setHttpExceptionMessage(HelpAccountSafeV2Activity.this, 
                                        param.getStatusLine().getReasonPhrase(), getString(R.string.login_regist_failure));
                                // 关闭进度对话框
                                CommonUtil.closeDialog(mProgressDialog);
                                // 提示并记录异常信息
                                showToast(errorMsg);
                                Log.w(TAG, errorMsg);
                            }
                        });
            };
        });
        // Cancelling only dismisses the confirmation; no request is sent.
        dialogConfirm.setNegativeButton(R.string.setting_btn_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                CommonUtil.closeDialog(mProgressDialog);
                dialogConfirm.dismiss();
            };
        });

        dialogConfirm.show();
    }
    /**
     * @Title: showWaitDialog
     * @Description: 显示进度对话框
     */
    private void showWaitDialog() {
        // A new dialog replaces the field on each call, so closeDialog always acts on the latest
        // one. Because it is not cancelable, Back cannot hide it; only the handler or the failure
        // closure closes it.
        mProgressDialog = new ESDialog(HelpAccountSafeV2Activity.this);
        mProgressDialog.setTitle(R.string.login);
        mProgressDialog.setMessage(getString(R.string.login_progress_dialog_content));
        mProgressDialog.setImage(R.drawable.es_dialog_loading);
        mProgressDialog.setIsAnimation(true);
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();
    }
    /** 
     * @Title: showToast 
     * @Description: 显示自定义Toast 
     * @param text 要显示的内容
     */
    private void showToast(String text) {
        // The Toast and its custom view are built once, on the first call. Later calls only change
        // the text, so two quick messages, for example a failure and then a success, reuse one
        // Toast instead of stacking two.
        if (null == mToast) {
            mToast = Toast.makeText(this, text, Toast.LENGTH_SHORT);
            LayoutInflater inflater = (LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.my_transient_notification, null);
            mToastTextView = (TextView) view.findViewById(R.id.toast_message);
            mToastTextView.setText(text);
            mToast.setGravity(Gravity.CENTER, 0, 0);
            mToast.setView(view);
        } else {
            mToastTextView.setText(text);
        }
        mToast.show();
    }
    /**
     * 注销
     * */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            // Only messages with what 7, from the cancel request, are handled; any other message
            // is ignored.
            if(msg.what==7){
                // msg.obj must be non-null here, or toString throws.
                Log.i(TAG, "注销回复--" + msg.obj.toString());
                // 关闭进度对话框
                CommonUtil.closeDialog(mProgressDialog);
                // If dealRespondCode rejects the reply, nothing more happens; the progress dialog
                // is already closed at this point.
                if (httpUtilV2.dealRespondCode(HelpAccountSafeV2Activity.this, msg.obj)) {
                	showToast(getString(R.string.help_cancel_success));
                	
                    // 清除本地保存的用户数据
                    SharedPreferences settings = getSharedPreferences("regist_code", MODE_PRIVATE);
                    SharedPreferences settings2 = getSharedPreferences("user_permission", MODE_PRIVATE);
                    SharedPreferences settings3 = getSharedPreferences("normal_persons_table", MODE_PRIVATE);
                    settings.edit().clear().commit();
                    settings2.edit().clear().commit();
                    settings3.edit().clear().commit();
                    // 切换到登录界面
                    startActivity(new Intent(HelpAccountSafeV2Activity.this, LoginV2Activity.class));
                    // Finishing removes this screen so that going back from login does not return
                    // to the cancelled account's menu.
                    finish();
                }
            }
        };
    };


    @Override
    protected void onResume() {
        super.onResume();
        // Forces the list rows to redraw when the user comes back from a help screen.
        mAccountSafeListView.invalidateViews();
    }

    /**
     * @see android.app.Activity#onDestroy()
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i(TAG, "onDestroy()");
    }

	/**
	 * close() simply finishes this activity.
	 */
	@Override
	protected void close() {
		finish();
		
	}

}
