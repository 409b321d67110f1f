/*
 * Small stand-in for the outside Baidu location SDK (com.baidu.location), written for this app:
 * the options object; only setIsNeedAddress is used.
 */
package com.baidu.location;

public class LocationClientOption {

    private boolean needAddress;

    /** When true, the fix is looked up with Geocoder to fill the address fields. */
    public void setIsNeedAddress(boolean needAddress) {
        this.needAddress = needAddress;
    }

    boolean isNeedAddress() {
        return needAddress;
    }
}
