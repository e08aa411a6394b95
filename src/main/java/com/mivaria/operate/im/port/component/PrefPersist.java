/*
 * Static helpers over the single private preference file NAME. The getters and putters open that
 * file afresh through the app context on every call.
 */
package com.mivaria.operate.im.port.component;

import android.content.Context;
import android.content.SharedPreferences;

import com.mivaria.operate.im.port.model.provider.ImProvider;

/**
 * The IM client's own settings (sync cursors, report config, update time).
 */
public class PrefPersist {
    public static final String NAME = "thee_im_persist";

    public static SharedPreferences prefs() {
        return ImProvider.getAppContext().getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public static long getLong(String key, long def) {
        return prefs().getLong(key, def);
    }

    public static void putLong(String key, long value) {
        // apply updates the in-memory copy at once and writes to disk in the background. A getLong
        // right after this therefore already sees the new value.
        prefs().edit().putLong(key, value).apply();
    }

    public static String getString(String key, String def) {
        return prefs().getString(key, def);
    }

    public static void putString(String key, String value) {
        prefs().edit().putString(key, value).apply();
    }
}
