package com.mivaria.operate.support.persist;

import android.content.Context;
import android.content.SharedPreferences;

import com.mivaria.operate.support.AlContext;

/**
 * Settings of the SDK environment (api env and domain, user agent flags, ...), written from
 * {@code sdk_ext.properties} before the SDK context exists. {@code get} reads through the SDK app
 * context (published by {@code AlContext.Options}); without one it answers the default.
 */
public final class PublicSetting {
    public static final String NAME = "thee_public_setting";

    private PublicSetting() {
    }

    public static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public static int get(String key, int def) {
        Context context = AlContext.appContext();
        return context == null ? def : preferences(context).getInt(key, def);
    }

    public static boolean get(String key, boolean def) {
        Context context = AlContext.appContext();
        return context == null ? def : preferences(context).getBoolean(key, def);
    }

    public static String get(String key, String def) {
        Context context = AlContext.appContext();
        return context == null ? def : preferences(context).getString(key, def);
    }

    public static void set(Context context, String key, int value) {
        preferences(context).edit().putInt(key, value).apply();
    }

    public static void set(Context context, String key, String value) {
        preferences(context).edit().putString(key, value).apply();
    }

    public static void set(Context context, String key, boolean value) {
        preferences(context).edit().putBoolean(key, value).apply();
    }
}
