/*
 * Exposes the notification listener, music, location, step counter, call log and
 * foreground-service helpers of this package to the uni script. Notifications go from NLService,
 * through a package-limited broadcast, to the receiver that listenNotification registers, and then
 * to the script callback; list and clear requests go back through sendCommand broadcasts. The
 * music and location helpers are set up lazily on first use. The step counter is made only by
 * startStepCounter, so stopStepCounter, getCurrentStep and resetStepCounter need it to have run
 * first. destroy stops location and the step counter and removes the notification receiver.
 */
package com.melvelin.uniplugin_nlservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.core.content.ContextCompat;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniDestroyableModule;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * The plug-in's uni module: each method hands on to one helper of this package.
 */
public class NLServiceModule extends UniDestroyableModule {

    /**
     * At most one is registered at a time; null when none is.
     */
    private BroadcastReceiver mNotificationReceiver;
    private StepCounter mStepCounter;
    /**
     * Kept per module instance, so MusicHelper.init runs once per module, not once per process.
     */
    private boolean mMusicHelperInit = false;

    /**
     * Reads through mUniSDKInstance, which must already be set.
     */
    private Context getContext() {
        return mUniSDKInstance.getContext();
    }

    @UniJSMethod(uiThread = true)
    public void initLogger(UniJSCallback callback) {
        LoggerUtil.init(callback);
    }

