package com.baidu.mapapi;

import android.content.Context;

/**
 * Stands in for the Baidu map SDK's SDKInitializer. The real one loads the map engine and checks
 * the app's key with Baidu's servers; this tree has no map engine and no key check, so there is
 * nothing to set up and initialize does nothing.
 */
public class SDKInitializer {
    public static void initialize(Context context) {
    }
}
