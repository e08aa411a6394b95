package com.mivaria.operate.impl.report;

/**
 * Tracked events of the game tools and the attributes their callers set just before reporting.
 */
public class ImplEventId {
    /** A tap on a button of the clicker panels. */
    public static final String CLICKER_CLICK = "clicker_click";
    /** Speedup started, stopped or its rate changed. */
    public static final String SPEEDUP_EXECUTE = "speedup_execute";

    /**
     * Static and shared: reportSpeedup sends whatever action was set last, so set it right before
     * each report.
     */
    public static class EventAttribute {
        /** What the next speedup event did, e.g. "start up" for the start at login. */
        public static String action;
    }
}
