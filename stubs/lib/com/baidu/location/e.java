// Stand-in for the Baidu location SDK's LocationClient, under the name the app uses. The device's
// location is not rebuilt: start delivers one fix on the main thread to every registered listener,
// whose province and city come from the system properties "uslink.location.province" and
// "uslink.location.city" (null when unset, or when the options ask for no address).
package com.baidu.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class e {
    private final List<b_2> listeners = new ArrayList<>();
    private g option = new g();

    public e(Context context) {
    }

    /** Sets the options. */
    public void a(g option) {
        this.option = option;
    }

    /** Registers a listener. */
    public void a(b_2 listener) {
        listeners.add(listener);
    }

    /** Unregisters a listener. */
    public void b(b_2 listener) {
        listeners.remove(listener);
    }

    /** Starts locating: one fix is delivered. */
    public void h() {
        final BDLocation location = option.needAddress
                ? new BDLocation(System.getProperty("uslink.location.province"), System.getProperty("uslink.location.city"))
                : new BDLocation(null, null);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (b_2 listener : new ArrayList<>(listeners)) {
                    listener.a(location);
                }
            }
        });
    }
}
