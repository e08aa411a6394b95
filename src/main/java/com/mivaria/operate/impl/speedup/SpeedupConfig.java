package com.mivaria.operate.impl.speedup;

import org.json.JSONObject;

/**
 * The "speedup" section of the tool conf. Speedup keeps its live state here, so the JS bridge
 * reads the rate, running and minimal mode back from this object.
 */
public class SpeedupConfig {
    public boolean enable;
    /** Started at login when true. */
    public boolean running;
    public boolean minimalMode;
    /** The chosen multiple, at least 1. */
    public float speedupRate;
    /** Highest speed-up multiple; 0 for no cap. */
    public float speedup;
    /** Highest slow-down multiple; 0 for no cap. */
    public float speedDown;
    /** Whether the multiple speeds the game up (true) or slows it down. */
    public boolean isSpeedUp;

    public SpeedupConfig(JSONObject json) {
        enable = json.optBoolean("enable", false);
        running = json.optBoolean("running", false);
        minimalMode = json.optBoolean("minimal_mode", false);
        // Clamped so that a missing, zero or negative rate reads as 1; for example, 0.5 becomes 1.
        // A larger value such as 2.5 is kept as it is.
        speedupRate = Math.max(1f, (float) json.optDouble("speedup_rate", 1));
        speedup = (float) json.optDouble("speedup", 0);
        speedDown = (float) json.optDouble("speed_down", 0);
        // Defaults to true, so a conf without this key treats the multiple as a speed-up.
        isSpeedUp = json.optBoolean("is_speed_up", true);
    }
}
