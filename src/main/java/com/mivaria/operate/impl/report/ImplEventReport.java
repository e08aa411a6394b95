package com.mivaria.operate.impl.report;

import com.mivaria.operate.impl.report.ImplEventId.EventAttribute;
import com.mivaria.operate.impl.support.DLLRes;
import com.mivaria.operate.support.track.Tracker;

/**
 * Commits the game tools' events through the Tracker.
 */
public final class ImplEventReport {

    private ImplEventReport() {
    }

    /**
     * A clicker panel button, named by the string resource.
     */
    public static void report(int stringRes) {
        // One event per button tap, carrying the button's string.
        Tracker.take(ImplEventId.CLICKER_CLICK)
                .put("item_type", DLLRes.getString(stringRes))
                .commit();
    }

    /**
     * A speedup change: the {@link EventAttribute#action} set before and the rate now in use.
     */
    public static void reportSpeedup(float rate) {
        // The rate is the time scale the callers pass, as text: a slowdown at rate 2 is sent as
        // "0.5". The action is whatever was last set, even null.
        Tracker.take(ImplEventId.SPEEDUP_EXECUTE)
                .put("action", EventAttribute.action)
                .put("rate", String.valueOf(rate))
                .commit();
    }
}
