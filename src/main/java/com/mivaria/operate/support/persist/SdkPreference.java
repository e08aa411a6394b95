package com.mivaria.operate.support.persist;

import android.content.Context;
import android.content.SharedPreferences;

import com.mivaria.operate.support.AlContext;

/**
 * The SDK's private SharedPreferences; {@link #instance()} gives the same store for typed reads.
 */
public final class SdkPreference {
    public static final String NAME = "thee_sdk_preference";

    private SdkPreference() {
    }

    public static SharedPreferences instance() {
        return AlContext.appContext().getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public static String get(String key, String def) {
        return instance().getString(key, def);
    }

    public static boolean get(String key, boolean def) {
        return instance().getBoolean(key, def);
    }

    public static void set(String key, String value) {
        instance().edit().putString(key, value).apply();
    }

    public static void set(String key, boolean value) {
        instance().edit().putBoolean(key, value).apply();
    }

    public static void set(String key, int value) {
        instance().edit().putInt(key, value).apply();
    }
}
