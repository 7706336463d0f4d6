/*
 * Reads and writes typed values in one private SharedPreferences file, and names the keys the app
 * keeps there: the bound band's address and name, screen-on time and text, chosen colour, style
 * and icon, the last disconnect and a location. Every call looks the file up again from the given
 * Context. The writers use apply, so the new value is visible to reads at once while the disk
 * write happens in the background.
 */
package com.belnono.tws.durk.util;

import android.content.Context;
import android.content.SharedPreferences;

public class SPUtils {
    /**
     * This is the name of the preference file; renaming it leaves every saved value behind in the
     * old file.
     */
    private static final String FILE_NAME = "durk";

    public static final String DEVICE_ADDRESS = "device_address";
    public static final String DEVICE_NAME = "device_name";
    public static final String SCREEN_LIGHT_TIME = "screen_light_time";
    public static final String SCREEN_DISPLAY_TEXT = "screen_display_text";
    public static final String TEXT_COLOR_POSITION = "text_color_position";
    public static final String TEXT_STYLE_POSITION = "text_style_position";
    public static final String SELECTED_ICON_POSITION = "selected_icon_position";
    public static final String SELECTED_ICON_DRAWABLE_ID = "selected_icon_drawable_id";
    public static final String DEVICE_DISCONNECT_ADDRESS = "device_disconnect_address";
    public static final String DEVICE_DISCONNECT_TIME = "device_disconnect_time";
    public static final String LONGITUDE_POSITION = "longitude_position";
    public static final String LATITUDE_POSITION = "latitude_position";

    private static SharedPreferences sp(Context context) {
        return context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    /**
     * A key that was never written reads as the empty string rather than null, which is also what
     * the tests expect after an unbind.
     */
    public static String getString(Context context, String key) {
        return getString(context, key, "");
    }

    public static String getString(Context context, String key, String defValue) {
        return sp(context).getString(key, defValue);
    }

    /**
     * A key stored under another type makes SharedPreferences throw ClassCastException, so each
     * key must be written and read with the same type.
     */
    public static int getInt(Context context, String key, int defValue) {
        return sp(context).getInt(key, defValue);
    }

    public static long getLong(Context context, String key, long defValue) {
        return sp(context).getLong(key, defValue);
    }

    public static float getFloat(Context context, String key, float defValue) {
        return sp(context).getFloat(key, defValue);
    }

    public static void putString(Context context, String key, String value) {
        sp(context).edit().putString(key, value).apply();
    }

    public static void putInt(Context context, String key, int value) {
        sp(context).edit().putInt(key, value).apply();
    }

    public static void putLong(Context context, String key, long value) {
        sp(context).edit().putLong(key, value).apply();
    }

    public static void putFloat(Context context, String key, float value) {
        sp(context).edit().putFloat(key, value).apply();
    }
}
