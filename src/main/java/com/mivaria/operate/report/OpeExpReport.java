/*
 * Each setter puts a string attribute into an insertion-ordered map and returns this, so a report
 * is built as one chain and sent by report. A later value for the same key replaces the earlier
 * one but keeps its place, and params can overwrite keys set before it. report clears neither the
 * map nor functionId, so calling it twice sends the same event twice.
 */
package com.mivaria.operate.report;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.track.TrackEvent;
import com.mivaria.operate.support.track.Tracker;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A failed operation: logged, then committed through the {@link Tracker} as an event named by
 * {@link #functionId}, with the other values as attributes.
 */
public class OpeExpReport {
    public String functionId;
    public final Map<String, String> attributes = new LinkedHashMap<>();

    public OpeExpReport functionId(String functionId) {
        this.functionId = functionId;
        return this;
    }

    public OpeExpReport intent(Intent intent) {
        // intent.toUri(0) turns the intent into URI text; a null intent stores a null value.
        return attr("intent", intent == null ? null : intent.toUri(0));
    }

    public OpeExpReport exception(Throwable e) {
        return attr("exception", Log.getStackTraceString(e));
    }

    public OpeExpReport page(String page) {
        return attr("page", page);
    }

    public OpeExpReport activity(Activity activity) {
        // Needs a non-null activity, since its class name is read.
        return attr("activity", activity.getClass().getName());
    }

    public OpeExpReport code(int code) {
        return attr("code", String.valueOf(code));
    }

    public OpeExpReport message(String message) {
        return attr("message", message);
    }

    public OpeExpReport attr(String key, String value) {
        attributes.put(key, value);
        return this;
    }

    public OpeExpReport params(Map<String, String> params) {
        attributes.putAll(params);
        return this;
    }

    public void report() {
        AlLog.e("[OpeExpReport] %s: %s", functionId, attributes);
        // functionId must be set first, as it is the event name.
        TrackEvent event = Tracker.take(functionId);
        for (Map.Entry<String, String> entry : attributes.entrySet()) {
            event.put(entry.getKey(), entry.getValue());
        }
        event.commit();
    }
}
