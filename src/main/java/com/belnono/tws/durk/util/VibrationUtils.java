/*
 * Starts a vibration pattern through the system vibrator and stops it later; the vibrator is kept
 * in a static field between the two calls.
 */
package com.belnono.tws.durk.util;

import android.content.Context;
import android.os.Vibrator;

public class VibrationUtils {
    private static Vibrator vibrator;

    public static void Vibrate(Context context, long[] pattern, boolean isRepeat) {
        vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        // A repeat index of 0 loops the whole pattern until StopVibrate is called, while -1 plays
        // it once.
        vibrator.vibrate(pattern, isRepeat ? 0 : -1);
    }

    public static void StopVibrate() {
        if (vibrator != null) {
            vibrator.cancel();
        }
    }
}
