package com.lorsalix.uslink.prefs;

import android.content.Context;
import android.content.SharedPreferences;

import com.lorsalix.uslink.MainApp;

/**
 * The app's settings, kept in SharedPreferences. The preferences are looked up through the running
 * MainApp on each call, so the store works as soon as the application exists.
 */
public class SettingsStore {

    private static final String PREFS_NAME = "uslink_settings";

    private static SettingsStore instance;

    public static synchronized SettingsStore getInstance() {
        if (instance == null) {
            instance = new SettingsStore();
        }
        return instance;
    }

    private SharedPreferences prefs() {
        return MainApp.getInstance().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public String getString(String key, String defValue) {
        return prefs().getString(key, defValue);
    }

    public void setString(String key, String value) {
        prefs().edit().putString(key, value).apply();
    }

    public boolean getBoolean(String key, boolean defValue) {
        return prefs().getBoolean(key, defValue);
    }

    public void setBoolean(String key, boolean value) {
        prefs().edit().putBoolean(key, value).apply();
    }

    public int getInt(String key, int defValue) {
        return prefs().getInt(key, defValue);
    }

    public void setInt(String key, int value) {
        prefs().edit().putInt(key, value).apply();
    }
}
