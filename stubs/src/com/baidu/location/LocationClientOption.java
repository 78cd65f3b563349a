package com.baidu.location;
/** SKELETON stand-in. */
public class LocationClientOption { public void setOpenGps(boolean b) { } public void setCoorType(String s) { } public void setAddrType(String s) { } public void setScanSpan(int ms) { } }
