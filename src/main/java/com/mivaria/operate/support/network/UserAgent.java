package com.mivaria.operate.support.network;

/**
 * One segment of the SDK's user agent. AlContext.Options collects the segments and joins them in
 * ascending order; segments of the same order keep the order they were added in.
 */
public class UserAgent {

    /**
     * The order of a segment added without one: after the segments placed at 0.
     */
    public static final int DEFAULT_ORDER = 1;

    public final int order;
    public final String segment;

    public UserAgent(String segment) {
        this(DEFAULT_ORDER, segment);
    }

    public UserAgent(int order, String segment) {
        this.order = order;
        this.segment = segment;
    }

    @Override
    public String toString() {
        return segment;
    }
}
