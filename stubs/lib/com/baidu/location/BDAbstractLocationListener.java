/*
 * Local stand-in for the Baidu location library (com.baidu.location.BDAbstractLocationListener),
 * written from this app's calls; only the members the app calls.
 */
package com.baidu.location;

/**
 * Receives the fixes a {@link LocationClient} delivers, on the main thread.
 */
public abstract class BDAbstractLocationListener {

    public abstract void onReceiveLocation(BDLocation location);
}
