package com.google.android.gms.common;
/** SKELETON stand-in. */
public class ConnectionResult { public static final int SUCCESS = 0; }
