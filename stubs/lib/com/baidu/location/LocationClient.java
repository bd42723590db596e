// Stand-in for the Baidu location SDK's LocationClient. The device's location is not rebuilt:
// start delivers one fix on the main thread to every registered listener, whose province and city
// come from the system properties "uslink.location.province" and "uslink.location.city" (null when
// unset, or when the options ask for no address).
package com.baidu.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {
    private final List<BDAbstractLocationListener> listeners = new ArrayList<>();
    private LocationClientOption option = new LocationClientOption();

    public LocationClient(Context context) {
    }

    /** Sets the options. */
    public void setLocOption(LocationClientOption option) {
        this.option = option;
    }

    /** Registers a listener. */
    public void registerLocationListener(BDAbstractLocationListener listener) {
        listeners.add(listener);
    }

    /** Unregisters a listener. */
    public void unRegisterLocationListener(BDAbstractLocationListener listener) {
        listeners.remove(listener);
    }

    /** Starts locating: one fix is delivered. */
    public void start() {
        final BDLocation location = option.needAddress
                ? new BDLocation(System.getProperty("uslink.location.province"), System.getProperty("uslink.location.city"))
                : new BDLocation(null, null);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (BDAbstractLocationListener listener : new ArrayList<>(listeners)) {
                    listener.onReceiveLocation(location);
                }
            }
        });
    }
}
