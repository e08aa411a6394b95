package com.mivaria.operate.support.network.toolbox;

import com.mivaria.operate.support.Prediction;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Fluent checks of a JSON reply, e.g. {@code new JSONLint().same(0, "code").notEmpty("result").on(json)}.
 */
public class JSONLint {

    public final List<Prediction<JSONObject>> rules = new ArrayList<>();

    /**
     * The key must hold the int expected.
     */
    public JSONLint same(final int expected, final String key) {
        rules.add(json -> json.has(key) && json.optInt(key, expected + 1) == expected);
        return this;
    }

    /**
     * The key must hold a non-null value that is not an empty string, object or array.
     */
    public JSONLint notEmpty(final String key) {
        rules.add(json -> {
            Object value = json.opt(key);
            if (value == null || value == JSONObject.NULL) {
                return false;
            }
            if (value instanceof JSONObject) {
                return ((JSONObject) value).length() > 0;
            }
            if (value instanceof JSONArray) {
                return ((JSONArray) value).length() > 0;
            }
            return String.valueOf(value).length() > 0;
        });
        return this;
    }

    /**
     * Whether json passes every check; a null json passes none.
     */
    public boolean on(JSONObject json) {
        if (json == null) {
            return false;
        }
        for (Prediction<JSONObject> rule : rules) {
            if (!rule.test(json)) {
                return false;
            }
        }
        return true;
    }
}
