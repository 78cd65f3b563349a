package com.baidu.location;
import android.content.Context;
/** SKELETON stand-in. */
public class LocationClient { public LocationClient(Context c) { } public void registerLocationListener(BDLocationListener l) { } public void setLocOption(LocationClientOption o) { } public void start() { } public void stop() { } }
