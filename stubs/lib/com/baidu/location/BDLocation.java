// Stand-in for the Baidu location SDK's location fix (BDLocation); see LocationClient.
package com.baidu.location;

public class BDLocation {
    private final String province;
    private final String city;

    BDLocation(String province, String city) {
        this.province = province;
        this.city = city;
    }

    /** The province of the fix, or null when no address was asked for or set. */
    public String getProvince() {
        return province;
    }

    /** The city of the fix, or null when no address was asked for or set. */
    public String getCity() {
        return city;
    }
}
