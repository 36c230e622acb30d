/*
 * Runs as the system's notification listener. It turns each posted or removed notification into a
 * NotificationData broadcast limited to this app's package, where the receiver that
 * NLServiceModule registers picks it up. In the other direction, a non-exported receiver
 * registered in onCreate and removed in onDestroy takes the list, clear-one and clear-all commands
 * that NLServiceModule.sendCommand sends. onCreate also starts ForegroundService, and each
 * listener connection starts media-session handling.
 */
package com.melvelin.uniplugin_nlservice;

import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.util.Log;

import androidx.core.content.ContextCompat;

import java.util.Date;
import java.util.Objects;

/**
 * The notification listener. The system binds it once the user has granted notification access.
 * Posted and removed notifications go out as NotificationData by broadcast, and the commands in
 * Constant arrive by broadcast.
 */
public class NLService extends NotificationListenerService {

    private final String TAG = "NLService";

    /**
     * The ordinal is the type of a NotificationData.
     */
    public enum OpType {
        /**
         * The ordinal becomes the type the script sees (0 to 3), so reordering or inserting
         * constants changes those values.
         */
        NotificationPosted,
        NotificationRemoved,
        MusicStateChanged,
        MusicInfoNotification
    }

    /**
     * Receives the command broadcasts that NLServiceModule.sendCommand addresses to this app.
     */
    private final BroadcastReceiver mCommandReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String command = intent.getStringExtra(Constant.RECEIVER_KEY_COMMAND);
            Log.d(TAG, "command: " + command);
            if (Constant.RECEIVER_COMMAND_LIST.equals(command)) {
                // Null while the listener is not connected.
                StatusBarNotification[] notifications = getActiveNotifications();
                if (notifications != null) {
                    for (StatusBarNotification sbn : notifications) {
                        // Each active notification is re-sent as a posted one, so the script gets
                        // the listing through its normal listenNotification callback.
                        sendNotificationData(Constant.NOTIFICATION_KEY_DATA, sbn, OpType.NotificationPosted);
                    }
                }
            } else if (Constant.RECEIVER_COMMAND_CLEAR.equals(command)) {
                // The key is the one an earlier NotificationData carried from sbn.getKey().
                cancelNotification(intent.getStringExtra(Constant.RECEIVER_COMMAND_CLEAR_KEY));
            } else if (Constant.RECEIVER_COMMAND_CLEAR_ALL.equals(command)) {
                cancelAllNotifications();
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // RECEIVER_NOT_EXPORTED keeps broadcasts from other apps away from the command receiver.
        ContextCompat.registerReceiver(this, mCommandReceiver,
                new IntentFilter(Constant.ACTION_NOTIFICATION_LISTENER_SERVICE), ContextCompat.RECEIVER_NOT_EXPORTED);
        // Started each time the listener service is created.
        ContextCompat.startForegroundService(this, new Intent(this, ForegroundService.class));
    }

    @Override
    public void onDestroy() {
        // Must match the registration in onCreate; leaving it registered would leak the receiver
        // past the service's life.
        unregisterReceiver(mCommandReceiver);
        super.onDestroy();
    }

    @Override
    public void onListenerConnected() {
        super.onListenerConnected();
        Log.d(TAG, "onListenerConnected");
        // A new MediaSessionNotification is made on each connection, so a reconnect sets
        // media-session handling up again.
        new MediaSessionNotification(this).initMediaSessionManager();
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        sendNotificationData(Constant.NOTIFICATION_KEY_DATA, sbn, OpType.NotificationPosted);
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
        sendNotificationData(Constant.NOTIFICATION_KEY_REMOVED, sbn, OpType.NotificationRemoved);
    }

    private void sendNotificationData(String extraName, StatusBarNotification sbn, OpType type) {
        Notification notification = sbn.getNotification();
        Bundle extras = notification.extras;
        NotificationData data = new NotificationData();
        data.setType(type.ordinal());
        data.setPackageName(sbn.getPackageName());
        // Objects.toString with a null default keeps a missing title or text as null instead of
        // the string "null".
        data.setTitle(Objects.toString(extras.getCharSequence(Notification.EXTRA_TITLE), null));
        data.setContent(Objects.toString(extras.getCharSequence(Notification.EXTRA_TEXT), null));
        data.setTickerText(Objects.toString(notification.tickerText, null));
        data.setKey(sbn.getKey());
        // The notification's post time in milliseconds, not the time of sending.
        data.setDate(new Date(sbn.getPostTime()));

        // Only this app may read the notifications.
        Intent intent = new Intent(Constant.ACTION_NOTIFICATION_LISTENER);
        intent.setPackage(getPackageName());
        // The extra name tells the receiver whether this is a posted or a removed notification.
        intent.putExtra(extraName, data);
        sendBroadcast(intent);
    }
}
