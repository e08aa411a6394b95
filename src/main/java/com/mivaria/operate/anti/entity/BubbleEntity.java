package com.mivaria.operate.anti.entity;

import org.json.JSONObject;

/**
 * A bubble banner: content with an optional link, shown after showDelay ms for duration seconds
 * (0: until dismissed), with an optional action button.
 * JSON: {@code {"content", "link": {..}, "duration", "show_delay", "button": {..}}}.
 */
public class BubbleEntity {
    public String content = "";
    public final LinkEntity link = new LinkEntity();
    public long duration;
    public long showDelay;
    public final ButtonEntity button = new ButtonEntity();

    public void parse(JSONObject json) {
        content = json.optString("content");
        JSONObject linkObj = json.optJSONObject("link");
        // Without "link" the empty LinkEntity is kept.
        if (linkObj != null) {
            link.parseLink(linkObj);
        }
        duration = json.optLong("duration");
        showDelay = json.optLong("show_delay");
        // A missing "button" leaves the empty defaults, because parseJson ignores null.
        button.parseJson(json.optJSONObject("button"));
    }
}
