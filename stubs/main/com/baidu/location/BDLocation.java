/*
 * Small stand-in for the outside Baidu location SDK (com.baidu.location), written for this app:
 * a location fix with the getters MainActivity reads.
 */
package com.baidu.location;

/**
 * Latitude and longitude come from Android's LocationManager; the address string and street come
 * from android.location.Geocoder and stay null when it finds no address.
 */
public class BDLocation {

    private double latitude;
    private double longitude;
    private String addrStr;
    private String street;

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    /** The full address line, e.g. "广东省深圳市南山区xx路1号", or null. */
    public String getAddrStr() {
        return addrStr;
    }

    public void setAddrStr(String addrStr) {
        this.addrStr = addrStr;
    }

    /** The street (thoroughfare), or null. */
    public String getStreet() {
        return street;
    }

    public void setStreet(String street) {
        this.street = street;
    }
}