    /**
     * Passes each NotificationData from NLService as JSON, only for the packages of the given
     * Constant4Package short names. A later call replaces the earlier names and callback.
     */
    @UniJSMethod(uiThread = true)
    public void listenNotification(JSONArray shortNames, final UniJSCallback callback) {
        // ["wechat","music"] becomes the union of the package arrays mapped to both names; if no
        // name maps, the set stays empty and every notification is dropped.
        final Set<String> packageNames = new HashSet<>();
        for (int i = 0; i < shortNames.size(); i++) {
            String[] names = Constant4Package.ShortNameMap.get(shortNames.getString(i));
            if (names != null) {
                packageNames.addAll(Arrays.asList(names));
            }
        }
        // The previous receiver is removed first, so only the latest callback gets notifications.
        if (mNotificationReceiver != null) {
            getContext().unregisterReceiver(mNotificationReceiver);
        }
        mNotificationReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Posted and listed notifications come under NOTIFICATION_KEY_DATA and removals
                // under NOTIFICATION_KEY_REMOVED; the type field inside also tells them apart.
                NotificationData data = intent.getParcelableExtra(intent.hasExtra(Constant.NOTIFICATION_KEY_DATA)
                        ? Constant.NOTIFICATION_KEY_DATA : Constant.NOTIFICATION_KEY_REMOVED);
                if (data != null && packageNames.contains(data.getPackageName())) {
                    // invokeAndKeepAlive lets the same callback be called once for each
                    // notification.
                    callback.invokeAndKeepAlive(JSON.toJSONString(data));
                }
            }
        };
        ContextCompat.registerReceiver(getContext(), mNotificationReceiver,
                new IntentFilter(Constant.ACTION_NOTIFICATION_LISTENER), ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @UniJSMethod(uiThread = true)
    public void listNotifications() {
        sendCommand(Constant.RECEIVER_COMMAND_LIST, null);
    }

    @UniJSMethod(uiThread = true)
    public void clearNotification(String key) {
        sendCommand(Constant.RECEIVER_COMMAND_CLEAR, key);
    }

    @UniJSMethod(uiThread = true)
    public void clearAllNotifications() {
        sendCommand(Constant.RECEIVER_COMMAND_CLEAR_ALL, null);
    }

    /**
     * key is null for list and clear-all; NLService reads it only for a clear command.
     */
    private void sendCommand(String command, String key) {
        Intent intent = new Intent(Constant.ACTION_NOTIFICATION_LISTENER_SERVICE);
        // setPackage confines the broadcast to this app, and the non-exported receiver in
        // NLService only accepts such broadcasts.
        intent.setPackage(getContext().getPackageName());
        intent.putExtra(Constant.RECEIVER_KEY_COMMAND, command);
        intent.putExtra(Constant.RECEIVER_COMMAND_CLEAR_KEY, key);
        getContext().sendBroadcast(intent);
    }

    private void initMusicHelper() {
        if (!mMusicHelperInit) {
            MusicHelper.init(getContext());
            mMusicHelperInit = true;
        }
    }

    @UniJSMethod(uiThread = true)
    public void playMusic() {
        initMusicHelper();
        MusicHelper.playMusicLocal();
    }

    @UniJSMethod(uiThread = true)
    public void pauseMusic() {
        initMusicHelper();
        MusicHelper.pauseMusicLocal();
    }

    @UniJSMethod(uiThread = true)
    public void nextMusic() {
        initMusicHelper();
        MusicHelper.nextMusicLocal();
    }

    @UniJSMethod(uiThread = true)
    public void lastMusic() {
        initMusicHelper();
        MusicHelper.lastMusic();
    }

    @UniJSMethod(uiThread = true)
    public void upVolume() {
        initMusicHelper();
        MusicHelper.upVolume();
    }

    @UniJSMethod(uiThread = true)
    public void downVolume() {
        initMusicHelper();
        MusicHelper.downVolume();
    }

    @UniJSMethod(uiThread = false)
    public boolean isMusicActive() {
        initMusicHelper();
        return MusicHelper.isMusicActive();
    }

    private void initLocationHelper() {
        // LocationHelper keeps its own init state, unlike the music helper, whose flag lives in
        // this module.
        if (!LocationHelper.hasInit()) {
            LocationHelper.init(getContext());
        }
    }

    @UniJSMethod(uiThread = true)
    public void getLocation(UniJSCallback callback) {
        initLocationHelper();
        LocationHelper.getLocation(callback);
    }

    @UniJSMethod(uiThread = true)
    public void traceLocation(JSONObject params, UniJSCallback callback) {
        initLocationHelper();
        LocationHelper.traceLocation(params, callback);
    }

    @UniJSMethod(uiThread = true)
    public void stopLocation() {
        LocationHelper.stopLocation();
    }

    /**
     * The callback gets the step count at once and then on each change. Returns false when the
     * device has no step counter.
     */
    @UniJSMethod(uiThread = false)
    public boolean startStepCounter(final UniJSCallback callback) {
        // One counter is reused across calls; a new call passes a new listener for the latest
        // callback.
        if (mStepCounter == null) {
            mStepCounter = new StepCounter(getContext());
        }
        return mStepCounter.start(new StepCounter.OnStepCounterListener() {
            @Override
            public void onChangeStepCounter(int stepCount) {
                // Called once at start and again on each change, hence invokeAndKeepAlive.
                callback.invokeAndKeepAlive(stepCount);
            }
        });
    }

    @UniJSMethod(uiThread = true)
    public void stopStepCounter() {
        mStepCounter.stop();
    }

    @UniJSMethod(uiThread = false)
    public int getCurrentStep() {
        return mStepCounter.getCurrentStep();
    }

    @UniJSMethod(uiThread = true)
    public void resetStepCounter() {
        mStepCounter.resetCounter();
    }

    /**
     * uiThread = false because the result is returned to the script at once.
     */
    @UniJSMethod(uiThread = false)
    public boolean isCallReject(String number, long time) {
        return CallLogHelper.isCallReject(getContext(), number, time);
    }

    @UniJSMethod(uiThread = true)
    public void startForeground() {
        // ForegroundCoreService is a different service from the ForegroundService that NLService
        // starts.
        ContextCompat.startForegroundService(getContext(), new Intent(getContext(), ForegroundCoreService.class));
    }

    @UniJSMethod(uiThread = true)
    public void stopForeground() {
        getContext().stopService(new Intent(getContext(), ForegroundCoreService.class));
    }

    @Override
    public void destroy() {
        // Called without an init check, unlike getLocation and traceLocation.
        LocationHelper.onDestroy();
        if (mStepCounter != null) {
            mStepCounter.stop();
        }
        if (mNotificationReceiver != null) {
            // Unregistered while the Context is still valid and then cleared, so a second destroy
            // does not unregister it twice.
            getContext().unregisterReceiver(mNotificationReceiver);
            mNotificationReceiver = null;
        }
    }
}
