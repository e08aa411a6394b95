package com.mivaria.operate.support.track;

import com.mivaria.operate.support.AlLog;

import java.util.HashMap;
import java.util.Map;

/**
 * Named tracking events plus the committer that sends them. An event made with {@link #make}
 * stays pending under its name until {@link #take} removes it; {@link #opt} reads it without
 * removing it.
 */
public final class Tracker {

    /**
     * Sends committed events.
     */
    public interface Committer {
        void commit(TrackEvent event);
    }

    public static Committer committer;
    public static final Map<String, TrackEvent> pending = new HashMap<>();

    private Tracker() {}

    public static void setCommitter(Committer committer) {
        Tracker.committer = committer;
    }

    /**
     * A new event kept pending under its name, replacing any earlier one.
     */
    public static synchronized TrackEvent make(String name) {
        TrackEvent event = new TrackEvent(name);
        pending.put(name, event);
        return event;
    }

    /**
     * The pending event of this name, left pending, or a new one.
     */
    public static synchronized TrackEvent opt(String name) {
        TrackEvent event = pending.get(name);
        return event != null ? event : new TrackEvent(name);
    }

    /**
     * The pending event of this name, no longer pending, or a new one.
     */
    public static synchronized TrackEvent take(String name) {
        TrackEvent event = pending.remove(name);
        return event != null ? event : new TrackEvent(name);
    }

    /**
     * Events committed before a committer is set are only logged.
     */
    public static void commit(TrackEvent event) {
        Committer current = committer;
        if (current == null) {
            AlLog.v("[Tracker] no committer, dropped: %s", event);
            return;
        }
        current.commit(event);
    }
}
