package com.mivaria.operate.impl.clicker.record;

import android.view.MotionEvent;

/**
 * Takes the touches of a recording, real ones and replayed ones (SimulateEvent.META_STATE).
 */
public interface EventHandler {
    /**
     * The event is recycled right after this call, so keep a copy of what you need, not the event
     * itself.
     */
    void handleTouch(MotionEvent event);
}
