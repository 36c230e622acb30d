/*
 * Starts NLService and the foreground services through Robolectric's service controllers, as the
 * system would, and checks what NLServiceModule forwards to the script. Notifications come from
 * the notification helper and are either passed to the service's callbacks directly or added as
 * active notifications on its shadow. Media sessions are driven through a MediaController shadow.
 * Each step idles the main looper before the recorder is read.
 */
package com.melvelin.uniplugin_nlservice;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.os.Looper;
import android.os.Process;
import android.service.notification.StatusBarNotification;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.ixmelia.blue.JsCallbackRecorder;
import com.taobao.weex.WXSDKInstance;

import io.dcloud.PandoraEntryActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Notifications, media sessions and keep-alive: NLService and the foreground services, as Android starts them, seen by the module. */
@RunWith(RobolectricTestRunner.class)
public class NLServiceTest {
    private Application app;
    private NLServiceModule module;
    private final JsCallbackRecorder callback = new JsCallbackRecorder();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        module = new NLServiceModule();
        module.mUniSDKInstance = new WXSDKInstance(app);
    }

    private StatusBarNotification notification(String packageName, int id, String title) {
        // The "chat" channel and the texts numbered by id let each result be matched to its
        // notification.
        Notification n = new Notification.Builder(app, "chat").setContentTitle(title).setContentText("text " + id)
                .setTicker("ticker " + id).build();
        // The post time is a fixed base plus the id, so every notification reports a different
        // date, offset by its id.
        return new StatusBarNotification(packageName, packageName, id, null, 10123, 0, n,
                Process.myUserHandle(), null, 1700000000000L + id);
    }

    private JSONObject result(int index) {
        // Results are JSON strings, indexed in the order the module delivered them.
        return JSON.parseObject((String) callback.results.get(index));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void postedAndRemovedNotificationsReachTheModuleForChosenAppsOnly() {
        NLService service = Robolectric.buildService(NLService.class).create().get();
        // The names choose which app packages pass through: WhatsApp is not chosen, and the
        // mixed-case and unknown names add no results of their own.
        module.listenNotification(JSONArray.parseArray("[\"wechat\",\"mail\",\"WeChat\",\"nosuch\"]"), callback);

        StatusBarNotification wechat = notification(Constant4Package.Wechat, 7, "Alice");
        // The WeChat removal also passes the filter, giving three results: WeChat posted, QQ mail
        // posted, WeChat removed.
        service.onNotificationPosted(wechat);
        service.onNotificationPosted(notification(Constant4Package.Whatsapp, 8, "Bob"));
        service.onNotificationPosted(notification(Constant4Package.Mail_QQ, 9, "Mail"));
        service.onNotificationRemoved(wechat);
        idle();

        assertEquals(3, callback.results.size());
        JSONObject posted = result(0);
        // type is the ordinal of NLService.OpType; key and date come from the
        // StatusBarNotification.
        assertEquals(NLService.OpType.NotificationPosted.ordinal(), posted.getIntValue("type"));
        assertEquals(Constant4Package.Wechat, posted.getString("packageName"));
        assertEquals("Alice", posted.getString("title"));
        assertEquals("text 7", posted.getString("content"));
        assertEquals("ticker 7", posted.getString("tickerText"));
        assertEquals(wechat.getKey(), posted.getString("key"));
        assertEquals(1700000000007L, posted.getLongValue("date"));
        assertEquals(Constant4Package.Mail_QQ, result(1).getString("packageName"));
        assertEquals(NLService.OpType.NotificationRemoved.ordinal(), result(2).getIntValue("type"));
        assertEquals(wechat.getKey(), result(2).getString("key"));

        // Once the module is destroyed, notifications are no longer forwarded.
        module.destroy();
        service.onNotificationPosted(wechat);
        idle();
        assertEquals(3, callback.results.size());
    }

    @Test
    public void commandsListClearAndClearAllReachTheService() {
        NLService service = Robolectric.buildService(NLService.class).create().get();
        // addActiveNotification returns the key the module reports and that clearNotification
        // later takes.
        String wechatKey = shadowOf(service).addActiveNotification(notification(Constant4Package.Wechat, 1, "A"));
        String qqKey = shadowOf(service).addActiveNotification(notification(Constant4Package.QQ, 2, "B"));
        module.listenNotification(JSONArray.parseArray("[\"wechat\",\"qq\"]"), callback);

        // listNotifications sends one result per active notification, in the order they were
        // added.
        module.listNotifications();
        idle();
        assertEquals(2, callback.results.size());
        assertEquals(wechatKey, result(0).getString("key"));
        assertEquals(qqKey, result(1).getString("key"));

        // clearNotification removes only the notification with that key; clearAllNotifications
        // then removes the rest.
        module.clearNotification(wechatKey);
        idle();
        assertEquals(1, service.getActiveNotifications().length);
        assertEquals(qqKey, service.getActiveNotifications()[0].getKey());

        module.clearAllNotifications();
        idle();
        assertEquals(0, service.getActiveNotifications().length);
    }

    @Test
    public void mediaSessionInfoAndPlayStateReachTheModule() {
        NLService service = Robolectric.buildService(NLService.class).create().get();
        // The listener is connected before any controller is added, as the system would order it.
        service.onListenerConnected();
        module.listenNotification(JSONArray.parseArray("[\"music\"]"), callback);

        MediaController controller = new MediaController(app, new MediaSession(app, "player").getSessionToken());
        shadowOf(app.getSystemService(MediaSessionManager.class)).addController(controller);
        // Metadata yields a MusicInfoNotification under the music package, with the artist as
        // title, the track title as content and the duration in milliseconds.
        shadowOf(controller).executeOnMetadataChanged(new MediaMetadata.Builder()
                .putString(MediaMetadata.METADATA_KEY_TITLE, "Song")
                .putString(MediaMetadata.METADATA_KEY_ARTIST, "Singer")
                .putLong(MediaMetadata.METADATA_KEY_DURATION, 180000).build());
        idle();
        // A playback state change yields MusicStateChanged, with the state number as a string in
        // content and the position, 42, in duration.
        shadowOf(controller).executeOnPlaybackStateChanged(new PlaybackState.Builder()
                .setState(PlaybackState.STATE_PLAYING, 42, 1f).build());
        idle();

        assertEquals(2, callback.results.size());
        JSONObject info = result(0);
        assertEquals(NLService.OpType.MusicInfoNotification.ordinal(), info.getIntValue("type"));
        assertEquals(Constant4Package.Music, info.getString("packageName"));
        assertEquals("Singer", info.getString("title"));
        assertEquals("Song", info.getString("content"));
        assertEquals(180000, info.getLongValue("duration"));
        JSONObject state = result(1);
        assertEquals(NLService.OpType.MusicStateChanged.ordinal(), state.getIntValue("type"));
        assertEquals("" + PlaybackState.STATE_PLAYING, state.getString("content"));
        assertEquals(42, state.getLongValue("duration"));
    }

    @Test
    public void foregroundServicesKeepTheAppAlive() {
        // startForeground starts ForegroundCoreService. The test builds that service from the
        // started intent and runs onStartCommand so it goes to the foreground.
        module.startForeground();
        Intent coreIntent = shadowOf(app).getNextStartedService();
        assertEquals(ForegroundCoreService.class.getName(), coreIntent.getComponent().getClassName());
        ForegroundCoreService core = Robolectric.buildService(ForegroundCoreService.class, coreIntent)
                .create().startCommand(0, 1).get();
        // The notification's title is the notification_content string, and tapping it opens
        // PandoraEntryActivity.
        Notification coreNotification = shadowOf(core).getLastForegroundNotification();
        assertEquals(app.getString(R.string.notification_content),
                coreNotification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(PandoraEntryActivity.class.getName(),
                shadowOf(coreNotification.contentIntent).getSavedIntent().getComponent().getClassName());
        // stopForeground stops that same service.
        module.stopForeground();
        assertEquals(ForegroundCoreService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());

        // The listener service starts the other keep-alive service.
        Robolectric.buildService(NLService.class).create();
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(ForegroundService.class.getName(), intent.getComponent().getClassName());
        // ForegroundService is built from the intent NLService started; its notification uses the
        // "zzz.nls" channel.
        ForegroundService service = Robolectric.buildService(ForegroundService.class, intent).create().get();
        assertEquals("zzz.nls", shadowOf(service).getLastForegroundNotification().getChannelId());
    }
}
