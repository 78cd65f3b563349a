/*
 * Reports whether the app's own process is in the foreground by scanning ActivityManager's process
 * list for the package name at foreground importance.
 */
package com.fenvara.antiloss.util;

import android.app.ActivityManager;
import android.content.Context;

import java.util.List;

public class AppState {

    /**
     * True while this app's process is the one in the foreground.
     */
    public static boolean isAppOnForeground(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = activityManager.getRunningAppProcesses();
        // A null process list counts as not in the foreground.
        if (processes == null) {
            return false;
        }
        for (ActivityManager.RunningAppProcessInfo process : processes) {
            // Exact match: a process named with a suffix after the package name does not count.
            if (process.processName.equals(context.getPackageName())
                    && process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                return true;
            }
        }
        return false;
    }
}
