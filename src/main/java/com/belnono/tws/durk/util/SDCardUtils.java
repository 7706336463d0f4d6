/*
 * Returns the absolute path of a named folder inside the app's external cache, or inside the
 * internal cache when external storage is unavailable, and creates the folder if it is missing.
 */
package com.belnono.tws.durk.util;

import android.content.Context;

import java.io.File;

public class SDCardUtils {

    public static String getSDCradCacheDir(Context context, String dirName) {
        File root = context.getExternalCacheDir();
        if (root == null) {
            root = context.getCacheDir();
        }
        File dir = new File(root, dirName);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir.getAbsolutePath();
    }
}
