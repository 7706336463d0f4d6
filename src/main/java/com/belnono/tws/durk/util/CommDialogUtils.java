/*
 * Shows a two-button AlertDialog. Only the positive button runs the caller's listener; the
 * negative button just dismisses the dialog. The context has to be able to host an AppCompat
 * dialog, which in practice means an activity.
 */
package com.belnono.tws.durk.util;

import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

public class CommDialogUtils {

    public static void showCommDialog(Context context, String title, String msg, String ok, String cancel, DialogInterface.OnClickListener okListener) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(msg)
                .setPositiveButton(ok, okListener)
                .setNegativeButton(cancel, (dialog, which) -> dialog.dismiss())
                .show();
    }
}
