package com.baidu.location;

/**
 * Stands in for the Baidu location SDK's BDLocation: one location found by LocationClient, its
 * coordinates and its address line (null when no address was asked for or none was found).
 */
public class BDLocation {
    private final double latitude;
    private final double longitude;
    private final String address;

    BDLocation(double latitude, double longitude, String address) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.address = address;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getAddrStr() {
        return address;
    }
}
