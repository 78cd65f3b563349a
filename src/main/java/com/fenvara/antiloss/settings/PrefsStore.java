/*
 * Wraps one private SharedPreferences file, named by the subclass through the protected
 * constructor, with typed get and put helpers.
 */
package com.fenvara.antiloss.settings;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefsStore {
    private SharedPreferences prefs;

    protected PrefsStore(Context context, String prefName) {
        prefs = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
    }

    /**
     * Reading a key that was stored under another type makes SharedPreferences throw
     * ClassCastException.
     */
    protected int getInt(String key, int defaultValue) {
        return prefs.getInt(key, defaultValue);
    }
    protected String getString(String key, String defaultValue) {
        return prefs.getString(key, defaultValue);
    }
    protected boolean getBoolean(String key, boolean defaultValue) {
        return prefs.getBoolean(key, defaultValue);
    }

    /**
     * commit() writes synchronously and blocks the caller until the write is done. Each put opens
     * its own editor, so several puts never form one atomic change.
     */
    protected void putInt(String key, int value) {
        prefs.edit().putInt(key, value).commit();
    }
    protected void putString(String key, String value) {
        prefs.edit().putString(key, value).commit();
    }
    protected void putBoolean(String key, boolean value) {
        prefs.edit().putBoolean(key, value).commit();
    }
}
