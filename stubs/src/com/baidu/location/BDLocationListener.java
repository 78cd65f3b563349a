package com.baidu.location;
/** SKELETON stand-in. */
public interface BDLocationListener { void onReceiveLocation(BDLocation location); }
