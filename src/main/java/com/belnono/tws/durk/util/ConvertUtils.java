/*
 * Byte and pixel conversions: hex text for logging, UTF-8 decoding, and packing a bitmap into
 * 16-bit RGB565 with the high byte first.
 */
package com.belnono.tws.durk.util;

import android.graphics.Bitmap;

import java.nio.charset.StandardCharsets;

public class ConvertUtils {

    /**
     * 字节数组转十六进制字符串，如 "0C 01 02"
     */
    public static String bytes2HexString(byte[] bytes) {
        if (bytes == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            if (i > 0) {
                sb.append(' ');
            }
            // Masking with 0xFF keeps negative bytes from printing as sign-extended values, so -1
            // prints as "FF".
            sb.append(String.format("%02X", bytes[i] & 0xFF));
        }
        return sb.toString();
    }

    public static String utf8ToString(byte[] bytes) {
        return new String(bytes, StandardCharsets.UTF_8);
    }

    /**
     * Bitmap 转 RGB565，每像素 2 字节，高字节在前
     */
    public static byte[] bitmap2RGB565(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        // The pixels are read row by row, with a stride equal to the width, so index i = y*width +
        // x.
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        byte[] result = new byte[pixels.length * 2];
        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[i];
            // Keeps the top 5 bits of red, 6 of green and 5 of blue, and drops alpha. Opaque red
            // 0xFFFF0000 becomes 0xF800, stored as bytes F8 00.
            int v = ((p >> 19) & 0x1F) << 11 | ((p >> 10) & 0x3F) << 5 | ((p >> 3) & 0x1F);
            result[i * 2] = (byte) (v >> 8);
            result[i * 2 + 1] = (byte) v;
        }
        return result;
    }
}
