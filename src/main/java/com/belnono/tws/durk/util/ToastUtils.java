/*
 * Shows short toasts and cancels the previous one first, so rapid messages replace each other
 * instead of queueing; showSafeToast moves the call onto the main thread when needed.
 */
package com.belnono.tws.durk.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

public class ToastUtils {
    /**
     * Holds the last toast shown so that the next call can cancel it.
     */
    private static Toast toast;

    public static void showSingleToast(Context context, String msg) {
        if (toast != null) {
            toast.cancel();
        }
        // Using the application context keeps this static field from holding on to an activity.
        toast = Toast.makeText(context.getApplicationContext(), msg, Toast.LENGTH_SHORT);
        toast.show();
    }

    /**
     * 任意线程都可调用
     */
    public static void showSafeToast(Context context, String msg) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            showSingleToast(context, msg);
        } else {
            // From any other thread, the toast is posted to the main looper and shown later.
            new Handler(Looper.getMainLooper()).post(() -> showSingleToast(context, msg));
        }
    }
}
