package com.talnoria.expertsystem.mobile.common.util;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.talnoria.expertsystem.mobile.common.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Runtime permissions. request() answers at once whether everything is already granted; when not,
 * it asks the user, and the caller acts on a later tap.
 */
public class PermissionUtil {

    private static final String TAG = "PermissionUtil";
    private static final int REQUEST_CODE = 0x7E01;

    /**
     * True when every permission is granted. Otherwise the missing ones are requested from the
     * user and false is returned; the answer arrives in the activity's onRequestPermissionsResult.
     */
    public static boolean request(Activity activity, String... permissions) {
        List<String> missing = new ArrayList<String>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            return true;
        }
        ActivityCompat.requestPermissions(activity, missing.toArray(new String[missing.size()]), REQUEST_CODE);
        return false;
    }

    /**
     * Logs the user's answer to a request made by request().
     */
    public static void onRequestResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != REQUEST_CODE) {
            return;
        }
        for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
            Logger.d(TAG, permissions[i] + (grantResults[i] == PackageManager.PERMISSION_GRANTED ? " granted" : " denied"));
        }
    }
}
