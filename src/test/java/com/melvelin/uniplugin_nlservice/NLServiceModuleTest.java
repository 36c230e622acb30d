/*
 * Exercises NLServiceModule on the Robolectric application with shadowed audio, location, sensor,
 * notification and content services, capturing script callbacks in a recorder. Media keys and
 * volume are read back from the AudioManager shadow. Location fixes are injected with simulateFix,
 * step readings are sent straight to the sensor listeners, and the call log is a provider
 * registered inside the test.
 */
package com.melvelin.uniplugin_nlservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.provider.CallLog;
import android.view.KeyEvent;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.ixmelia.blue.JsCallbackRecorder;
import com.taobao.weex.WXSDKInstance;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/** Music, location, steps, rejected calls and the logger, through NLServiceModule as the uni-app runtime calls it. */
@RunWith(RobolectricTestRunner.class)
public class NLServiceModuleTest {
    private Application app;
    private NLServiceModule module;
    private LocationManager locationManager;
    private final JsCallbackRecorder callback = new JsCallbackRecorder();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        module = new NLServiceModule();
        // The module's instance wraps the application context rather than an activity.
        module.mUniSDKInstance = new WXSDKInstance(app);
        locationManager = app.getSystemService(LocationManager.class);
    }

    @After
    public void resetStaticState() {
        // These statics hold a context and script callbacks across calls; clearing them after each
        // test keeps one test's callback from receiving another test's results.
        ReflectionHelpers.setStaticField(LocationHelper.class, "mContext", null);
        ReflectionHelpers.setStaticField(LocationHelper.class, "mLocationAMapReflection", null);
        ReflectionHelpers.setStaticField(LocationAMapReflection.class, "_jsCallback", null);
        LoggerUtil.sJsCallback = null;
    }

    private JSONObject last() {
        // Parses the latest callback result, a JSON string, with fastjson.
        return JSON.parseObject(callback.last());
    }

    private void simulateFix(double latitude, long elapsedSeconds) {
        // A GPS fix with the given latitude and a fixed longitude of 13.4. Elapsed realtime is in
        // nanoseconds, so 12 s becomes 12_000_000_000; idling then delivers the fix to the
        // listeners.
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(13.4);
        location.setElapsedRealtimeNanos(elapsedSeconds * 1_000_000_000L);
        shadowOf(locationManager).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void musicKeysAndVolume() {
        AudioManager audioManager = app.getSystemService(AudioManager.class);
        // Each command dispatches a key down followed by a key up.
        module.playMusic();
        module.nextMusic();
        module.lastMusic();
        // key code * 10 + action (0 down, 1 up): play/pause 85, next 87, previous 88
        List<Integer> keys = new ArrayList<>();
        for (KeyEvent event : shadowOf(audioManager).getDispatchedMediaKeyEvents()) {
            keys.add(event.getKeyCode() * 10 + event.getAction());
        }
        assertEquals(List.of(850, 851, 870, 871, 880, 881), keys);

        // Volume moves one step per call: 5 up to 6, then two downs to 4.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        module.upVolume();
        assertEquals(6, audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
        module.downVolume();
        module.downVolume();
        assertEquals(4, audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));

        assertFalse(module.isMusicActive());
        shadowOf(audioManager).setIsMusicActive(true);
        assertTrue(module.isMusicActive());
    }

    @Test
    public void traceKeepsReportingAtItsIntervalWhileGetStopsAfterTheFirstFix() {
        NotificationManager notificationManager = app.getSystemService(NotificationManager.class);
        // intervalTime, in milliseconds, becomes the GPS request interval. Tracing posts a
        // notification under NOTIFY_ID until it is stopped.
        module.traceLocation(JSONObject.parseObject("{\"intervalTime\":10000}"), callback);
        assertEquals(10000, shadowOf(locationManager).getLocationRequests(LocationManager.GPS_PROVIDER).get(0).getIntervalMillis());
        assertNotNull(shadowOf(notificationManager).getNotification(LocationAMapReflection.NOTIFY_ID));
        // Fixes 11 s apart are both reported; the latest carries code 0, the fix's coordinates and
        // locationType 1.
        simulateFix(52.5, 1);
        simulateFix(52.6, 12);
        assertEquals(2, callback.results.size());
        assertEquals(0, last().getIntValue("code"));
        assertEquals(52.6, last().getDoubleValue("latitude"), 1e-9);
        assertEquals(13.4, last().getDoubleValue("longitude"), 1e-9);
        assertEquals(1, last().getIntValue("locationType"));
        // Stopping removes both the GPS listener and the notification.
        module.stopLocation();
        assertTrue(shadowOf(locationManager).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());
        assertNull(shadowOf(notificationManager).getNotification(LocationAMapReflection.NOTIFY_ID));

        JsCallbackRecorder single = new JsCallbackRecorder();
        // getLocation asks for a 4000 ms interval and unregisters after its first fix, so exactly
        // one result arrives.
        module.getLocation(single);
        assertEquals(4000, shadowOf(locationManager).getLocationRequests(LocationManager.GPS_PROVIDER).get(0).getIntervalMillis());
        simulateFix(52.7, 20);
        assertEquals(1, single.results.size());
        assertEquals(52.7, JSON.parseObject((String) single.results.get(0)).getDoubleValue("latitude"), 1e-9);
        assertTrue(shadowOf(locationManager).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());

        // With null options the interval falls back to 30000 ms; destroy removes the listener just
        // as stopLocation does.
        module.traceLocation(null, callback);
        assertEquals(30000, shadowOf(locationManager).getLocationRequests(LocationManager.GPS_PROVIDER).get(0).getIntervalMillis());
        module.destroy();
        assertTrue(shadowOf(locationManager).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());
    }

    @Test
    public void locationFailureGivesCodeAndMsg() {
        // With GPS disabled, one result arrives carrying code 13 and a message but no coordinates.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        module.getLocation(callback);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, callback.results.size());
        assertEquals(13, last().getIntValue("code"));
        assertEquals("GPS不可用", last().getString("msg"));
        assertFalse(last().containsKey("latitude"));
    }

    @Test
    public void stepCounterCountsFromItsBaselineAndResets() {
        // With no step counter sensor, start returns false. Once the shadow has one, start
        // succeeds and reports 0 at once.
        assertFalse(module.startStepCounter(callback));
        SensorManager sensorManager = app.getSystemService(SensorManager.class);
        Sensor sensor = ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER);
        shadowOf(sensorManager).addSensor(sensor);
        assertTrue(module.startStepCounter(callback));
        assertEquals(0, callback.results.get(0));
        // A reset before any reading leaves the first reading as the baseline.
        module.resetStepCounter();

        // 5230 becomes the baseline, so 5242 gives 12, which is also passed to the callback.
        int[] readings = {5230, 5242};
        for (int reading : readings) {
            shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, new float[]{reading}).build());
        }
        assertEquals(12, module.getCurrentStep());
        assertEquals(12, callback.results.get(callback.results.size() - 1));

        module.resetStepCounter();
        // After a reset the last reading, 5242, is the new baseline, so 5243 counts 1.
        assertEquals(0, module.getCurrentStep());
        shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, new float[]{5243}).build());
        assertEquals(1, module.getCurrentStep());
        // The running total restarted (reboot): re-based there.
        shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, new float[]{100}).build());
        assertEquals(0, module.getCurrentStep());
        // Counted from the new baseline of 100, 104 gives 4.
        shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, new float[]{104}).build());

        module.stopStepCounter();
        // stopStepCounter unregisters the sensor listener.
        assertTrue(shadowOf(sensorManager).getListeners().isEmpty());
        // The count stays readable after a stop, and a reset there does not throw.
        assertEquals(4, module.getCurrentStep());
        module.resetStepCounter();
        // A start after a stop counts again, from its own first reading.
        assertTrue(module.startStepCounter(callback));
        // The new run takes 560 as its baseline, so 563 reports 3.
        for (int reading : new int[]{560, 563}) {
            shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, new float[]{reading}).build());
        }
        assertEquals(3, callback.results.get(callback.results.size() - 1));
        // destroy leaves no sensor listener behind.
        module.destroy();
        assertTrue(shadowOf(sensorManager).getListeners().isEmpty());
    }

    @Test
    public void callRejectReadsTheCallLog() {
        final List<String> selections = new ArrayList<>();
        // Registered under CallLog.AUTHORITY so the module's queries land here. It records each
        // selection, throws SecurityException for "denied" and returns a row only for "10086".
        ShadowContentResolver.registerProviderInternal(CallLog.AUTHORITY, new ContentProvider() {
            @Override
            public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
                if ("denied".equals(args[0])) {
                    throw new SecurityException("READ_CALL_LOG");
                }
                selections.add(selection);
                MatrixCursor cursor = new MatrixCursor(new String[]{CallLog.Calls.NUMBER});
                if ("10086".equals(args[0])) {
                    cursor.addRow(new Object[]{"10086"});
                }
                return cursor;
            }

            @Override public boolean onCreate() { return true; }
            @Override public String getType(Uri uri) { return null; }
            @Override public Uri insert(Uri uri, ContentValues values) { return null; }
            @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
            @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
        });

        // A matching row means the call was rejected. The query selects rejected calls, binds the
        // number as an argument and writes the since time, here 1000, into the selection.
        assertTrue(module.isCallReject("10086", 1000L));
        assertEquals("type = " + CallLog.Calls.REJECTED_TYPE + " AND number = ? AND date >= 1000", selections.get(0));
        assertFalse(module.isCallReject("10010", 1000L));
        // A SecurityException from the provider ends in false rather than an exception.
        assertFalse(module.isCallReject("denied", 1000L));
    }

    @Test
    public void loggerSendsDeviceFieldsWithEachMessage() {
        JsCallbackRecorder log = new JsCallbackRecorder();
        // After initLogger each log message reaches this callback along with the device model, SDK
        // level and a time; starting a location request logs "startLocation :true".
        module.initLogger(log);
        module.getLocation(callback);
        JSONObject entry = JSON.parseObject(log.last());
        assertEquals("startLocation :true", entry.getString("content"));
        assertEquals(Build.MODEL, entry.getString("model"));
        assertEquals(Build.VERSION.SDK_INT, entry.getIntValue("sdk"));
        assertTrue(entry.containsKey("time"));
    }
}
