/*
 * Local stand-in for the Baidu location library (com.baidu.location.LocationClientOption),
 * written from this app's calls; only the members the app calls.
 */
package com.baidu.location;

/**
 * Settings a {@link LocationClient} applies when it starts. The coordinate type, kill-process
 * and cache-exception settings are kept but change nothing: fixes come straight from
 * android.location, in its coordinates, and there is no location process or cache to manage.
 */
public class LocationClientOption {

    public enum LocationMode {
        /** GPS and network providers */
        Hight_Accuracy
    }

    LocationMode mLocationMode = LocationMode.Hight_Accuracy;
    String mCoorType = "wgs84";
    int mScanSpan;
    boolean mOpenGps;
    boolean mLocationNotify;
    boolean mIgnoreKillProcess = true;
    boolean mIgnoreCacheException = true;
    int mWifiCacheTimeOut = 60 * 1000;
    boolean mEnableSimulateGps;

    public void setLocationMode(LocationMode mode) {
        mLocationMode = mode;
    }

    public void setCoorType(String coorType) {
        mCoorType = coorType;
    }

    /** Interval between fixes in ms; below 1000 only one fix is delivered. */
    public void setScanSpan(int span) {
        mScanSpan = span;
    }

    /** When false, only the network provider is asked. */
    public void setOpenGps(boolean openGps) {
        mOpenGps = openGps;
    }

    /** When true, GPS fixes are delivered every second whatever the scan span. */
    public void setLocationNotify(boolean notify) {
        mLocationNotify = notify;
    }

    public void setIgnoreKillProcess(boolean ignore) {
        mIgnoreKillProcess = ignore;
    }

    public void SetIgnoreCacheException(boolean ignore) {
        mIgnoreCacheException = ignore;
    }

    /** Oldest last-known network fix, in ms, delivered at start. */
    public void setWifiCacheTimeOut(int timeOut) {
        mWifiCacheTimeOut = timeOut;
    }

    /** When false, fixes from mock providers are dropped. */
    public void setEnableSimulateGps(boolean enable) {
        mEnableSimulateGps = enable;
    }
}
