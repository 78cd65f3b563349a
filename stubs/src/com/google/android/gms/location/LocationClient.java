package com.google.android.gms.location;
import android.content.Context;
import android.location.Location;
import com.google.android.gms.common.GooglePlayServicesClient;
/** SKELETON stand-in. */
public class LocationClient {
    public LocationClient(Context c, GooglePlayServicesClient.ConnectionCallbacks cb, GooglePlayServicesClient.OnConnectionFailedListener f) { }
    public void connect() { } public void disconnect() { } public boolean isConnected() { return false; } public Location getLastLocation() { return null; }
}
