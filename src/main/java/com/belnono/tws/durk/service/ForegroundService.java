/*
 * Started service that creates a low-importance notification and enters the foreground in
 * onCreate. It returns START_STICKY, so the system restarts it after killing the process.
 * serviceIsLive is set in onCreate and cleared in onDestroy, so other code can tell whether an
 * instance exists. Binding is not supported; onBind returns null.
 */
package com.belnono.tws.durk.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.belnono.tws.durk.R;

/**
 * 前台服务，保持应用在后台存活
 */
public class ForegroundService extends Service {
    private static final String CHANNEL_ID = "durk_foreground";

    public static boolean serviceIsLive;

    @Override
    public void onCreate() {
        super.onCreate();
        serviceIsLive = true;
        // Notification channels exist from Android 8; creating a channel that already exists has
        // no effect, so repeated onCreate calls are harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW);
            getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }
        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_sys_data_bluetooth)
                .setContentTitle(getString(R.string.app_name))
                .build();
        // The notification id has to be nonzero for startForeground; the same id is reused on
        // every start.
        startForeground(1, notification);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        serviceIsLive = false;
        stopForeground(true);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
