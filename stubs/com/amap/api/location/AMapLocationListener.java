/*
 * Stand-in for the AMap location SDK, which no registry here serves: written from MainActivity's
 * calls. Receives each fix that AMapLocationClient delivers.
 */
package com.amap.api.location;

public interface AMapLocationListener {
    void onLocationChanged(AMapLocation location);
}
