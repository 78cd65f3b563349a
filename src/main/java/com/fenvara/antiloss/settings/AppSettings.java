package com.fenvara.antiloss.settings;

import android.content.Context;

/**
 * The app's own settings: password prompt, do-not-disturb, usage granted by the registration
 * server and its message, and which location service records positions (1 Baidu, else Google).
 */
public class AppSettings extends PrefsStore {
    private static AppSettings instance;
    private final Context appContext;

    private AppSettings(Context appContext) {
        super(appContext, "app_settings");
        this.appContext = appContext;
    }

    /**
     * One store for the running application; a new application context gets its own.
     */
    public static synchronized AppSettings getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        if (instance == null || instance.appContext != appContext) {
            instance = new AppSettings(appContext);
        }
        return instance;
    }

    /**
     * 1 means the password prompt guards the screens. The mode and the password are written by
     * whatever sets them up; this app only reads them.
     */
    public int getPasswordMode() {
        return getInt("password_mode", 0);
    }

    /**
     * The MD5 hash (Md5Util) that the typed password must match.
     */
    public String getPassword() {
        return getString("password", "");
    }

    public boolean isNotDisturbEnabled() {
        return getBoolean("not_disturb", false);
    }

    public void setNotDisturbEnabled(boolean enabled) {
        putBoolean("not_disturb", enabled);
    }

    /**
     * 1 lets the app start; the registration server stores another value when it refuses.
     */
    public int getUsage() {
        return getInt("usage", 1);
    }

    public void setUsage(int usage) {
        putInt("usage", usage);
    }

    public String getStatusMessage() {
        return getString("status_message", "");
    }

    public void setStatusMessage(String message) {
        putString("status_message", message);
    }

    public int getLocationMode() {
        return getInt("location_mode", 1);
    }

    public void setLocationMode(int mode) {
        putInt("location_mode", mode);
    }
}
