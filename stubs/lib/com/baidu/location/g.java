// Stand-in for the Baidu location SDK's client options (LocationClientOption), under the name the
// app uses.
package com.baidu.location;

public class g {
    boolean needAddress;

    /** Whether the fix carries an address (province and city). */
    public void a(boolean needAddress) {
        this.needAddress = needAddress;
    }
}
