// Stand-in for the Baidu location SDK's location listener (BDAbstractLocationListener).
package com.baidu.location;

public abstract class BDAbstractLocationListener {
    /** Receives a fix. */
    public abstract void onReceiveLocation(BDLocation location);
}
