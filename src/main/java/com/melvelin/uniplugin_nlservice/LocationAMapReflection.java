/*
 * Drives the AMap location SDK entirely through reflection, so there is no compile-time dependency
 * on it, and forwards each fix to a JS callback as JSON. getLocation and traceLocation both store
 * the callback and interval in shared fields. They then create a single client lazily in
 * initLocation, which records privacy consent, applies options, optionally enables a foreground
 * notification and installs a dynamic-proxy listener, and then they start the client. Fixes arrive
 * through the proxy handler, which passes them to onLocationChanged; after a one-shot request
 * (interval -1) the handler stops the client. init must run first because the notification and the
 * client constructor use the stored context.
 */
package com.melvelin.uniplugin_nlservice;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * 第三方高德定位SDK的反射调用适配类
 */
public class LocationAMapReflection {

    /**
     * Notification id handed to enableBackgroundLocation for the notification shown while tracing.
     */
    public static final int NOTIFY_ID = 2001;
    /**
     * Static, so every instance shares it and each getLocation or traceLocation call replaces the
     * previous receiver; the static onLocationChanged reads it.
     */
    private static UniJSCallback _jsCallback;
    private static String TAG = "LocationAMapReflection";
    /**
     * Static context set by init; buildNotification and the client constructor dereference it, so
     * init must precede any request.
     */
    private static Context mContext;
    private final static String AMapLocationClientOption = "com.amap.api.location.AMapLocationClientOption";
    private static final String AMapLocationClientOption_AMapLocationMode = "com.amap.api.location.AMapLocationClientOption$AMapLocationMode";
    private static final String AMapLocationClientOption_AMapLocationProtocol = "com.amap.api.location.AMapLocationClientOption$AMapLocationProtocol";
    private static final String AMapLocationListener = "com.amap.api.location.AMapLocationListener";
    private static final String AMapLocationClient = "com.amap.api.location.AMapLocationClient";
    private static final String AMapLocation = "com.amap.api.location.AMapLocation";
    private static final String AMapLocationQualityReport = "com.amap.api.location.AMapLocationQualityReport";
    private final static String NOTIFICATION_CHANNEL_NAME = "BackgroundLocation";
    /**
     * Single SDK client, created once in initLocation and reused until destroyLocation sets it
     * back to null.
     */
    private Object locationClient = null;
    private Class<?> locationClientClass = null;
    /**
     * Requested update interval in ms; -1 marks a one-shot request, which the listener uses to
     * stop after the first delivered fix, and any value above 0 overrides the 4000 ms default in
     * setDefaultOption.
     */
    private long _intervalTime = -1;
    private NotificationManager notificationManager = null;
    /**
     * Guards channel creation so the notification channel is registered once per instance on
     * Android O and later.
     */
    boolean isCreateChannel = false;

    public void init(Context cx) {
        mContext = cx;
    }

    public boolean IsEnabled() {
        return hasLoadedAMap();
    }

    /**
     * One-shot request; if the SDK class is absent or the client cannot be built or started, the
     * callback gets a single error object with code -1 instead of location data.
     */
    public void getLocation(UniJSCallback cb) {
        _jsCallback = cb;
        _intervalTime = -1;

        if (!initLocation(false) || !startLocation()) {
            JSONObject err = new JSONObject();
            err.put("code", -1);
            err.put("msg", "AMap模块未加载或者不可用");
            cb.invoke(JSON.toJSONString(err));
        }
    }

    /**
     * Continuous request; initLocation(true) also enables background location with a notification,
     * but only when it creates the client. If a client already exists from an earlier one-shot
     * request, only the options, including the new interval, are reapplied.
     */
    public void traceLocation(long intervalTime, UniJSCallback cb) {
        _jsCallback = cb;
        _intervalTime = intervalTime;

        if (!initLocation(true) || !startLocation()) {
            JSONObject err = new JSONObject();
            err.put("code", -1);
            err.put("msg", "AMap模块未加载或者不可用");
            cb.invoke(JSON.toJSONString(err));
        }
    }

