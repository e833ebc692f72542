package com.preferences;

import android.content.SharedPreferences;

/**
 * The app's preference file (MyApplication.PREFS_NAME), as made by PrefsHelper. edit(), editor()
 * and getEditor() are the same editor accessor under the names the screens use.
 */
public class AppPreferences {

    private final SharedPreferences prefs;

    public AppPreferences(SharedPreferences prefs) {
        this.prefs = prefs;
    }

    public String getString(String key, String defValue) {
        return prefs.getString(key, defValue);
    }

    public boolean getBoolean(String key, boolean defValue) {
        return prefs.getBoolean(key, defValue);
    }

    public int getInt(String key, int defValue) {
        return prefs.getInt(key, defValue);
    }

    public SharedPreferences.Editor edit() {
        return prefs.edit();
    }

    public SharedPreferences.Editor editor() {
        return prefs.edit();
    }

    public SharedPreferences.Editor getEditor() {
        return prefs.edit();
    }
}
