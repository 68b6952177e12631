/*
 * Local stand-in for the Baidu location library (com.baidu.location.LocationClient), written from
 * this app's calls; only the members the app calls.
 */
package com.baidu.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Hands location requests on to android.location.LocationManager and delivers every fix to the
 * registered listeners as a {@link BDLocation}, on the main thread. start() first delivers the
 * newest last-known fix younger than the option's Wi-Fi cache timeout, then the updates. Without
 * location permission no fix arrives.
 */
public class LocationClient {

    private final LocationManager mManager;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final List<BDAbstractLocationListener> mListeners = new ArrayList<BDAbstractLocationListener>();
    private LocationClientOption mOption = new LocationClientOption();

    private final LocationListener mPlatformListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            deliver(location);
        }
    };

    public LocationClient(Context context) {
        mManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public void registerLocationListener(BDAbstractLocationListener listener) {
        mListeners.add(listener);
    }

    public void setLocOption(LocationClientOption option) {
        mOption = option;
    }

    public void start() {
        List<String> providers = new ArrayList<String>();
        if (mOption.mOpenGps) {
            providers.add(LocationManager.GPS_PROVIDER);
        }
        providers.add(LocationManager.NETWORK_PROVIDER);
        Location newest = null;
        for (String provider : providers) {
            if (!mManager.getAllProviders().contains(provider)) {
                continue;
            }
            long minTime = mOption.mLocationNotify && LocationManager.GPS_PROVIDER.equals(provider)
                    ? 1000 : Math.max(mOption.mScanSpan, 1000);
            try {
                mManager.requestLocationUpdates(provider, minTime, 0, mPlatformListener, Looper.getMainLooper());
                Location last = mManager.getLastKnownLocation(provider);
                if (last != null && System.currentTimeMillis() - last.getTime() <= mOption.mWifiCacheTimeOut
                        && (newest == null || last.getTime() > newest.getTime())) {
                    newest = last;
                }
            } catch (SecurityException e) {
                // no location permission for this provider
            }
        }
        if (newest != null) {
            final Location cached = newest;
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    deliver(cached);
                }
            });
        }
    }

    /** Ends the updates that start() asked for. */
    public void stop() {
        mManager.removeUpdates(mPlatformListener);
    }

    private void deliver(Location location) {
        if (location.isMock() && !mOption.mEnableSimulateGps) {
            return;
        }
        // a scan span under one second asks for a single fix
        if (mOption.mScanSpan < 1000) {
            mManager.removeUpdates(mPlatformListener);
        }
        BDLocation bdLocation = new BDLocation(location);
        for (BDAbstractLocationListener listener : new ArrayList<BDAbstractLocationListener>(mListeners)) {
            listener.onReceiveLocation(bdLocation);
        }
    }
}