    private Notification buildNotification() {
        Notification.Builder builder = null;
        // Notification channels exist from Android O; the channel id passed to the builder matches
        // the one created here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (notificationManager == null) {
                notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
            }
            if (!isCreateChannel) {
                String channelId = "com.melvelin.background.location";
                NotificationChannel notificationChannel = new NotificationChannel(channelId, NOTIFICATION_CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT);
                notificationManager.createNotificationChannel(notificationChannel);
                isCreateChannel = true;
            }
            builder = new Notification.Builder(mContext, "com.melvelin.background.location");
        } else {
            builder = new Notification.Builder(mContext);
        }
        // Title and content come from the plugin's string resources, and the timestamp is the
        // build time.
        builder.setContentTitle(mContext.getString(R.string.notification_location_title))
                .setSmallIcon(R.drawable.icon)
                .setContentText(mContext.getString(R.string.notification_location_content))
                .setWhen(System.currentTimeMillis());

        return builder.build();
    }

    /**
     * Returns true when a usable client exists with options applied. The existing-client branch
     * reapplies options only and skips the privacy calls, background setup and listener
     * registration that happen at creation.
     */
    private boolean initLocation(boolean isBackground) {
        if (!hasLoadedAMap()) {
            return false;
        }
        if (locationClient != null) {

            return setDefaultOption();
        }

        try {
            locationClientClass = Class.forName(AMapLocationClient);
            //合规检查
            {
                // Static calls (null target) that report the privacy notice as shown and agreed,
                // made before the client is constructed.
                Method privacyShow = locationClientClass.getMethod("updatePrivacyShow", Context.class, boolean.class, boolean.class);
                privacyShow.invoke(null, mContext, true, true);

                Method privacyAgree = locationClientClass.getMethod("updatePrivacyAgree", Context.class, boolean.class);
                privacyAgree.invoke(null, mContext, true);
            }

            // Options are set before background mode, the listener and the start call, so the
            // first start runs with the configured mode and interval.
            locationClient = locationClientClass.getDeclaredConstructor(Context.class).newInstance(mContext);
            //设置AMapLocationClientOption的相关参数
            if (!setDefaultOption()) {
                return false;
            }

            if (isBackground) {
                // getDeclaredMethod finds only methods declared on the client class itself, not
                // inherited ones.
                Method enableBackgroundLocation = locationClientClass.getDeclaredMethod("enableBackgroundLocation", int.class, Notification.class);
                enableBackgroundLocation.invoke(locationClient, NOTIFY_ID, buildNotification());
            }

            Class<?> listenerClass = Class.forName(AMapLocationListener);
            Method setLocationListener = locationClientClass.getDeclaredMethod("setLocationListener", listenerClass);
            // The listener interface is known only at run time, so a Proxy implementing it routes
            // every listener call to MyAMapLocationListener.
            Object iListener = Proxy.newProxyInstance(listenerClass.getClassLoader(),
                    new Class[]{listenerClass},
                    new MyAMapLocationListener());
            setLocationListener.invoke(locationClient, iListener);

            {
                // The client is started here during creation, and the caller then calls
                // startLocation again.
                Method startLocation = locationClientClass.getDeclaredMethod("startLocation");
                startLocation.invoke(locationClient);
            }

            return true;

        } catch (Exception e) {
            Log.w(TAG, "initLocation:" + e.toString());
            // Any reflection failure destroys and clears the client, so the next request tries
            // the whole creation again.
            destroyLocation();
        }

        return false;
    }

    /**
     * Returns false when no client exists or the reflective call throws; both callers treat false
     * as unavailable and send the error object.
     */
    private boolean startLocation() {
        try {
            LoggerUtil.send("startLocation :" + (locationClient != null));
            if (locationClient != null) {
                invokeMethod(locationClient, "startLocation");
                return true;
            }
        } catch (Exception e) {
            Log.e(TAG, "startLocation:" + e.toString());
        }
        return false;
    }


    /**
     * Stops updates, then turns off background mode with true passed to disableBackgroundLocation;
     * the client is kept so a later request can restart it. If the stop call throws, the disable
     * step is skipped.
     */
    public void stopLocation() {
        try {
            if (locationClient != null) {
                invokeMethod(locationClient, "stopLocation");
                Method disableBackgroundLocation = locationClient.getClass().getDeclaredMethod("disableBackgroundLocation", boolean.class);
                disableBackgroundLocation.invoke(locationClient, true);

            }
        } catch (Exception e) {
            Log.e(TAG, "stopLocation:" + e.toString());
        }
    }

    /**
     * Calls onDestroy and nulls the field even when onDestroy throws, so initLocation rebuilds
     * everything afterwards.
     */
    public void destroyLocation() {
        LoggerUtil.send("destroyLocation locationClient:" + (locationClient != null));
        if (null != locationClient) {
            try {
                invokeMethod(locationClient, "onDestroy");
            } catch (Exception e) {
                Log.e(TAG, "destroyLocation:" + e.toString());
            }
            locationClient = null;
        }
    }


    /**
     * 设置一些amapLocation的参数
     */
    private boolean setDefaultOption() {
        // With no client there is nothing to configure; initLocation calls this only after the
        // client exists.
        if (locationClient == null) {

            return false;
        }

        try {
            // Builds a fresh option object on each call: high-accuracy mode, GPS first, no address
            // lookup and the interval from _intervalTime. Example: traceLocation(30000) gives
            // 30000 ms, while getLocation sets -1, so 4000 ms is used. Any reflective failure
            // returns false.
            Class<?> optionCls = Class.forName(AMapLocationClientOption);
            //封装了 定位所有需要的属性
            Object optionObj = optionCls.newInstance();
            //设置定位模式为高精度模式
            Class<Enum> LocationMode = (Class<Enum>) Class.forName(AMapLocationClientOption_AMapLocationMode);
            // Enum.valueOf throws IllegalArgumentException if the SDK has no constant with exactly
            // this name, which lands in the catch and returns false.
            Enum mode = Enum.valueOf(LocationMode, "Hight_Accuracy");

            Method setLocationMode = optionCls.getDeclaredMethod("setLocationMode", LocationMode);
            setLocationMode.invoke(optionObj, mode);
            Method setGpsFirst = optionCls.getDeclaredMethod("setGpsFirst", boolean.class);
            setGpsFirst.invoke(optionObj, true);

            //设置发送定位请求的时间间隔，未指定时为4000毫秒
            long interval = 4000;
            // Zero or negative intervals, including -1 for one-shot, keep the 4000 default.
            if (_intervalTime > 0) {
                interval = _intervalTime;
            }
            Method setInterval = optionCls.getDeclaredMethod("setInterval", long.class);
            setInterval.invoke(optionObj, interval);

            //是否需要显示地址信息
            Method setNeedAddress = optionCls.getDeclaredMethod("setNeedAddress", boolean.class);
            setNeedAddress.invoke(optionObj, false);

            Method setLocationOption = locationClientClass.getDeclaredMethod("setLocationOption", optionCls);
            setLocationOption.invoke(locationClient, optionObj);

            return true;
        } catch (Exception e) {
            Log.e(TAG, "setDefaultOption:" + e.toString());
        }
        return false;

    }

    /**
     * Handles only onLocationChanged and does nothing for any other listener method. After a
     * delivered fix with _intervalTime -1 it stops the client, so a one-shot request yields one
     * callback. Exceptions are logged instead of being thrown back into the SDK.
     */
    private class MyAMapLocationListener implements InvocationHandler {
        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            try {
                // 单次定位时，收到结果后停止定位
                if ("onLocationChanged".equals(method.getName())) {
                    if (onLocationChanged(args[0])) {
                        if (_intervalTime == -1) {
                            stopLocation();
                        }
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "invoke, method: " + method.getName() + e.toString());
            }
            return proxy;
        }
    }

    /**
     * 将定位结果转成JSON回调给JS端
     *
     * @param aMapLocation
     */
    public static boolean onLocationChanged(Object aMapLocation) {
        // Returns false and sends nothing when the location or the callback is null. Otherwise it
        // invokes the callback exactly once, even if reading a field failed; data then holds only
        // what was put before the exception, possibly nothing.
        if (null != aMapLocation && null != _jsCallback) {
            JSONObject data = new JSONObject();
            try {
                // 获取错误码
                Method getErrorCode = aMapLocation.getClass().getDeclaredMethod("getErrorCode");
                Object oErrorCode = getErrorCode.invoke(aMapLocation);
                // The code is parsed from its string form to compare with zero; 0 means success,
                // and any other value sends only code and msg.
                int errorCode = Integer.parseInt(oErrorCode.toString());
                data.put("code", oErrorCode);
                if (errorCode != 0) {
                    Object msg = invokeMethod(aMapLocation, "getErrorInfo");
                    data.put("msg", msg.toString());

                    LoggerUtil.send("onLocationChanged :定位失败 \n错误码:" + oErrorCode+",错误信息:" + msg);
                    Log.w(TAG, "定位失败 \n错误码:" + oErrorCode + ",错误信息:" + msg);
                } else {
                    // 定位类型
                    data.put("locationType", Integer.parseInt(invokeMethod(aMapLocation, "getLocationType").toString()));
                    // 经度
                    data.put("longitude", Double.parseDouble(invokeMethod(aMapLocation, "getLongitude").toString()));
                    // 纬度
                    data.put("latitude", Double.parseDouble(invokeMethod(aMapLocation, "getLatitude").toString()));
                    // 定位精度
                    data.put("accuracy", Double.parseDouble(invokeMethod(aMapLocation, "getAccuracy").toString()));
                    // 速度
                    data.put("speed", Float.parseFloat(invokeMethod(aMapLocation, "getSpeed").toString()));

                    // 方向角
                    data.put("bearing", Float.parseFloat(invokeMethod(aMapLocation, "getBearing").toString()));

                    //增加海拔信息
                    data.put("altitude", Double.parseDouble(invokeMethod(aMapLocation, "getAltitude").toString()));


                    LoggerUtil.send("onLocationChanged :" + JSON.toJSONString(data));
                }
            } catch (Exception e) {
                LoggerUtil.send("onLocationChanged ERROR:" + e.getMessage());
                Log.w(TAG, "onLocationChanged:" + e.getMessage());
            }

            // Keep-alive lets the same JS callback receive later fixes while tracing.
            _jsCallback.invokeAndKeepAlive(JSON.toJSONString(data));

            return true;
        }

        return false;
    }


    /**
     * Looks up only parameterless methods declared directly on the object's runtime class; an
     * inherited getter is not found and raises NoSuchMethodException.
     */
    public static Object invokeMethod(Object obj, String methodName) throws InvocationTargetException, IllegalAccessException, NoSuchMethodException {
        Method method;
        method = obj.getClass().getDeclaredMethod(methodName);
        return method.invoke(obj);
    }

    /**
     * 检查是否载入了高德定位功能模块
     */
    public static boolean hasLoadedAMap() {
        // Presence test: true if AMapLocationClient loads by name, false with a printed stack
        // trace otherwise.
        try {
            Class.forName(AMapLocationClient);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

}
