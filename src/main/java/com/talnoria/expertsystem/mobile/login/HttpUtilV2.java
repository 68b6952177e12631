/*
 * Holds shared helpers for the login screens' server calls in one lazily created singleton: it
 * checks JSON replies, builds the common request parameters, shows messages in one reused custom
 * toast and sets the app-wide language flags from the device locale. dealRespondCode turns a
 * reply's code field into a success flag and answers code 1002 with a dialog that wipes the stored
 * user data and sends the user back to login. getLanguageType writes Definition.LANGUAGE_TAG,
 * which the login screens put into request parameters and asset paths.
 */
package com.talnoria.expertsystem.mobile.login;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.talnoria.expertsystem.mobile.R;
import com.talnoria.expertsystem.mobile.common.Definition;
import com.talnoria.expertsystem.mobile.dialog.ESDialog;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class HttpUtilV2 {
    public static final String TAG = "HttpUtilV2";

    /**
     * Created on the first getInstance call and kept afterwards, together with its toast fields.
     */
    private static HttpUtilV2 instance;
    private Toast mToast;
    private TextView mToastTextView;

    /**
     * The outer check skips the lock once the instance exists; the inner check keeps two threads
     * that both saw null from each creating one.
     */
    public static HttpUtilV2 getInstance() {
        if (instance == null) {
            synchronized (HttpUtilV2.class) {
                if (instance == null) {
                    instance = new HttpUtilV2();
                }
            }
        }
        return instance;
    }

    /**
     * 分析回复消息码并做相应操作
     *
     * @param respondObject 回复对象
     * @return true-200
     */
    public boolean dealRespondCode(final Context context, Object respondObject) {
        // Returns true only for code 200; a null reply, unparseable text, 1002 and every other
        // code give false, so callers go on only after success.
        boolean isSuccess = false;
        if (respondObject == null) {
            showToast(context, "回复数据为空");
        } else {
            try {
                // The reply is parsed from its toString(), so both a JSON object and a raw JSON
                // string work here.
                JSONObject jsonObject = JSON.parseObject(respondObject.toString());
                // getIntValue yields 0 when code is missing, which falls to the default branch and
                // shows msg.
                int code = jsonObject.getIntValue("code");
                String msg = jsonObject.getString("msg");
                switch (code) {
                    case 200://操作成功
                        isSuccess = true;
                        break;
                    case 1002://登录过期
                        // The given context must be an Activity, because the OK handler casts it
                        // in order to finish it.
                        final ESDialog dialog = new ESDialog(context);
                        dialog.setTitle(context.getString(R.string.es_dlg_prompt));
                        dialog.setMessage(R.string.login_expired);
                        dialog.setImage(R.drawable.es_dialog_alert);
                        dialog.setPositiveButton(R.string.setting_btn_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // commit() writes each clear synchronously, so the permission,
                                // account and person data are gone before the login screen opens.
                                SharedPreferences sharedPreferences = context.getSharedPreferences("user_permission", Context.MODE_PRIVATE);
                                SharedPreferences registPreferences = context.getSharedPreferences("regist_code", Context.MODE_PRIVATE);
                                SharedPreferences personPreferences = context.getSharedPreferences("normal_persons_table", Context.MODE_PRIVATE);
                                //清除权限数据
                                sharedPreferences.edit().clear().commit();
                                //清除账号信息
                                registPreferences.edit().clear().commit();
                                //清除人员信息
                                personPreferences.edit().clear().commit();
                                context.startActivity(new Intent(context, LoginV2Activity.class));
                                ((Activity) context).finish();
                            }
                        });
                        dialog.show();
                        break;
                    default:
                        showToast(context, msg);
                        break;
                }
            } catch (Exception e) {
                // Any parse or field failure ends here with a generic error toast and a false
                // result.
                e.printStackTrace();
                showToast(context, context.getString(R.string.shared_err_response));
            }
        }
        return isSuccess;
    }

    /**
     * Base parameters for authenticated requests: id and token from the "regist_code" preferences,
     * empty strings when missing, plus the current time in milliseconds and the lower-case
     * language tag. A new map is returned on each call, so it can be extended freely.
     */
    public Map<String, Object> getMapParams(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("regist_code", Context.MODE_PRIVATE);
        Map<String, Object> params = new HashMap<>();
        params.put("regInfo.id", preferences.getString("id", ""));
        params.put("regInfo.token", preferences.getString("token", ""));
        params.put("timestamp", System.currentTimeMillis());
        params.put("lang", Definition.LANGUAGE_TAG.toLowerCase());
        return params;
    }

    private void showToast(Context context, String content) {
        // The toast and its layout are built with the application context of the first caller and
        // then reused for every later call, whatever context is given then.
        if (mToast == null) {
            Context appContext = context.getApplicationContext();
            mToast = Toast.makeText(appContext, content, Toast.LENGTH_SHORT);
            LayoutInflater inflater = (LayoutInflater) appContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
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
     * 获取当前系统的语言类型
     */
    public void getLanguageType(Context context) {
        // A non-zh language gives EN; zh with a Hans script gives ZH and with a Hant script gives
        // TW; zh without a script goes by country, e.g. zh-Hans-CN gives ZH and zh-Hant-HK gives
        // TW.
        Locale locale = context.getResources().getConfiguration().locale;
        String language = locale.getLanguage();
        String country = locale.getCountry();
        if (language.equals("zh")) {
            Log.i(TAG, "手机语言--" + language + "  地区" + country);
            if (locale.toLanguageTag().contains("zh-Hans")) {
                Log.i(TAG, "手机语言--简体");
                Definition.IS_CHINESE = true;
                Definition.IS_HANT_CHINESE = false;
                Definition.LANGUAGE_TAG = "ZH";
            } else if (locale.toLanguageTag().contains("zh-Hant")) {
                Log.i(TAG, "手机语言--繁体");
                Definition.IS_CHINESE = false;
                Definition.IS_HANT_CHINESE = true;
                Definition.LANGUAGE_TAG = "TW";
            } else {
                // Only CN maps to simplified here, so zh with country TW, HK or SG, or none at
                // all, ends up as TW.
                switch (country) {
                    case "CN":
                        Log.i(TAG, "手机语言--简体");
                        Definition.IS_CHINESE = true;
                        Definition.IS_HANT_CHINESE = false;
                        Definition.LANGUAGE_TAG = "ZH";
                        break;
                    default:
                        Log.i(TAG, "手机语言--繁体");
                        Definition.IS_CHINESE = false;
                        Definition.IS_HANT_CHINESE = true;
                        Definition.LANGUAGE_TAG = "TW";
                        break;
                }
            }
        } else {
            Log.i(TAG, "手机语言--非中文");
            Definition.IS_CHINESE = false;
            Definition.IS_HANT_CHINESE = false;
            Definition.LANGUAGE_TAG = "EN";
        }
    }
}
