package com.talnoria.expertsystem.mobile.common.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's settings (board pattern, Bluetooth connect mode and address, ...), kept as strings in
 * one SharedPreferences file.
 */
public class PrefUtil {

    private static final String PREF_NAME = "expert_system_settings";
    private final SharedPreferences mPreferences;

    private PrefUtil(Context context) {
        mPreferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    /**
     * A light wrapper; the framework keeps one SharedPreferences per file, so every instance sees
     * the same values.
     */
    public static PrefUtil getInstance(Context context) {
        return new PrefUtil(context);
    }

    /**
     * The stored value, or null when the key was never set.
     */
    public String get(String key) {
        return mPreferences.getString(key, null);
    }

    /**
     * Stores value as a string; null removes the key.
     */
    public void set(String key, CharSequence value) {
        if (value == null) {
            mPreferences.edit().remove(key).commit();
        } else {
            mPreferences.edit().putString(key, value.toString()).commit();
        }
    }

    public boolean isExist(String key) {
        return mPreferences.contains(key);
    }
}
