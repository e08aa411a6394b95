/*
 * Wraps one SharedPreferences file with get and put overloads chosen by the type of the default or
 * the value. Every put applies its edit asynchronously. A key must be read with the same type it
 * was written with.
 */
package com.mivaria.operate.im.port.component;

import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

/**
 * Typed access to one SharedPreferences file; doubles are kept as their long bits.
 */
public class SimplePref {
    public final SharedPreferences prefs;

    public SimplePref(SharedPreferences prefs) {
        this.prefs = prefs;
    }

    public boolean get(String key, boolean def) {
        return prefs.getBoolean(key, def);
    }

    public Set<String> get(String key, Set<String> def) {
        // Returns a new HashSet, so callers can change the result without altering the set that
        // SharedPreferences handed back.
        return new HashSet<>(prefs.getStringSet(key, def));
    }

    public int get(String key, int def) {
        return prefs.getInt(key, def);
    }

    public float get(String key, float def) {
        return prefs.getFloat(key, def);
    }

    public double get(String key, double def) {
        // The default is passed in as raw long bits, so a missing key gives def back exactly. A
        // stored 1.5 comes back as 1.5, because the bits round-trip unchanged.
        return Double.longBitsToDouble(prefs.getLong(key, Double.doubleToRawLongBits(def)));
    }

    public long get(String key, long def) {
        return prefs.getLong(key, def);
    }

    public void put(String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }

    public void put(String key, Set<String> value) {
        prefs.edit().putStringSet(key, value).apply();
    }

    public void put(String key, int value) {
        prefs.edit().putInt(key, value).apply();
    }

    public void put(String key, float value) {
        prefs.edit().putFloat(key, value).apply();
    }

    public void put(String key, double value) {
        // Stores the double as a long, so reading this key with get(key, long) returns the bit
        // pattern and not the number.
        prefs.edit().putLong(key, Double.doubleToRawLongBits(value)).apply();
    }

    public void put(String key, long value) {
        prefs.edit().putLong(key, value).apply();
    }
}
