/*
 * Handles the server's reply to an account-cancellation request sent from HelpActivity. On a
 * "success" reply it empties five of the app's private preference files and opens the welcome
 * screen. Any other reply, including a null body from a failed request, shows a short failure
 * toast instead.
 */
package com.talnoria.expertsystem.mobile.activities.more;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;
import android.widget.Toast;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.talnoria.expertsystem.mobile.WelcomeActivity;

import org.json.JSONObject;

class CancelAccountCallback extends AjaxCallback<JSONObject> {
    /**
     * The activity that sent the request; its context opens the preference files and starts the
     * next screen.
     */
    final HelpActivity helpActivity;

    public CancelAccountCallback(HelpActivity activity) {
        super();
        helpActivity = activity;
    }

    @Override
    public void callback(String url, JSONObject object, AjaxStatus status) {
        Log.w("HelpActivity", "cancelAccount: " + object);
        // Only a "success" reply counts; a refusal or a failed request clears nothing.
        if (object != null && "success".equals(object.optString("msg"))) {
            // regist_code is also the file HelpChangeEmailV2Activity reads and writes the bound
            // email in, so that screen shows it as unbound after a cancel.
            SharedPreferences sp_unread_numbers = helpActivity.getSharedPreferences("unread_numbers", Context.MODE_PRIVATE);
            SharedPreferences sp_common_params = helpActivity.getSharedPreferences("common_params", Context.MODE_PRIVATE);
            SharedPreferences sp_user_permission = helpActivity.getSharedPreferences("user_permission", Context.MODE_PRIVATE);
            SharedPreferences sp_close_bt = helpActivity.getSharedPreferences("close_bt", Context.MODE_PRIVATE);
            SharedPreferences regist_code = helpActivity.getSharedPreferences("regist_code", Context.MODE_PRIVATE);

            // commit() writes each clear synchronously, so all five files are already empty by the
            // time the welcome screen is started below.
            sp_unread_numbers.edit().clear().commit();
            sp_common_params.edit().clear().commit();
            sp_user_permission.edit().clear().commit();
            sp_close_bt.edit().clear().commit();
            regist_code.edit().clear().commit();
            // Only a new screen is started; this activity is not finished here.
            helpActivity.startActivity(new Intent(helpActivity, WelcomeActivity.class));
        } else {
            // Posted through runOnUiThread so the toast is shown on the UI thread.
            helpActivity.runOnUiThread(() -> Toast.makeText(helpActivity, "注销失败", Toast.LENGTH_SHORT).show());
        }

    }
}
