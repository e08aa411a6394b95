package com.mivaria.operate.support.data;

import android.os.SystemClock;

/**
 * A cached value that {@link #get()} reloads through {@link #load()} on first use and once the
 * period has passed since the last load.
 */
public abstract class TimedDataSync<T> {
    public final long period;
    public T data;
    public long loadedAt;
    public boolean loaded;

    protected TimedDataSync(long period) {
        this.period = period;
    }

    public abstract T load();

    public synchronized T get() {
        long now = SystemClock.elapsedRealtime();
        // Elapsed real time keeps counting in deep sleep and ignores clock changes; a period of 0
        // reloads on every call.
        if (!loaded || now - loadedAt >= period) {
            // A null result is cached too, until the period passes.
            data = load();
            loadedAt = now;
            loaded = true;
        }
        return data;
    }
}
