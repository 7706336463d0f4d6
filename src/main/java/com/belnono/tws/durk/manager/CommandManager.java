/*
 * Builds byte frames for a device and hands each one to a local broadcast with action
 * ACTION_SEND_DATA_TO_BLE, carrying the bytes in send_data and a type in dataType. Every command
 * method fills a new array whose first byte selects the command and then calls broadcastData.
 * Ordinary commands use type 0 and 20-byte frames, except the two data-chunk methods. The OTA
 * methods use shorter or caller-supplied arrays and type 1. Image and text transfers follow a
 * start, data, end order, using subcommand bytes 1, 2 and 0 under one command byte. One shared
 * instance holds the application context used for broadcasting.
 */
package com.belnono.tws.durk.manager;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.Calendar;
import java.util.TimeZone;

public class CommandManager {

    /**
     * Cleared by sendEndDrawableCommand before its end frame is broadcast; public and static so
     * other classes can read it as a shared transfer flag.
     */
    public static boolean isDrawableSending = false;
    public static boolean isOtaUpdating = false;

    /**
     * Static so broadcastData can reach it; it holds the application context rather than the
     * caller's, so a passed Activity is not retained.
     */
    private static Context mContext;
    private static CommandManager instance;

    private CommandManager(Context context) {
        mContext = context.getApplicationContext();
    }

    /**
     * Only the first call's context is used; later calls return the existing instance and ignore
     * the argument. Synchronized so concurrent first calls still create a single instance.
     */
    public static synchronized CommandManager getInstance(Context context) {
        if (instance == null) {
            instance = new CommandManager(context);
        }
        return instance;
    }

    public void sendSyncTimeCommand(){
        long nowTime = Calendar.getInstance().getTimeInMillis();
        TimeZone timeZone = TimeZone.getDefault();
        // Adds the zone offset in effect at this instant, daylight saving included, to UTC
        // milliseconds and then converts to seconds, giving local wall-clock seconds since the
        // epoch.
        long time = (nowTime + timeZone.getOffset(nowTime)) / 1000;
        byte[] data = new byte[20];
        data[0] = (byte)0x01;
        // Bytes 1 to 4 hold the low 32 bits little-endian: for time 0x12345678 they are 0x78,
        // 0x56, 0x34, 0x12. The byte casts drop any higher bits.
        data[1] = (byte)(time & 0xFF);
        data[2] = (byte)((time & 0xFF00) >> 8);
        data[3] = (byte)((time & 0xFF0000) >> 16);
        data[4] = (byte)((time & 0xFF000000) >> 24);
        broadcastData(data , 0);
    }

    public void sendBatteryLeavelCommand(){
        byte[] data = new byte[20];
        data[0] = (byte)0x0B;
        broadcastData(data , 0);
    }

    public void sendSyncDeviceInfoCommand() {
        byte[] data = new byte[20];
        data[0] = (byte) 0x0C;
        broadcastData(data , 0);
    }

    public void sendScreenLightCommand(int screenLightTime) {
        byte[] data = new byte[20];
        data[0] = (byte) 0x2A;
        // The cast keeps only the low 8 bits, so values above 255 wrap around (300 becomes 44).
        data[1] = (byte) screenLightTime;
        broadcastData(data , 0);
    }
    
    public void sendDeviceNameCommand(String deviceName){
        // A null or empty name sends nothing.
        if(TextUtils.isEmpty(deviceName)){
            return;
        }
        byte[] data = new byte[20];
        data[0] = (byte) 0x2c;
        int len = 0;
        // Encodes one character at a time with the platform default charset and stops before the
        // running total would pass 16 bytes. With 3-byte characters only 5 fit, because a sixth
        // would make 18.
        for(int i = 0; i < deviceName.length(); i++){
            byte[] bytes = deviceName.substring(i, i+1).getBytes();
            if(len + bytes.length > 16){
                break;
            }
            System.arraycopy(bytes, 0, data, 2 + len, bytes.length);
            len += bytes.length;
        }
        // Byte 1 holds the encoded length, and the name occupies bytes 2 to 17 at most.
        data[1] = (byte) len;
        broadcastData(data, 0);

    }
    
    public void sendGetDeviceNameCommand(){
        byte[] data = new byte[20];
        data[0] = (byte) 0x2c;
        // Same command byte as sendDeviceNameCommand, but with length 0 and no name bytes.
        data[1] = (byte) 0x00;
        broadcastData(data, 0);
    }

    public void sendResetCommand() {
        byte[] data = new byte[20];
        data[0] = (byte) 0x0E;
        data[1] = (byte) 0x02;
        broadcastData(data , 0);
    }

