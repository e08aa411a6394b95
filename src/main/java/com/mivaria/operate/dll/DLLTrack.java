package com.mivaria.operate.dll;

import android.os.SystemClock;

import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.track.TrackEvent;
import com.mivaria.operate.support.track.Tracker;

/**
 * One tracked call into the plug-in: the values put on it, then its outcome and time taken, sent
 * as a {@code dll_invoke} event.
 */
public class DLLTrack {
    public static final String EVENT_NAME = "dll_invoke";

    public final TrackEvent event;
    /**
     * elapsedRealtime is unaffected by wall-clock changes, so cost is in ms of real time.
     */
    public final long startedAt = SystemClock.elapsedRealtime();

    public DLLTrack(String trackId) {
        event = Tracker.take(EVENT_NAME).put("track_id", trackId);
    }

    public static DLLTrack create(String trackId) {
        return new DLLTrack(trackId);
    }

    public DLLTrack put(String key, Object value) {
        // Values are stored as strings, and null becomes "null".
        event.put(key, String.valueOf(value));
        return this;
    }

    public void finish(AlResult<?> result) {
        // finish commits the event, so call it once per call into the plug-in.
        event.put("code", String.valueOf(result.code()))
                .put("message", String.valueOf(result.message()))
                .put("cost", String.valueOf(SystemClock.elapsedRealtime() - startedAt))
                .commit();
    }
}
