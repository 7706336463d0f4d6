/*
 * Builds bitmaps for display in two ways: a plain filtered rescale, and a black strip holding an
 * optional icon followed by one line of text.
 */
package com.belnono.tws.durk.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;

public class BitmapUtils {

    public static Bitmap scaleImage(Bitmap bitmap, int newWidth, int newHeight) {
        if (bitmap == null) {
            return null;
        }
        return Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
    }

    /**
     * 黑色背景，左边是按高度缩放的图标，后面是垂直居中的文字
     */
    public static Bitmap createBitmap(Bitmap icon, String text, Typeface typeface, int color, int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.BLACK);
        int left = 0;
        if (icon != null) {
            // The icon is scaled to the full strip height while keeping its aspect ratio. A 32x16
            // icon in a 24-pixel strip becomes 48 pixels wide, and the text starts at x=48.
            left = icon.getWidth() * height / icon.getHeight();
            canvas.drawBitmap(icon, null, new Rect(0, 0, left, height), null);
        }
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        paint.setTypeface(typeface);
        // The text size is 80% of the strip height; text wider than the strip is clipped at its
        // edge.
        paint.setTextSize(height * 0.8f);
        Paint.FontMetrics fm = paint.getFontMetrics();
        // The ascent is negative, so (height - ascent - descent)/2 puts the baseline where the
        // glyph box sits centred vertically.
        canvas.drawText(text, left, (height - fm.ascent - fm.descent) / 2, paint);
        return bitmap;
    }
}
