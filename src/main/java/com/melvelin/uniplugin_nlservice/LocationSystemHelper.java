/*
 * Fallback location source that uses Android's LocationManager with the GPS provider and reports
 * fixes to a JS callback as JSON. init must run first: it fetches the manager, creates the
 * location listener and a GPS status listener once, and registers the status listener. getLocation
 * stores the callback and subscribes to continuous GPS updates. The status listener unsubscribes
 * when too few strong satellites are seen, and destroy removes both listeners. All state is static
 * and shared by every caller.
 */
package com.melvelin.uniplugin_nlservice;

import android.content.Context;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import java.util.Iterator;

public class LocationSystemHelper {

    private static String TAG = "LocationSystemHelper";
    private static Context mContext;
    private static LocationManager locationManager;
    // Define a listener that responds to location updates
    private static LocationListener locationListener;
    private static UniJSCallback _jsCallback;
    private static GpsStatus.Listener gpsStatusListener;

    public static void init(Context cx) {
        mContext = cx;
        locationManager = (LocationManager) cx.getSystemService(Context.LOCATION_SERVICE);
        // Listeners are built only once; a repeated init refreshes the context and manager but
        // returns before registering the GPS status listener again.
        if (locationListener != null) {
            return;
        }

        locationListener = new LocationListener() {
            public void onLocationChanged(Location location) {
                // Fixes are dropped until getLocation supplies a callback. Code is always 0 here,
                // and accuracy and altitude are 0 when the fix lacks them.
                if (null == _jsCallback) {
                    return;
                }

                JSONObject data = new JSONObject();

                data.put("code", 0);
                data.put("latitude", location.getLatitude());
                data.put("longitude", location.getLongitude());
                data.put("speed", location.getSpeed());
                data.put("accuracy", location.hasAccuracy() ? location.getAccuracy() : 0);
                data.put("altitude", location.hasAltitude() ? location.getAltitude() : 0);

                String json = JSON.toJSONString(data);
                Log.i(TAG, "onLocationChanged:" + json);
                // Keep-alive because updates keep arriving until they are removed.
                _jsCallback.invokeAndKeepAlive(json);
            }

            public void onProviderEnabled(String provider) {
                Log.i(TAG, "onProviderEnabled:" + provider);
            }


            public void onProviderDisabled(String provider) {
                Log.i(TAG, "onProviderDisabled:" + provider);
            }
        };

        //GPS status callback
        gpsStatusListener = new GpsStatus.Listener() {
            @Override
            public void onGpsStatusChanged(int event) {
                // Counts satellites with a signal-to-noise ratio above 25. Example: SNRs of 30, 28
                // and 12 give 2 strong satellites, fewer than 3, so location updates are removed
                // and a later getLocation must register them again.
                if (event == GpsStatus.GPS_EVENT_SATELLITE_STATUS) {
                    //获取 GpsStatus
                    GpsStatus gpsStatus = locationManager.getGpsStatus(null);
                    //创建一个迭代器保存所有卫星
                    Iterator<GpsSatellite> iters = gpsStatus.getSatellites().iterator();

                    //信噪比大于25的卫星颗数
                    int connectedCount = 0;
                    while (iters.hasNext()) {
                        GpsSatellite gpssatellite = iters.next();
                        float snr = gpssatellite.getSnr();
                        if (snr > 25) {
                            connectedCount++;
                        }

                    }
                    Log.i(TAG, "onGpsStatusChanged，validSatelliteCount:" + connectedCount);
                    if (connectedCount < 3) {
                        locationManager.removeUpdates(locationListener);
                    }
                }

                // Logged for every event type, not only satellite status.
                Log.i(TAG, "onGpsStatusChanged，event:" + event);

            }
        };

        locationManager.addGpsStatusListener(gpsStatusListener);
    }

    /**
     * Returns without using the callback when init has not run. minTime 0 and minDistance 0 ask
     * for every update the provider delivers, and a repeat call replaces the callback.
     */
    public static void getLocation(UniJSCallback cb) {
        if (null == locationManager) {
            return;
        }

        _jsCallback = cb;
        // Register the listener with the Location Manager to receive location updates
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);
    }

    /**
     * The listener fields stay set, so a later init returns early and does not register the GPS
     * status listener again.
     */
    public static void destroy() {
        if (null == locationManager) {
            return;
        }

        // Remove the listener you previously added
        locationManager.removeUpdates(locationListener);
        locationManager.removeGpsStatusListener(gpsStatusListener);
    }
}
