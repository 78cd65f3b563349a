package com.google.android.gms.common;
import android.os.Bundle;
/** SKELETON stand-in. */
public interface GooglePlayServicesClient {
    interface ConnectionCallbacks { void onConnected(Bundle b); void onDisconnected(); }
    interface OnConnectionFailedListener { void onConnectionFailed(ConnectionResult r); }
}
