package com.amap.api.location;

/**
 * Stand-in for the AMap location SDK, which no registry serves, written from this project's
 * callers: the options of an AMapLocationClient. Only the interval changes what the stand-in does;
 * it always asks the GPS provider.
 */
public class AMapLocationClientOption {
    long mInterval = 2000;

    public enum AMapLocationMode {
        Hight_Accuracy
    }

    public void setLocationMode(AMapLocationMode mode) {
    }

    public void setGpsFirst(boolean gpsFirst) {
    }

    public void setInterval(long interval) {
        mInterval = interval;
    }

    public void setNeedAddress(boolean needAddress) {
    }
}