    public void sendStartDrawableCommand(int showTxtType, int showTxtColor, int picIndex) {
        byte[] data = new byte[20];
        data[0] = (byte) 0x25;
        data[1] = (byte) 0x01;
        data[2] = (byte) showTxtType;
        // Bytes 3 to 5 take the RGB channels of the ARGB color; alpha is not sent.
        data[3] = (byte) Color.red(showTxtColor);
        data[4] = (byte) Color.green(showTxtColor);
        data[5] = (byte) Color.blue(showTxtColor);
        data[6] = (byte) picIndex;
        broadcastData(data, 0);
    }

    public void sendDrawableCommand(byte[] d){
        if(d == null){
            return;
        }
        // This frame is 4 + d.length bytes rather than 20: a 4-byte header (command, subcommand 2,
        // two zero bytes) followed by the payload. That is the layout DrawablePacketParser.set
        // reads when it splits data into 20-byte packets.
        byte[] data = new byte[4 + d.length];
        data[0] = (byte) 0x25;
        data[1] = (byte) 0x02;
        data[2] = (byte) 0;
        data[3] = (byte) 0;
        System.arraycopy(d, 0, data, 4, d.length);
        broadcastData(data, 0);
    }

    public void sendEndDrawableCommand(){
        byte[] data = new byte[20];
        data[0] = (byte) 0x25;
        data[1] = (byte) 0x00;
        isDrawableSending = false;
        broadcastData(data, 0);
    }
    
    public void sendStartTextDrawableCommand(){
        byte[] data = new byte[20];
        data[0] = (byte) 0x2b;
        data[1] = (byte) 0x01;
        broadcastData(data, 0);
    }
    
    public void sendTextDrawableCommand(byte[] d){
        if(d == null){
            return;
        }
        // Uses the same header-plus-payload layout as sendDrawableCommand, under command byte
        // 0x2b.
        byte[] data = new byte[4 + d.length];
        data[0] = (byte) 0x2b;
        data[1] = (byte) 0x02;
        data[2] = (byte) 0;
        data[3] = (byte) 0;
        System.arraycopy(d, 0, data, 4, d.length);
        broadcastData(data, 0);
    }
    
    public void sendEndTextDrawableCommand(){
        byte[] data = new byte[20];
        data[0] = (byte) 0x2b;
        data[1] = (byte) 0x00;
        broadcastData(data, 0);
    }

    public void setStartOtaCommand() {
        byte[] data = new byte[]{0x01, (byte) 0xFF};
        // Type 1 marks OTA frames, which are not padded to 20 bytes.
        broadcastData(data, 1);
    }

    public void sendOtaLastCommand(int length) {
        byte[] data = new byte[6];
        data[0] = 0x02;
        data[1] = (byte) 0xFF;
        // Bytes 2 and 3 carry the low 16 bits of length little-endian, and bytes 4 and 5 their
        // ones' complements, with the subtraction applied before the mask. For 500 (0x01F4) the
        // bytes are 0xF4 and 0x01, then 255 − (−12) = 267 & 0xFF = 0x0B, and 255 − 1 = 0xFE.
        data[2] = (byte) (length & 0xFF);
        data[3] = (byte) ((length >> 8) & 0xFF);
        data[4] = (byte) (255 - data[2] & 0xFF);
        data[5] = (byte) (255 - data[3] & 0xFF);
        broadcastData(data, 1);
    }

    public void setEndOtaCommand() {
        // An empty array is broadcast as the OTA end frame.
        byte[] data = new byte[]{};
        broadcastData(data, 1);
    }

    public void sendOtaDataCommand(byte[] data) {
        // Forwards the caller's array unchanged as an OTA frame.
        broadcastData(data, 1);
    }

    /**
     * Sums bytes as unsigned values over every index except the last and keeps the low 8 bits, so
     * {1, 2, 3, 9} gives 6. An empty array throws at data[0].
     */
    private byte checkSum(byte[] data) {
        int result = 0x00;
        result += data[0] & 0xFF;
        for (int i = 1; i < data.length - 1; i++) {
            result += data[i] & 0xFF;
        }
        return (byte) (result & 0xFF);
    }

    /**
     * Failures while broadcasting are printed and swallowed, so callers get no signal that a frame
     * was not sent.
     */
    private void broadcastData(byte[] data , int dataType) {
        Intent intent = new Intent("ACTION_SEND_DATA_TO_BLE");
        intent.putExtra("send_data", data);
        intent.putExtra("dataType", dataType);
        try {
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
