package com.jalriro.common.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * App-wide key-value settings over one SharedPreferences file; AppHost.onCreate calls init.
 */
public final class KeyValueUtil {
    private static Context appContext;

    public static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    /**
     * Fetched on every call in multi-process mode, so the download service's process sees what the
     * app's process stored after it started.
     */
    private static SharedPreferences prefs() {
        return appContext.getSharedPreferences("key_value", Context.MODE_MULTI_PROCESS);
    }

    public static String getString(String key, String def) {
        return prefs().getString(key, def);
    }

    public static boolean getBoolean(String key, boolean def) {
        return prefs().getBoolean(key, def);
    }

    public static long getLong(String key, long def) {
        return prefs().getLong(key, def);
    }

    public static void put(String key, String value) {
        prefs().edit().putString(key, value).apply();
    }

    public static void put(String key, boolean value) {
        prefs().edit().putBoolean(key, value).apply();
    }

    public static void put(String key, long value) {
        prefs().edit().putLong(key, value).apply();
    }

    public static void remove(String key) {
        prefs().edit().remove(key).apply();
    }
}
