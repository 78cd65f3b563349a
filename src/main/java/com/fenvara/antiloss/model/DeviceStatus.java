package com.fenvara.antiloss.model;

import com.fenvara.eTracker.R;

/**
 * Only name, label, url, status, total, loaded and pinned can be read back; the other fields are
 * written but never returned by this class.
 */
public class DeviceStatus {
    private String name;
    private int minValue = 0;
    private int maxValue = 1;
    private int index = 0;
    private int step = 1;
    private boolean enabled = true;
    private boolean active = true;
    private boolean visible = true;
    private boolean loaded = false;
    private boolean pinned = false;
    private String url;
    private String label;
    private int duration;
    private int pageIndex = 0;
    private int offset;
    private int status = 0;
    private int total;
    public String getName() {
        return name;
    }
    public void setPageIndex(int i) {
        this.pageIndex = i;
    }

    public void setName(String n) {
        this.name = n;
    }
    public void setLoaded(boolean is) {
        this.loaded = is;
    }

    public String getUrl() {
        return this.url;
    }

    public void setOffset(int o) {
        this.offset = o;
    }

    public void setUrl(String u) {
        this.url = u;
    }

    public void setPinned(boolean b) {
        this.pinned = b;
    }

    public String getLabel() {
        return this.label;
    }

    public void setDuration(int d) {
        this.duration = d;
    }

    public void setLabel(String l) {
        this.label = l;
    }

    public int getStatus() {
        return this.status;
    }

    public void setStatus(int s) {
        this.status = s;
    }

    /**
     * Status 1 gives yellow and 3 gives red; every other value, including 0, 2, 4 and negatives,
     * keeps the gray default.
     */
    public int getStatusIcon() {
        int ic = R.mipmap.gray;
        switch (this.status) {
            case 0:
                if (this.label == "") {
                    break;
                }
                break;
            case 1:
                ic = R.mipmap.yellow;
                break;
            case 2:

                break;
            case 3:
                // There is no break here, so execution falls into case 4, which only breaks and
                // leaves red in place.
                ic = R.mipmap.red;
            case 4:

                break;
            default:

                break;
        }
        return ic;
    }

    public void setTotal(int t) {
        this.total = t;
    }

    public boolean isLoaded() {
        return this.loaded;
    }

    public boolean isPinned() {
        return this.pinned;
    }

    public int getTotal() {
        return this.total;
    }
}
