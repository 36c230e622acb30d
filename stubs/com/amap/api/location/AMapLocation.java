package com.amap.api.location;

import android.location.Location;

/**
 * Stand-in for the AMap location SDK, which no registry serves, written from this project's
 * callers: one fix (error code 0) or one failure (a non-zero code with its info).
 */
public class AMapLocation {
    private int mErrorCode;
    private String mErrorInfo;
    private int mLocationType;
    private double mLongitude;
    private double mLatitude;
    private float mAccuracy;
    private float mSpeed;
    private float mBearing;
    private double mAltitude;

    AMapLocation(Location location) {
        mErrorInfo = "success";
        // 1 is a GPS fix.
        mLocationType = 1;
        mLongitude = location.getLongitude();
        mLatitude = location.getLatitude();
        mAccuracy = location.getAccuracy();
        mSpeed = location.getSpeed();
        mBearing = location.getBearing();
        mAltitude = location.getAltitude();
    }

    AMapLocation(int errorCode, String errorInfo) {
        mErrorCode = errorCode;
        mErrorInfo = errorInfo;
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    public String getErrorInfo() {
        return mErrorInfo;
    }

    public int getLocationType() {
        return mLocationType;
    }

    public double getLongitude() {
        return mLongitude;
    }

    public double getLatitude() {
        return mLatitude;
    }

    public float getAccuracy() {
        return mAccuracy;
    }

    public float getSpeed() {
        return mSpeed;
    }

    public float getBearing() {
        return mBearing;
    }

    public double getAltitude() {
        return mAltitude;
    }
}
