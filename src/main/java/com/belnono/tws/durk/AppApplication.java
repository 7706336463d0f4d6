/*
 * Keeps app-wide BLE state for the main process: it binds BleService and listens on local
 * broadcasts for GATT state changes and incoming packets. Connection state, battery, firmware
 * version and band type are public fields that screens read directly, and changes are posted on
 * EventBus as BaseEvent. Incoming packets are routed by their first byte to handlers for the
 * alarm, battery, device info, picture transfer and device name. mHandler runs delayed work on the
 * thread that built it: the first command burst 2 s after services are found, and the alarm stop
 * 15 s after the last ring packet.
 */
package com.belnono.tws.durk;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.belnono.tws.durk.manager.CommandManager;
import com.belnono.tws.durk.model.BaseEvent;
import com.belnono.tws.durk.service.BleService;
import com.belnono.tws.durk.util.AppUtils;
import com.belnono.tws.durk.util.ConvertUtils;
import com.belnono.tws.durk.util.SPUtils;
import com.belnono.tws.durk.util.VibrationUtils;

import org.greenrobot.eventbus.EventBus;

import timber.log.Timber;

public class AppApplication extends Application {

    /**
     * Message codes for mHandler; each is posted with a delay and can be cancelled by what.
     */
    private static final int SEND_BLE_COMMAND = 0x01;
    private static final int STOP_ALARM = 0x02;

    /**
     * Set in onCreate, so getInstance returns null until the Application has been created.
     */
    private static AppApplication mInstance;
    private BleService mBleService;
    /**
     * Set true only on ACTION_GATT_SERVICES_DISCOVERED, not on plain GATT connect, and set false
     * on disconnect.
     */
    public boolean isConnected;

    /**
     * Written from a 0x0B packet; it is not cleared on disconnect, unlike otaVersion and bandType.
     */
    public int batteryPercent;
    public int otaVersion;
    public int bandType;

    private MediaPlayer mMediaPlayer;
    /**
     * Decides whether a ring packet starts a new alarm or only extends the running one.
     */
    private boolean isPlaying;

    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SEND_BLE_COMMAND:
                    sendBleCommand();
                    break;

                case STOP_ALARM:
                    stopAlarm();
                    break;
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        mInstance = this;

