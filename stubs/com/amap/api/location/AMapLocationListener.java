package com.amap.api.location;

/**
 * Stand-in for the AMap location SDK, which no registry serves, written from this project's
 * callers: receives each fix or failure of an AMapLocationClient.
 */
public interface AMapLocationListener {
    void onLocationChanged(AMapLocation location);
}
