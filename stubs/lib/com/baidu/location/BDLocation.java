/*
 * Local stand-in for the Baidu location library (com.baidu.location.BDLocation), written from
 * this app's calls; only the members the app calls.
 */
package com.baidu.location;

import android.location.Location;

/**
 * One fix handed on from android.location. The coordinates are the platform's (WGS-84, coordinate
 * type "wgs84"); the stand-in does not convert them. The location type is 61 for a GPS fix and
 * 161 for a fix from another provider.
 */
public class BDLocation {

    private static final int TYPE_GPS = 61;
    private static final int TYPE_NETWORK = 161;

    private final double mLatitude;
    private final double mLongitude;
    private final float mRadius;
    private final int mLocType;

    BDLocation(Location location) {
        mLatitude = location.getLatitude();
        mLongitude = location.getLongitude();
        mRadius = location.getAccuracy();
        mLocType = android.location.LocationManager.GPS_PROVIDER.equals(location.getProvider())
                ? TYPE_GPS : TYPE_NETWORK;
    }

    public double getLatitude() {
        return mLatitude;
    }

    public double getLongitude() {
        return mLongitude;
    }

    /** Accuracy radius in metres. */
    public float getRadius() {
        return mRadius;
    }

    public String getCoorType() {
        return "wgs84";
    }

    public int getLocType() {
        return mLocType;
    }

    @Override
    public String toString() {
        return "BDLocation[" + mLatitude + "," + mLongitude + " r=" + mRadius + " type=" + mLocType + "]";
    }
}
