// Stand-in for the Baidu location SDK's client options (LocationClientOption).
package com.baidu.location;

public class LocationClientOption {
    boolean needAddress;

    /** Whether the fix carries an address (province and city). */
    public void setIsNeedAddress(boolean needAddress) {
        this.needAddress = needAddress;
    }
}
