package com.mivaria.operate.impl.clicker;

import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.network.ResponseModel;
import com.mivaria.operate.support.network.toolbox.JSONLint;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A clicker scheme: click points (type 1) or a recording (type 2), how it runs, and how its
 * markers are drawn. toString() is its JSON, as the JS pages and the server take it. It is also
 * the model of the server's answer to a save.
 */
public class Scheme implements ResponseModel {
    /** 0 until the server stored it. */
    public int id;
    public String name = "";
    /** EventClickerProvider.TYPE_CLICK (1) or TYPE_RECORD (2). */
    public int type;
    /**
     * How a click scheme runs: 1 until stopped, 2 for the time set, 3 the rounds set, within the
     * time set when there is one.
     */
    public int mode = 1;
    public int hour;
    public int minute;
    public int second;
    /** Rounds to run; 0 for no count. */
    public int times;
    /** ms between two clicks of a click scheme, or between two rounds of a recording. */
    public int interval = 1000;
    public List<TouchEvent> events = new ArrayList<>();
    public boolean multiPoint;
    /** A recording drawn stroke by stroke (true) or as one path. */
    public boolean segmentMode;
    /** Marker sizes: text in sp, radii in dp; large text is for numbers of 3 digits. */
    public int textSize = 14;
    public int innerRadius = 14;
    public int outerRadius = 18;
    public int largeTextSize = 10;

    /**
     * Sets only the type; every other field keeps its default.
     */
    public void init(int type) {
        this.type = type;
    }

    @Override
    public boolean isSuccess(int statusCode, JSONObject body) {
        // Same rule as the tool conf: code 0 and a non-empty result.
        return new JSONLint().same(0, "code").notEmpty("result").on(body);
    }

    @Override
    public void parse(JSONObject json) {
        // A missing id gives 0, which marks the scheme as not stored.
        id = json.optInt("id");
        name = json.optString("name");
        // Where the current value is the default, a missing key keeps what is set: type, mode,
        // interval and marker sizes. The other fields reset to 0, false or "".
        type = json.optInt("type", type);
        mode = json.optInt("mode", mode);
        hour = json.optInt("hour");
        minute = json.optInt("minute");
        second = json.optInt("second");
        times = json.optInt("times");
        interval = json.optInt("interval", interval);
        multiPoint = json.optBoolean("multi_point");
        segmentMode = json.optBoolean("segment_mode");
        textSize = json.optInt("text_size", textSize);
        innerRadius = json.optInt("inner_radius", innerRadius);
        outerRadius = json.optInt("outer_radius", outerRadius);
        largeTextSize = json.optInt("large_text_size", largeTextSize);
        // Events are replaced, not merged; a missing array leaves none.
        events = new ArrayList<>();
        JSONArray array = json.optJSONArray("events");
        for (int i = 0; array != null && i < array.length(); i++) {
            events.add(new TouchEvent(array.optJSONObject(i)));
        }
    }

    /**
     * Keys must match those parse reads, since this JSON is both the saved body and what the
     * server answers.
     */
    public JSONObject toJson() throws JSONException {
        JSONArray array = new JSONArray();
        for (TouchEvent event : events) {
            array.put(event.toJson());
        }
        return new JSONObject()
                .put("id", id)
                .put("name", name)
                .put("type", type)
                .put("mode", mode)
                .put("hour", hour)
                .put("minute", minute)
                .put("second", second)
                .put("times", times)
                .put("interval", interval)
                .put("multi_point", multiPoint)
                .put("segment_mode", segmentMode)
                .put("text_size", textSize)
                .put("inner_radius", innerRadius)
                .put("outer_radius", outerRadius)
                .put("large_text_size", largeTextSize)
                .put("events", array);
    }

    @Override
    public String toString() {
        try {
            return toJson().toString();
        } catch (JSONException e) {
            AlLog.e(e, "[GT] scheme json: %s", e.getMessage());
            // "{}" keeps callers parsing valid JSON when building this fails.
            return "{}";
        }
    }
}
