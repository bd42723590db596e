// Stand-in for the Baidu location SDK's location listener (BDAbstractLocationListener), under the
// name the app uses.
package com.baidu.location;

public abstract class b_2 {
    /** Receives a fix. */
    public abstract void a(BDLocation location);
}
