package com.melvelin.uniplugin_nlservice;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;

/**
 * Runs as a foreground service that posts a minimal notification as soon as it is created. On API
 * 26 and up it first registers a dedicated channel; below that the channel id is an empty string
 * and is ignored. It cannot be bound.
 */
public class ForegroundService extends Service {
    @Override
    public void onCreate() {
        super.onCreate();
        startForeground();
    }

    private void startForeground() {
        // The channel-creating call is guarded by the version check because it uses API 26
        // classes.
        String channelId = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? createNotificationChannel("zzz.nls", "ForegroundService") : "";
        // Ongoing, minimum priority and service category keep the notification persistent and low
        // in the shade.
        Notification notification = new NotificationCompat.Builder(this, channelId)
                .setOngoing(true)
                .setPriority(NotificationCompat.PRIORITY_MIN)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .build();
        // Id 1 fixes this notification's identity, so a later foreground call with the same id
        // replaces it.
        startForeground(1, notification);

        Log.d("ForegroundService", "startForeground");
    }

    @RequiresApi(Build.VERSION_CODES.O)
    private String createNotificationChannel(String channelId, String appName) {
        // Importance none keeps the channel from making sound or showing a heads-up.
        NotificationChannel channel = new NotificationChannel(channelId, appName, NotificationManager.IMPORTANCE_NONE);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);

        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        manager.createNotificationChannel(channel);
        return channelId;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
