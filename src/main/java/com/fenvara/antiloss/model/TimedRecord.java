package com.fenvara.antiloss.model;

/**
 * Until set, timestamp and priority are 0 and label is null.
 */
public class TimedRecord {
    private long timestamp;
    private String label;
    private int priority;

    public long getTimestamp() {
        return this.timestamp;
    }

    public void setPriority(int p) {
        this.priority = p;
    }

    /**
     * The boxed argument is unboxed into the primitive field, so passing null throws
     * NullPointerException.
     */
    public void setTimestamp(Long t) {
        this.timestamp = t;
    }

    public void setLabel(String l) {
        this.label = l;
    }

    public String getLabel() {
        return this.label;
    }

    public int getPriority() {
        return this.priority;
    }
}
