package com.google.android.gms.common;
import android.content.Context;
/** SKELETON stand-in. */
public class GooglePlayServicesUtil { public static int isGooglePlayServicesAvailable(Context c) { return ConnectionResult.SUCCESS; } }
