package com.mivaria.operate.support.track;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One tracking event: a name and its string attributes.
 */
public class TrackEvent {
    public final String name;
    public final Map<String, String> attributes = new LinkedHashMap<>();

    public TrackEvent(String name) {
        this.name = name;
    }

    /**
     * A null value leaves the attribute out.
     */
    public TrackEvent put(String key, String value) {
        if (value != null) {
            attributes.put(key, value);
        }
        return this;
    }

    public void commit() {
        Tracker.commit(this);
    }

    @Override
    public String toString() {
        return name + attributes;
    }
}
