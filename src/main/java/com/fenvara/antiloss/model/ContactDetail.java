/*
 * Holds one contact record: address and device address, an integer id, latitude and longitude kept
 * as text, a name and a time string. Each getter and setter reads or writes its field directly.
 */
package com.fenvara.antiloss.model;

/**
 * Same fields as ContactInfo but a separate type, so one is not assignable to the other. Strings
 * default to null, id to 0, and nothing is checked.
 */
public class ContactDetail {
    private String address;
    private String deviceAddress;
    private int id;
    /**
     * Any string is accepted, so turning it into a number and checking its range is left to
     * whoever reads it.
     */
    private String latitude;
    private String longitude;
    private String name;
    /**
     * Stored exactly as given; no date or time format is imposed.
     */
    private String time;
    public String getAddress() {
        return address;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getDeviceAddress() {
        return this.deviceAddress;
    }

    public void setDeviceAddress(String deviceAddress) {
        this.deviceAddress = deviceAddress;
    }

    public int getId() {
        return this.id;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public String getLatitude() {
        return this.latitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public String getLongitude() {
        return this.longitude;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return this.name;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getTime() {
        return this.time;
    }
}
