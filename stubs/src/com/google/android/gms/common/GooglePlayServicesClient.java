package com.google.android.gms.common;

import android.os.Bundle;

/**
 * Stands in for Google Play services' GooglePlayServicesClient, the listeners a client such as
 * com.google.android.gms.location.LocationClient reports its connection to.
 */
public interface GooglePlayServicesClient {
    interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onDisconnected();
    }

    interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }
}
