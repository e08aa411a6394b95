package com.mivaria.operate.anti.entity;

import android.text.Html;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A plain anti notice (the visitor notice, the delay notice): title and content over two
 * buttons. JSON: {@code {"title", "content", "buttons": [negative, positive]}}; button texts may
 * hold HTML.
 */
public class AntiDialogEntity {
    public String title = "";
    public String content = "";
    public final ButtonEntity negativeButton = new ButtonEntity();
    public final ButtonEntity positiveButton = new ButtonEntity();

    public void parse(JSONObject json) {
        // Missing keys give "", never null.
        title = json.optString("title");
        content = json.optString("content");
        JSONArray buttons = json.optJSONArray("buttons");
        // Order matters: the first object is the negative button and the second the positive. A
        // missing one keeps its empty defaults.
        if (buttons != null) {
            negativeButton.parseJson(buttons.optJSONObject(0));
            positiveButton.parseJson(buttons.optJSONObject(1));
        }
    }

    public CharSequence getNegativeText() {
        // Button text is parsed as HTML, so entities and tags in it are rendered, not shown raw.
        return Html.fromHtml(negativeButton.text);
    }

    public CharSequence getPositiveText() {
        return Html.fromHtml(positiveButton.text);
    }

    public ButtonEntity getNegativeButton() {
        return negativeButton;
    }

    public ButtonEntity getPositiveButton() {
        return positiveButton;
    }
}
