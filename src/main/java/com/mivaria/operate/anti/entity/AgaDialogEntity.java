package com.mivaria.operate.anti.entity;

import android.text.Html;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The play-time limit (AGA) notice. Title, content and timerFormat may hold the placeholder
 * {@code %before_start%}, filled with the time left (currentSec, counting down) written in
 * titleTimeFormat or contentTimeFormat ({@code %day%}, {@code %hour%}, {@code %min%},
 * {@code %sec%}). totalSec is the length of the limited period; finishedText and runningText
 * head the remaining-time row. Not an {@link AntiDialogEntity}, so it is told apart from the
 * visitor notice.
 * JSON: {@code {"title", "content", "title_time_format", "content_time_format", "finished_text",
 * "running_text", "timer_format", "link", "current_sec", "total_sec", "transparency",
 * "reset_account", "exit_immediately", "buttons": [negative, positive]}}.
 */
public class AgaDialogEntity {
    public String title = "";
    public String content = "";
    public String titleTimeFormat = "";
    public String contentTimeFormat = "";
    public String finishedText = "";
    public String runningText = "";
    public String timerFormat = "";
    public final LinkEntity link = new LinkEntity();
    public long currentSec;
    public long totalSec;
    /**
     * 0.6 is the dim used when "transparency" is missing.
     */
    public float dimAmount = 0.6f;
    public boolean resetAccount;
    public boolean exitImmediately;
    public final ButtonEntity negativeButton = new ButtonEntity();
    public final ButtonEntity positiveButton = new ButtonEntity();

    public void parse(JSONObject json) {
        // optString gives "" for a missing key, so text fields are never null.
        title = json.optString("title");
        content = json.optString("content");
        titleTimeFormat = json.optString("title_time_format");
        contentTimeFormat = json.optString("content_time_format");
        finishedText = json.optString("finished_text");
        runningText = json.optString("running_text");
        timerFormat = json.optString("timer_format");
        JSONObject linkObj = json.optJSONObject("link");
        if (linkObj != null) {
            link.parseLink(linkObj);
        }
        // A missing count gives 0.
        currentSec = json.optLong("current_sec");
        totalSec = json.optLong("total_sec");
        // The double from JSON is narrowed to float for the window dim.
        dimAmount = (float) json.optDouble("transparency", 0.6);
        resetAccount = json.optBoolean("reset_account");
        exitImmediately = json.optBoolean("exit_immediately");
        // Index 0 is the negative button and index 1 the positive one. A missing element is null,
        // which leaves that button's empty defaults.
        JSONArray buttons = json.optJSONArray("buttons");
        if (buttons != null) {
            negativeButton.parseJson(buttons.optJSONObject(0));
            positiveButton.parseJson(buttons.optJSONObject(1));
        }
    }

    /**
     * The button texts may hold links ({@code <a href>}); AgaDialog makes them open in the SDK.
     */
    public CharSequence getNegativeText() {
        // Empty button text gives an empty CharSequence.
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
