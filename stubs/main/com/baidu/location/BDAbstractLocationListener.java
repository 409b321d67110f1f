/*
 * Small stand-in for the outside Baidu location SDK (com.baidu.location), written for this app:
 * the listener that MainActivity.MyLocationListener extends.
 */
package com.baidu.location;

public abstract class BDAbstractLocationListener {

    /** Receives one fix; called on the main thread. */
    public abstract void onReceiveLocation(BDLocation location);
}
