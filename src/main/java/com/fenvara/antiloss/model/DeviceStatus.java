/*
 * Holds the live state of one tracked device: address, name, icon path, a numeric status, signal
 * strength, and alerted and ringing flags. It also maps the status number to a mipmap image for
 * display. Setters store values without checks. getStatusIcon is the only method with logic and
 * depends on the last status set, which is 0 until then.
 */
package com.fenvara.antiloss.model;

import com.fenvara.eTracker.R;

/**
 * Only address, name, iconPath, status, rssi, alerted and ringing can be read back; the other
 * fields are written but never returned by this class.
 */
public class DeviceStatus {
    private String address;
    private int minValue = 0;
    private int maxValue = 1;
    private int index = 0;
    private int step = 1;
    private boolean enabled = true;
    private boolean active = true;
    private boolean visible = true;
    private boolean alerted = false;
    private boolean ringing = false;
    private String iconPath;
    private String name;
    private int id;
    private int version = 0;
    private int batteryLevel;
    /**
     * Defaults to 0, which getStatusIcon shows as gray.
     */
    private int status = 0;
    /**
     * Stored as passed; no unit or range is applied here.
     */
    private int rssi;
    public String getAddress() {
        return address;
    }
    public void setVersion(int version) {
        this.version = version;
    }

    public void setAddress(String address) {
        this.address = address;
    }
    public void setAlerted(boolean alerted) {
        this.alerted = alerted;
    }

    public String getIconPath() {
        return this.iconPath;
    }

    public void setBatteryLevel(int batteryLevel) {
        this.batteryLevel = batteryLevel;
    }

    public void setIconPath(String iconPath) {
        this.iconPath = iconPath;
    }

    public void setRinging(boolean ringing) {
        this.ringing = ringing;
    }

    public String getName() {
        return this.name;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getStatus() {
        return this.status;
    }

    public void setStatus(int s) {
        this.status = s;
    }

    /**
     * Starts from gray, and only statuses 1 and 3 change it: 1 gives yellow, 3 gives red. Case 3
     * runs on into case 4, whose break leaves red in place. Statuses 0, 2, 4 and any other value,
     * negatives included, keep gray. For example, status 3 returns R.mipmap.red and status 5
     * returns R.mipmap.gray.
     */
    public int getStatusIcon() {
        int ic = R.mipmap.gray;
        switch (this.status) {
            case 0:
                if (this.name == "") {
                    break;
                }
                break;
            case 1:
                ic = R.mipmap.yellow;
                break;
            case 2:

                break;
            case 3:
                ic = R.mipmap.red;
            case 4:

                break;
            default:

                break;
        }
        return ic;
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }

    public boolean isAlerted() {
        return this.alerted;
    }

    public boolean isRinging() {
        return this.ringing;
    }

    public int getRssi() {
        return this.rssi;
    }
}
