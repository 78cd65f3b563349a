package com.google.android.gms.common;

/**
 * Stands in for Google Play services' ConnectionResult: the outcome of a connection or of the
 * availability check; SUCCESS means Play services is present.
 */
public class ConnectionResult {
    public static final int SUCCESS = 0;
}
