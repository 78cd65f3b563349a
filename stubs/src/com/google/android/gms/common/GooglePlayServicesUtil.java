package com.google.android.gms.common;

import android.content.Context;

/**
 * Stands in for Google Play services' GooglePlayServicesUtil. The stand-in location client
 * (com.google.android.gms.location.LocationClient) is always there, so Play services counts as
 * present.
 */
public class GooglePlayServicesUtil {
    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
