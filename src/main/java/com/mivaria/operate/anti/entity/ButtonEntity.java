package com.mivaria.operate.anti.entity;

import org.json.JSONObject;

/**
 * A popup button: its text, the action a tap runs ({@code exit_popup}, {@code switch_account},
 * {@code new_popups}, {@code kill_process}, {@code pop_back}, {@code exit_game}) and, for
 * {@code new_popups}, the key of the popup to show next.
 * JSON: {@code {"name": text, "func": action, "popup_id": popup key}}.
 */
public class ButtonEntity {
    public String text = "";
    public String name = "";
    public String action = "";
    public String popupKey = "";

    /**
     * A null object (an empty "buttons" array) leaves the empty defaults.
     */
    public void parseJson(JSONObject jsonObject) {
        // This also covers a "buttons" array with fewer than two objects.
        if (jsonObject == null) {
            return;
        }
        name = jsonObject.optString("name");
        // text and name always hold the same "name" value.
        text = name;
        action = jsonObject.optString("func");
        popupKey = jsonObject.optString("popup_id");
    }
}
