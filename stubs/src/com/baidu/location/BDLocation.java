package com.baidu.location;
/** SKELETON stand-in. */
public class BDLocation { public double getLatitude() { return 0; } public double getLongitude() { return 0; } public String getAddrStr() { return null; } }
