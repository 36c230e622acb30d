package com.amap.api.location;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the AMap location SDK, which no registry serves, written from this project's
 * callers: hands on to Android's LocationManager (the GPS provider, at the option's interval) and
 * tells its listener, on the main looper, each fix or the failure to ask for fixes.
 */
public class AMapLocationClient {
    // AMap's error codes: the location permission is missing / no location source can be used.
    private static final int ERROR_CODE_NO_PERMISSION = 12;
    private static final int ERROR_CODE_NO_PROVIDER = 13;

    private final LocationManager mLocationManager;
    private final NotificationManager mNotificationManager;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private AMapLocationClientOption mOption = new AMapLocationClientOption();
    private AMapLocationListener mListener;
    private int mBackgroundNotificationId = 0;

    private final LocationListener mLocationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            if (mListener != null) {
                mListener.onLocationChanged(new AMapLocation(location));
            }
        }
    };

    /**
     * The privacy consent is only a requirement of the real SDK; the stand-in needs none.
     */
    public static void updatePrivacyShow(Context context, boolean isContains, boolean isShow) {
    }

    public static void updatePrivacyAgree(Context context, boolean isAgree) {
    }

    public AMapLocationClient(Context context) {
        mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Takes effect with the next startLocation.
     */
    public void setLocationOption(AMapLocationClientOption option) {
        mOption = option;
    }

    public void setLocationListener(AMapLocationListener listener) {
        mListener = listener;
    }

    /**
     * Asks again with the current option, replacing an earlier request and a failure not yet told.
     */
    public void startLocation() {
        stopLocation();
        // Also false when the device has no GPS provider.
        if (!mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            postFailure(ERROR_CODE_NO_PROVIDER, "GPS不可用");
            return;
        }
        try {
            mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, mOption.mInterval, 0,
                    mLocationListener, Looper.getMainLooper());
        } catch (SecurityException e) {
            postFailure(ERROR_CODE_NO_PERMISSION, "缺少定位权限: " + e.getMessage());
        }
    }

    private void postFailure(final int errorCode, final String errorInfo) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mListener != null) {
                    mListener.onLocationChanged(new AMapLocation(errorCode, errorInfo));
                }
            }
        });
    }

    public void stopLocation() {
        mHandler.removeCallbacksAndMessages(null);
        mLocationManager.removeUpdates(mLocationListener);
    }

    /**
     * The real SDK keeps a foreground service with this notification; the stand-in shows it.
     */
    public void enableBackgroundLocation(int notificationId, Notification notification) {
        mBackgroundNotificationId = notificationId;
        mNotificationManager.notify(notificationId, notification);
    }

    public void disableBackgroundLocation(boolean removeNotification) {
        if (removeNotification && mBackgroundNotificationId != 0) {
            mNotificationManager.cancel(mBackgroundNotificationId);
        }
        mBackgroundNotificationId = 0;
    }

    public void onDestroy() {
        stopLocation();
        disableBackgroundLocation(true);
        mListener = null;
    }
}
