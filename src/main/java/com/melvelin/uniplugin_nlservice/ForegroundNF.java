package com.melvelin.uniplugin_nlservice;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import io.dcloud.PandoraEntryActivity;

/**
 * Builds and manages the foreground notification for a ForegroundCoreService, wrapping that
 * service as its context. The constructor prepares the notification builder and then the channel,
 * after which start and stop may be called. Start posts the builder's notification under a fixed
 * id, and stop cancels notifications and drops foreground state.
 */
public class ForegroundNF extends ContextWrapper {
    private final int START_ID = 101;
    private final String CHANNEL_ID = "com.melvelin.app.foreground.service";
    private final String CHANNEL_NAME = "前台保活服务";
    private ForegroundCoreService mService = null;
    private NotificationManager mNotificationManager = null;
    private NotificationCompat.Builder mCompatBuilder = null;

    public ForegroundNF(ForegroundCoreService service) {
        super(service);
        mService = service;
        init();
        createNotificationChannel();
    }

    private void init() {
        if (mCompatBuilder == null) {

            // Tapping the notification opens the launcher activity in a new task, or brings an
            // existing task forward.
            Intent mainIntent = new Intent(this, PandoraEntryActivity.class);
            mainIntent.setAction(Intent.ACTION_MAIN);
            mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            // On API 31 and up a pending intent must declare its mutability, so immutable is added
            // there.
            int pendingFlag = PendingIntent.FLAG_UPDATE_CURRENT;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                pendingFlag |= PendingIntent.FLAG_IMMUTABLE;
            }
            // The request code falls in 10 to 19: for example 0.57 times 10 is 5.7, truncated to
            // 5, plus 10 gives 15.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 10 + (int) (Math.random() * 10),
                    mainIntent, pendingFlag);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID);
            builder.setContentTitle(getString(R.string.notification_content));
            builder.setContentText(getString(R.string.notification_sub_content));
            builder.setSmallIcon(R.drawable.icon);
            builder.setContentIntent(pendingIntent);
            mCompatBuilder = builder;
        }
    }

    private void createNotificationChannel() {
        // The manager is kept here because stopForegroundNotification uses it, so this method must
        // run before any stop.
        mNotificationManager = (NotificationManager) getSystemService(
                Context.NOTIFICATION_SERVICE);
        // Channels exist only from API 26; earlier versions ignore the builder's channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME,
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            channel.setShowBadge(false);
            mNotificationManager.createNotificationChannel(channel);
        }
    }

    public void startForegroundNotification() {
        mService.startForeground(START_ID, mCompatBuilder.build());
    }

    public void stopForegroundNotification() {
        // cancelAll removes every notification this app has posted, not only the foreground one.
        mNotificationManager.cancelAll();
        mService.stopForeground(true);
    }
}