        // Only the main process binds the BLE service
        String processName = AppUtils.getProcessName(this, android.os.Process.myPid());
        // Other processes skip both the binding and the receiver, so there getBleService stays
        // null and the state fields keep their defaults.
        if ("com.belnono.tws.durk".equals(processName)) {
            bindBleService();
            registerReceiver();
        }
    }

    public static AppApplication getInstance() {
        return mInstance;
    }

    /**
     * Null until onServiceConnected runs and again after the service disconnects; callers must
     * check for null.
     */
    public BleService getBleService() {
        return mBleService;
    }

    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mBleService = ((BleService.LocalBinder) service).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mBleService = null;
        }
    };

    private void bindBleService() {
        Intent intent = new Intent(getApplicationContext(), BleService.class);
        // Binding is asynchronous, so mBleService is filled in later by mServiceConnection.
        // BIND_AUTO_CREATE starts the service if it is not running.
        bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    private void registerReceiver(){
        try{
            // A LocalBroadcastManager receiver hears only intents sent through
            // LocalBroadcastManager in this process.
            LocalBroadcastManager.getInstance(this).registerReceiver(bleStatusChangeReceiver, makeGattUpdateIntentFilter());
        }catch (Exception e){
            e.getStackTrace();
        }
    }

    private final BroadcastReceiver bleStatusChangeReceiver = new BroadcastReceiver() {
        @SuppressLint("UseValueOf")
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("ACTION_GATT_CONNECTED".equals(action)) {

            } else if ("ACTION_GATT_DISCONNECTED".equals(action)) {
                isConnected = false;
                otaVersion = 0;
                bandType=0;
                EventBus.getDefault().post(new BaseEvent(BaseEvent.EventType.DEVICE_DISCONNECTED));
            } else if ("ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
                isConnected = true;
                EventBus.getDefault().post(new BaseEvent(BaseEvent.EventType.DEVICE_CONNECTED));
                // The 2000 ms delay lets the link settle. If it drops first, sendBleCommand sees
                // isConnected false and sends nothing.
                mHandler.sendEmptyMessageDelayed(SEND_BLE_COMMAND, 2000);
            } else if ("ACTION_DATA_AVAILABLE".equals(action)) {
                byte[] value = intent.getByteArrayExtra("value");
                Timber.i("接收数据：" + ConvertUtils.bytes2HexString(value));
                // Checked before handleData, which reads data[0] with no length check of its own.
                if (value == null || value.length == 0) {
                    return;
                }
                handleData(value);
            }
        }
    };

    private void sendBleCommand() {
        if (!isConnected) {
            return;
        }
        CommandManager.getInstance(getApplicationContext()).sendSyncTimeCommand();
        CommandManager.getInstance(getApplicationContext()).sendSyncDeviceInfoCommand();
        CommandManager.getInstance(getApplicationContext()).sendBatteryLeavelCommand();
        // Falls back to 3 when no screen-light time is stored.
        int screenLightTime = SPUtils.getInt(getApplicationContext(), SPUtils.SCREEN_LIGHT_TIME, 3);
        CommandManager.getInstance(getApplicationContext()).sendScreenLightCommand(screenLightTime);
    }

    private void handleData(byte[] data) {
        // Routes on byte 0. Each branch checks the length it needs before reading higher indexes,
        // and 0x01 packets are accepted but ignored.
        if (data[0] == 0x01) {

        } else if (data[0] == 0x06 && data.length >= 3) {
            // Packet 06 01 01 rings. Each repeat restarts the 15 s timeout, so packets at 0 s and
            // 10 s make the alarm stop at 25 s.
            if (data[1] == 0x01 && data[2] == 0x01) {
                if (!isPlaying) {
                    startAlarm();
                } else {
                    mHandler.removeMessages(STOP_ALARM);
                }
                mHandler.sendEmptyMessageDelayed(STOP_ALARM, 15 * 1000);
            } else if (data[1] == 0x01 && data[2] == 0x00) {
                stopAlarm();
            }
        } else if (data[0] == 0x0B && data.length >= 2) {
            batteryPercent = data[1];
        } else if (data[0] == 0x0C && data.length >= 11) {
            // Masking with 0xFF keeps bytes unsigned. otaVersion is little-endian in bytes 1–2:
            // 0x34,0x12 gives 0x1234 = 4660. bandType is big-endian in bytes 9–10: 0x01,0x02 gives
            // 258.
            otaVersion = (data[1] & 0xFF) + ((data[2] & 0xFF) << 8);
            bandType = (data[10] & 0xFF) + ((data[9] & 0xFF) << 8);
            EventBus.getDefault().post(new BaseEvent(BaseEvent.EventType.UPDATE_DEVICE_INFO));
        } else if (data[0] == 0x25 && data.length >= 7) {
            // Both byte 1 and byte 6 must be 1 before the transfer is started.
            if (data[1] == 0x01 && data[6] == 0x01) {
                EventBus.getDefault().post(new BaseEvent(BaseEvent.EventType.START_SEND_DRAWABLE));
            }
        } else if (data[0] == 0x2B && data.length >= 2) {
            if (data[1] == 0x01) {
                EventBus.getDefault().post(new BaseEvent(BaseEvent.EventType.START_SEND_DRAWABLE));
            }
        } else if ((data[0] & 0xFF) == 0xA5 || (data[0] & 0xFF) == 0xAB) {
            CommandManager.isDrawableSending = false;
            EventBus.getDefault().post(new BaseEvent(BaseEvent.EventType.SEND_DRAWABLE_FAILED));
        } else if (data[0] == 0x2C && data.length >= 2) {
            if (data[1] != 0) {
                // Device name is zero-terminated, starting at offset 2
                int len=0;
                // Counts bytes up to the first zero or the end of the packet. For 2C 01 41 42 00,
                // len is 2 and the name is built from 41 42.
                for (int i=2;i<data.length;i++){
                    if (data[i] != 0){
                        len++;
                    }else{
                        break;
                    }
                }
                byte[] bytes=new byte[len];
                System.arraycopy(data,2,bytes,0,len);
                String deviceName = ConvertUtils.utf8ToString(bytes);
                Timber.i("deviceName:"+deviceName+",len:"+len+",bytes:"+ConvertUtils.bytes2HexString(bytes));
                BaseEvent event = new BaseEvent(BaseEvent.EventType.UPDATE_DEVICE_NAME);
                event.setmObject(deviceName);
                EventBus.getDefault().post(event);
            }
        }
    }

    /**
     * Must list the same action strings that bleStatusChangeReceiver compares against.
     */
    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("ACTION_DATA_AVAILABLE");
        intentFilter.addAction("ACTION_GATT_CONNECTED");
        intentFilter.addAction("ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("ACTION_GATT_SERVICES_DISCOVERED");
        return intentFilter;
    }

    private void startAlarm() {
        // If create returns null, the alarm still vibrates and isPlaying is still set.
        mMediaPlayer = MediaPlayer.create(this, getSystemDefultRingtoneUri());
        if (mMediaPlayer != null) {
            mMediaPlayer.setLooping(true);
            try {
                mMediaPlayer.prepare();
            } catch (Exception e) {
                e.printStackTrace();
            }
            mMediaPlayer.start();
        }
        VibrationUtils.Vibrate(getApplicationContext(), vibraeTimes, false);
        isPlaying = true;
    }

    /**
     * The durations add up to 15000 ms, the same span as the STOP_ALARM timeout.
     */
    private long[] vibraeTimes = new long[]{0, 3000, 1000, 3000, 1000, 3000, 1000, 3000};

    private void stopAlarm() {
        // A pending timeout belongs to this alarm; left queued, it would cut the next one short.
        mHandler.removeMessages(STOP_ALARM);
        // A player that has stopped by itself, e.g. after an error, is released too.
        if (mMediaPlayer != null) {
            if (mMediaPlayer.isPlaying()) {
                mMediaPlayer.stop();
            }
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        // Also reached from a 06 01 00 packet when nothing is ringing; the null check leaves the
        // player alone then.
        VibrationUtils.StopVibrate();
        isPlaying = false;
    }

    private Uri getSystemDefultRingtoneUri() {
        return RingtoneManager.getActualDefaultRingtoneUri(this, RingtoneManager.TYPE_RINGTONE);
    }
}
