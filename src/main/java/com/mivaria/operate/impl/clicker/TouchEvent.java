package com.mivaria.operate.impl.clicker;

import android.view.MotionEvent;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One touch of a scheme: a recorded event of a recording, or the spot of a click point. x and y
 * are in the game window; time is the event's uptime in ms, so a replay keeps the gaps.
 */
public class TouchEvent {
    public int action;
    public float x;
    public float y;
    public long time;

    public TouchEvent(MotionEvent event) {
        // getAction keeps the pointer-index bits. Pointer downs and ups therefore sort above
        // ACTION_CANCEL, and a replay drops them.
        action = event.getAction();
        x = event.getX();
        y = event.getY();
        time = event.getEventTime();
    }

    /**
     * A missing key reads as 0.
     */
    public TouchEvent(JSONObject json) {
        action = json.optInt("action");
        x = (float) json.optDouble("x", 0);
        y = (float) json.optDouble("y", 0);
        time = json.optLong("time");
    }

    public JSONObject toJson() throws JSONException {
        return new JSONObject()
                .put("action", action)
                .put("x", x)
                .put("y", y)
                .put("time", time);
    }
}
