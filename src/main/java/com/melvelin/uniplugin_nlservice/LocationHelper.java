/*
 * Static facade that picks a location backend once in init: the reflective AMap adapter when its
 * SDK class loads, otherwise the system LocationManager helper. Each later call goes to whichever
 * backend was chosen.
 */
package com.melvelin.uniplugin_nlservice;

import android.content.Context;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

public class LocationHelper {

    private static LocationAMapReflection mLocationAMapReflection;
    private static Context mContext;
    private static String TAG = "LocationHelper";

    public static void init(Context context) {
        mContext = context;

        //check location sdk in host application
        boolean enabledAMap = LocationAMapReflection.hasLoadedAMap();
        Log.i(TAG, "enabledAMap:" + enabledAMap);

        if (enabledAMap) {
            mLocationAMapReflection = new LocationAMapReflection();
            mLocationAMapReflection.init(mContext);
        } else {
            // Acquire a reference to the system Location Manager
            LocationSystemHelper.init(mContext);
        }
    }

    /**
     * True once init has stored a context, whichever backend was picked.
     */
    public static boolean hasInit() {
        return mContext != null;
    }

    public static void getLocation(UniJSCallback cb) {
        if (mLocationAMapReflection != null) {
            mLocationAMapReflection.getLocation(cb);
        } else {
            LocationSystemHelper.getLocation(cb);
        }
    }

    /**
     * Only the AMap backend supports tracing; with the system backend this returns without
     * invoking the callback. Without an intervalTime key the interval is 30000 ms.
     */
    public static void traceLocation(JSONObject params, UniJSCallback cb) {
        if (mLocationAMapReflection != null) {
            long intervalTime = 30000;
            if (params != null && params.containsKey("intervalTime")) {
                intervalTime = params.getLong("intervalTime");
            }

            mLocationAMapReflection.traceLocation(intervalTime, cb);
        }
    }

    /**
     * Does nothing on the system backend, which stops only through onDestroy.
     */
    public static void stopLocation() {
        if (mLocationAMapReflection != null) {
            mLocationAMapReflection.stopLocation();
        }
    }
    public static void onDestroy(){
            if (mLocationAMapReflection != null) {
                mLocationAMapReflection.destroyLocation();
            } else {
                LocationSystemHelper.destroy();
            }
    }
}
