package com.mivaria.operate.anti.entity;

import org.json.JSONObject;

/**
 * A loading pause: a progress dialog with a message that, after durationSec (0: never), closes
 * and shows the popup under popupKey.
 * JSON: {@code {"message", "transparency", "duration", "popup_id"}}.
 */
public class LoadingEntity {
    public String message = "";
    public float dimAmount = 0.6f;
    public long durationSec;
    public String popupKey = "";

    public void parse(JSONObject json) {
        message = json.optString("message");
        // 0.6 is used when "transparency" is missing.
        dimAmount = (float) json.optDouble("transparency", 0.6);
        // A missing duration gives 0, which means the pause never closes by itself.
        durationSec = json.optLong("duration");
        popupKey = json.optString("popup_id");
    }
}
