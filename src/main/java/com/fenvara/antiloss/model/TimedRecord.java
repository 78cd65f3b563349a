/*
 * Pairs a file name with a long timestamp and an integer play state.
 */
package com.fenvara.antiloss.model;

/**
 * Until set, timestamp and playState are 0 and fileName is null.
 */
public class TimedRecord {
    private long timestamp;
    private String fileName;
    private int playState;

    public long getTimestamp() {
        return this.timestamp;
    }

    public void setPlayState(int playState) {
        this.playState = playState;
    }

    /**
     * Takes a boxed Long and unboxes it on assignment, so passing null throws
     * NullPointerException.
     */
    public void setTimestamp(Long t) {
        this.timestamp = t;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFileName() {
        return this.fileName;
    }

    public int getPlayState() {
        return this.playState;
    }
}
