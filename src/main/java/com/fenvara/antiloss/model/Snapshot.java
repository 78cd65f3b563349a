/*
 * Public holder for a version, a start–end pair and a text detail. The nested classes are inner
 * classes, so each needs an enclosing Snapshot to be created.
 */
package com.fenvara.antiloss.model;

public class Snapshot {
    public int version;
    public Bounds status;
    public Detail detail;

    public class Bounds {
        public int start;
        public int end;
    }

    public class Detail {
        public String text;
    }
}
