package com.mivaria.operate.anti.entity;

import org.json.JSONObject;

/**
 * A link under a popup: its text, the page it opens and, when positive, the post to open in the
 * vending app instead. JSON: {@code {"name": text, "url": .., "post_id": ..}}.
 */
public class LinkEntity {
    public String name = "";
    public String text = "";
    public String url = "";
    public int postId;

    public void parseLink(JSONObject jsonObject) {
        name = jsonObject.optString("name");
        // text mirrors name, and both come from "name".
        text = name;
        url = jsonObject.optString("url");
        // A missing post_id gives 0, which is not positive, so the url is used.
        postId = jsonObject.optInt("post_id");
    }
}
