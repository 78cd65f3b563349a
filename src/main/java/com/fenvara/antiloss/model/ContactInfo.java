/*
 * Carries a contact record made of address, device address, integer id, coordinates held as
 * strings, name and time, with no logic between getters and setters. ContactDetail has identical
 * fields, but neither type converts to the other, so moving a record between them means copying
 * each field.
 */
package com.fenvara.antiloss.model;

/**
 * Plain holder with no validation: strings stay null and id stays 0 until set, and each setter
 * stores whatever it receives, including null or empty text.
 */
public class ContactInfo {
    private String address;
    private String deviceAddress;
    private int    id;
    /**
     * Coordinates are text, so any value, such as one out of range, passes through unchanged.
     */
    private String latitude;
    private String longitude;
    private String name;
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
