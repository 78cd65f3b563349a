/*
 * Reads the app's own package name and version name from PackageManager, and checks whether the
 * device lacks a connected network.
 */
package com.fenvara.antiloss.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class AppInfo {

    public static String getAppPackageName(Context context) {
        String packageName = "";
        PackageManager packageManager = context.getPackageManager();
        try {
            // If NameNotFoundException is thrown, the method returns "" instead of propagating it.
            PackageInfo info = packageManager.getPackageInfo(context.getPackageName(), 0);
            packageName = info.packageName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return packageName;
    }

    public static String getAppVersionName(Context context) {
        String version = "";
        PackageManager packageManager = context.getPackageManager();
        try {
            PackageInfo info = packageManager.getPackageInfo(context.getPackageName(), 0);
            // versionName comes from the manifest and can be null. The "" default applies only
            // when the lookup throws.
            version = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return version;
    }

    /**
     * Returns true when there is no active network or it is not connected. A null context or a
     * missing connectivity service return false.
     */
    public static boolean isNetworkDisconnected(Context context){
        boolean netStatus = false;
        if(context == null) {
            return netStatus;
        }
        NetworkInfo mNetworkInfo = null;
        ConnectivityManager  mConnectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (mConnectivityManager == null){
            return netStatus;
        }
        mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
        // Reports disconnected only when isConnected() is false and the state is also not
        // CONNECTED, so a network that is still CONNECTING returns true.
        if(mNetworkInfo == null
                || (!mNetworkInfo.isConnected() && mNetworkInfo.getState() != NetworkInfo.State.CONNECTED)){
            netStatus = true;
        }
        return netStatus;
    }

}
