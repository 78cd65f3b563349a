package com.baidu.location;

/**
 * Stands in for the Baidu location SDK's LocationClientOption, read by LocationClient.
 */
public class LocationClientOption {
    boolean openGps;
    String addrType;
    int scanSpan;

    /**
     * true lets LocationClient use the GPS provider besides the others.
     */
    public void setOpenGps(boolean openGps) {
        this.openGps = openGps;
    }

    /**
     * Baidu's coordinate system name ("bd09ll"). There is no Baidu service here to convert to it:
     * LocationClient gives the coordinates as Android's LocationManager reports them.
     */
    public void setCoorType(String coorType) {
    }

    /**
     * "all" asks for an address line with each location.
     */
    public void setAddrType(String addrType) {
        this.addrType = addrType;
    }

    /**
     * Milliseconds between two locations; below 1000, LocationClient locates once per start.
     */
    public void setScanSpan(int scanSpan) {
        this.scanSpan = scanSpan;
    }
}
