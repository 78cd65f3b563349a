package com.baidu.location;

/**
 * Stands in for the Baidu location SDK's BDLocationListener: LocationClient calls it on the main
 * thread with each location it finds.
 */
public interface BDLocationListener {
    void onReceiveLocation(BDLocation location);
}
