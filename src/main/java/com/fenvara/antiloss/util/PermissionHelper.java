/*
 * Requests runtime permissions through a shared instance and reports the outcome to a
 * PermissionCallback. requestPermissions stores the callback. Below Android M, or when everything
 * is already granted, it calls onGranted at once; otherwise it starts the system request with code
 * 100. The activity must forward its onRequestPermissionsResult here, and that method uses the
 * stored callback. So requestPermissions must come first, and a new request replaces the earlier
 * callback.
 */
package com.fenvara.antiloss.util;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

public class PermissionHelper {
    private final int requestCode = 100;
    private PermissionCallback callback;
    private static PermissionHelper instance;
    /**
     * Public and static, so any caller can change whether refusals reach onDenied. While it is
     * true, a refusal produces no callback at all.
     */
    public static boolean shouldNotifyDenied = true;

    private PermissionHelper() { }

    public static PermissionHelper getInstance() {
        if(instance == null) {
            instance = new PermissionHelper();
        }
        return instance;
    }

    /**
     * Results carrying another request code are ignored. Any single denial counts as refusal, as
     * does an empty result array, which Android sends when the request is interrupted.
     * onDenied runs only when shouldNotifyDenied is false.
     */
    public void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
            if (this.requestCode == requestCode) {
                // Starts true only for a non-empty result, and any PERMISSION_DENIED entry then
                // clears it. Results {0, -1} give false.
                boolean granted = grantResults.length > 0;
                for (int i=0; i<grantResults.length; ++i ) {
                    if(grantResults[i] == PackageManager.PERMISSION_DENIED) {
                        granted = false;
                    }
                }
                if(granted) {
                    callback.onGranted();
                }else {
                    if(!shouldNotifyDenied) {
                        callback.onDenied();
                    }
                }
            }
    }

    public void requestPermissions(Activity activity, String[] permissions, PermissionCallback callback) {
        this.callback = callback;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            callback.onGranted();
        } else {
            List<String> deniedPermissions = new ArrayList<>();
            for(int i=0; i<permissions.length; i++) {
                if(ContextCompat.checkSelfPermission(activity, permissions[i]) != PackageManager.PERMISSION_GRANTED ){
                    deniedPermissions.add(permissions[i]);
                }
            }
            if(deniedPermissions.size()>0) {
                // Passes the full permissions array, not only deniedPermissions.
                ActivityCompat.requestPermissions(activity , permissions, this.requestCode);
            }else {
                callback.onGranted();
            }
        }
    }

    /**
     * Exactly one method runs for each answered request, except a refusal while shouldNotifyDenied
     * is true, which calls neither.
     */
    public interface PermissionCallback {
        public void onGranted();

        public void onDenied();
    }
}
