/*
 * Runs as a foreground service whose notification comes from a ForegroundNF created in onCreate.
 * Each start command reposts that notification, and destruction removes it and leaves foreground
 * state.
 */
package com.melvelin.uniplugin_nlservice;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class ForegroundCoreService extends Service {
    private ForegroundNF mForegroundNF = null;

    @Override
    public void onCreate() {
        super.onCreate();
        mForegroundNF = new ForegroundNF(this);
        mForegroundNF.startForegroundNotification();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent comes when the system recreates the service after killing it; returning
        // not-sticky then stops further automatic restarts.
        if (intent == null) {
            return Service.START_NOT_STICKY;
        }
        // Reposting under the same id updates the existing notification rather than adding
        // another.
        mForegroundNF.startForegroundNotification();
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        mForegroundNF.stopForegroundNotification();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
