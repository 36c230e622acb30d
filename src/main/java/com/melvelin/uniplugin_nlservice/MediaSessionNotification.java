/*
 * Watches active media sessions through the notification listener service's component and turns
 * their metadata and playback changes into NotificationData broadcasts. initMediaSessionManager
 * reads the current sessions and registers a listener for later changes. Each time, it stores the
 * controller list and attaches one shared MediaController.Callback to every controller. The
 * callback builds a music-info or music-state record and broadcasts it under
 * Constant.ACTION_NOTIFICATION_LISTENER, with Constant4Package.Music as its package.
 */
package com.melvelin.uniplugin_nlservice;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.util.Log;

import java.util.Calendar;
import java.util.List;

public class MediaSessionNotification {

    private final String TAG = "NLService";
    private List<MediaController> mActiveSessions;
    private MediaController.Callback mSessionCallback;
    private NLService mNLService;

    public MediaSessionNotification(NLService nlService){
        mNLService = nlService;
    }

    /**
     * getActiveSessions with this component requires the service to be an enabled notification
     * listener, otherwise the platform throws SecurityException. The current list is registered at
     * once, and later lists arrive through the change listener.
     */
    public void initMediaSessionManager() {
        MediaSessionManager mediaSessionManager =
                (MediaSessionManager) mNLService.getSystemService(Context.MEDIA_SESSION_SERVICE);
        ComponentName componentName = new ComponentName(mNLService, NLService.class);
        mediaSessionManager.addOnActiveSessionsChangedListener(new MediaSessionManager.OnActiveSessionsChangedListener() {
            @Override
            public void onActiveSessionsChanged(List<MediaController> mediaControllers) {
                // Storage and registration run once per controller inside the loop, so a list of n
                // controllers runs registerSessionCallbacks n times over the whole list. An empty
                // list registers nothing and keeps the previous list.
                for (MediaController mediaController : mediaControllers) {
                    Log.d(TAG, "onActiveSessionsChanged mediaController.getPackageName: " + mediaController.getPackageName());
                    synchronized (this) {
                        mActiveSessions = mediaControllers;
                        registerSessionCallbacks();
                    }
                }
            }
        }, componentName);

        synchronized (this) {
            mActiveSessions = mediaSessionManager.getActiveSessions(componentName);
            registerSessionCallbacks();
        }
    }

    private void registerSessionCallbacks() {
        for (MediaController controller:mActiveSessions){
            // One callback object is created lazily and reused for every controller, so all
            // sessions report through the same handlers.
            if (mSessionCallback == null){
                mSessionCallback = new MediaController.Callback() {
                    @Override
                    public void onMetadataChanged(MediaMetadata metadata) {
                        // Null metadata yields null data and no broadcast.
                        NotificationData data = makeMusicNotificationData(metadata);
                        if (data != null) {
                            //广播通知数据
                            Intent intent = new Intent(Constant.ACTION_NOTIFICATION_LISTENER);
                            intent.putExtra(Constant.NOTIFICATION_KEY_DATA, data);
                            mNLService.sendBroadcast(intent);
                        }
                    }

                    @Override
                    public void onPlaybackStateChanged(PlaybackState state) {
                        // A null state sends nothing; otherwise a state record is always built and
                        // broadcast.
                        if(state!=null){
                            //广播通知数据
                            Intent intent = new Intent(Constant.ACTION_NOTIFICATION_LISTENER);
                            intent.putExtra(Constant.NOTIFICATION_KEY_DATA, makeMusicNotificationData(state));
                            mNLService.sendBroadcast(intent);
                        }
                    }
                };
            }

            controller.registerCallback(mSessionCallback);
        }
    }

    //music state notification
    private NotificationData makeMusicNotificationData(PlaybackState state) {
        // Content is the PlaybackState constant as text, for example "3" for STATE_PLAYING;
        // duration holds the current position in ms, not the track length.
        int playState = state.getState();
        NotificationData data = new NotificationData();
        data.setType(NLService.OpType.MusicStateChanged.ordinal());
        data.setPackageName(Constant4Package.Music);

        data.setContent("" + playState);
        data.setDuration(state.getPosition());

        return data;

    }

    //music info notification
    private NotificationData makeMusicNotificationData(MediaMetadata metadata) {
        // Field mapping: artist goes into title, track title into content, album into ticker text,
        // album artist into key and the duration key into duration, and the date is now. Missing
        // string keys come back null from getString.
        if (metadata != null) {
            NotificationData data = new NotificationData();
            data.setType(NLService.OpType.MusicInfoNotification.ordinal());

            String title = metadata.getString(MediaMetadata.METADATA_KEY_TITLE); // 音乐名称
            String artist = metadata.getString(MediaMetadata.METADATA_KEY_ARTIST); // 作者
            String albumArtist = metadata.getString(MediaMetadata.METADATA_KEY_ALBUM_ARTIST); // 专辑艺术家
            String album = metadata.getString(MediaMetadata.METADATA_KEY_ALBUM); // 专辑
            long durationTime = metadata.getLong(MediaMetadata.METADATA_KEY_DURATION); // 持续时间

            data.setDuration(durationTime);
            data.setPackageName(Constant4Package.Music);
            data.setTitle(artist);
            data.setContent(title);
            data.setDate(Calendar.getInstance().getTime());
            data.setTickerText(album);
            data.setKey(albumArtist);

            return data;
        }

        return null;
    }

}
