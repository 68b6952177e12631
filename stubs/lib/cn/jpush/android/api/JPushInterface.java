/*
 * Local stand-in for the JPush push library (cn.jpush.android.api.JPushInterface), written from
 * this app's calls; only the members the app calls.
 */
package cn.jpush.android.api;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * A plain stand-in for the push client: init gives the installation a registration id, kept in
 * shared preferences, and the first time announces it to the app's own receiver with the
 * "cn.jpush.android.intent.REGISTRATION" broadcast (extra "cn.jpush.android.REGISTRATION_ID").
 * setAlias records the alias under which the device would be addressed.
 */
public class JPushInterface {

    private static final String PREFS = "push_stand_in";
    private static final String KEY_REGISTRATION_ID = "registration_id";
    private static final String KEY_ALIAS = "alias";

    public static void init(Context context) {
        SharedPreferences sp = prefs(context);
        if (sp.getString(KEY_REGISTRATION_ID, null) != null) {
            return;
        }
        String id = UUID.randomUUID().toString().replace("-", "");
        sp.edit().putString(KEY_REGISTRATION_ID, id).commit();
        Intent intent = new Intent("cn.jpush.android.intent.REGISTRATION");
        intent.setPackage(context.getPackageName());
        intent.putExtra("cn.jpush.android.REGISTRATION_ID", id);
        context.sendBroadcast(intent);
    }

    public static void setAlias(Context context, int sequence, String alias) {
    }

    /** The registration id, or "" before init. */
    public static String getRegistrationID(Context context) {
        return prefs(context).getString(KEY_REGISTRATION_ID, "");
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
