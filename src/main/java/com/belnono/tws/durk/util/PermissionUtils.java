/*
 * Asks the system only for the permissions an activity still lacks, and routes the answer back to
 * a listener. requestPermissions stores the listener in a static field before it checks anything.
 * The host activity must forward its own permission result to onRequestPermissionsResult, which
 * passes it on unchanged to that stored listener.
 */
package com.belnono.tws.durk.util;

import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

public class PermissionUtils {

    public interface PermissionListener {
        void onResult(int requestCode, String[] permissions, int[] grantResults);
    }

    /**
     * There is one listener for the whole app, and each requestPermissions call replaces it, so an
     * answer to an earlier request reaches whichever listener was set last.
     */
    private static PermissionListener mListener;

    /**
     * 只申请还没有授予的权限
     */
    public static void requestPermissions(Activity activity, int requestCode, String[] permissions, PermissionListener listener) {
        mListener = listener;
        List<String> denied = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                denied.add(permission);
            }
        }
        // When every permission is already granted, no request is made, so no result arrives and
        // the listener is not called.
        if (!denied.isEmpty()) {
            ActivityCompat.requestPermissions(activity, denied.toArray(new String[0]), requestCode);
        }
    }

    public static void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
        if (mListener != null) {
            mListener.onResult(requestCode, permissions, grantResults);
        }
    }
}
