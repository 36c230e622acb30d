/*
 * Static media-control helpers that act through AudioManager on whichever app receives media keys.
 * Play/pause, next and previous are sent as simulated key presses, and the volume methods adjust
 * the music stream. init must run first to fetch the AudioManager; before that every method throws
 * NullPointerException.
 */
package com.melvelin.uniplugin_nlservice;

import android.content.Context;
import android.media.AudioManager;
import android.view.KeyEvent;

public class MusicHelper {

    private static Context mContext;
    private static AudioManager mAudioManager;

    /**
     * AudioManager
     * <p>
     * KEYCODE_MEDIA_PLAY_PAUSE
     * KEYCODE_MEDIA_NEXT
     * KEYCODE_MEDIA_PREVIOUS
     *
     * @param cx
     */
    public static void init(Context cx) {
        mContext = cx;
        mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);

    }

    private static AudioManager getAudioManager() {
        return mAudioManager;
    }

    /**
     * True when any app is playing music.
     */
    public static boolean isMusicActive() {
        return getAudioManager().isMusicActive();
    }

    /**
     * dispatchMediaKeyEvent
     * 通过dispatchMediaKeyEvent发送按下和抬起两个事件，切换播放或暂停。
     */
    public static void playMusicLocal() {
        // Each action sends a down event followed by an up event so it registers as one complete
        // key press.
        KeyEvent keyEvent_down = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        //KeyEvent(int action, int code)
        KeyEvent keyEvent_up = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        getAudioManager().dispatchMediaKeyEvent(keyEvent_down);
        getAudioManager().dispatchMediaKeyEvent(keyEvent_up);
    }

    /**
     * Sends the same play/pause toggle as playMusicLocal, so it pauses only if something is
     * currently playing.
     */
    public static void pauseMusicLocal() {
        playMusicLocal();
    }

    public static void nextMusicLocal() {
        KeyEvent keyEvent_down = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT);
        //KeyEvent(int action, int code)
        KeyEvent keyEvent_up = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_NEXT);
        getAudioManager().dispatchMediaKeyEvent(keyEvent_down);
        getAudioManager().dispatchMediaKeyEvent(keyEvent_up);
    }

    public static void lastMusic() {
        KeyEvent keyEvent_down = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PREVIOUS);
        //KeyEvent(int action, int code)
        KeyEvent keyEvent_up = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PREVIOUS);
        getAudioManager().dispatchMediaKeyEvent(keyEvent_down);
        getAudioManager().dispatchMediaKeyEvent(keyEvent_up);
    }

    /**
     * Raises the music stream by one step and asks for the system volume UI.
     */
    public static void upVolume() {
        getAudioManager().adjustStreamVolume(AudioManager.STREAM_MUSIC,
                AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
    }

    /**
     * Lowers the music stream by one step, passing FLAG_ALLOW_RINGER_MODES instead of
     * FLAG_SHOW_UI, so no volume panel is requested.
     */
    public static void downVolume(){
        getAudioManager().adjustStreamVolume(AudioManager.STREAM_MUSIC,
                AudioManager.ADJUST_LOWER,
                AudioManager.FLAG_ALLOW_RINGER_MODES);
    }
}
