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
 * The "clicker" section of the tool conf, also the whole result of "tool-conf" with
 * tool_type=clicker: the switch, the settings page and the user's stored schemes. toString() is
 * its JSON for the JS pages.
 */
public class ClickerConfig implements ResponseModel {
    public boolean enable;
    /** The clicker settings page. */
    public String toolUrl = "";
    public List<Scheme> schemes = new ArrayList<>();

    @Override
    public boolean isSuccess(int statusCode, JSONObject body) {
        // A reply counts only when code is 0 and result is not empty.
        return new JSONLint().same(0, "code").notEmpty("result").on(body);
    }

    @Override
    public void parse(JSONObject json) {
        // Missing keys give enable false and an empty tool_url.
        enable = json.optBoolean("enable", false);
        toolUrl = json.optString("tool_url");
        // The list is replaced, not merged. A missing "schemes" array leaves it empty.
        schemes = new ArrayList<>();
        JSONArray array = json.optJSONArray("schemes");
        for (int i = 0; array != null && i < array.length(); i++) {
            Scheme scheme = new Scheme();
            scheme.parse(array.optJSONObject(i));
            schemes.add(scheme);
        }
    }

    @Override
    public String toString() {
        try {
            JSONArray array = new JSONArray();
            for (Scheme scheme : schemes) {
                array.put(scheme.toJson());
            }
            return new JSONObject()
                    .put("enable", enable)
                    .put("tool_url", toolUrl)
                    .put("schemes", array)
                    .toString();
        } catch (JSONException e) {
            AlLog.e(e, "[GT] clicker config json: %s", e.getMessage());
            // "{}" keeps the JS pages parsing valid JSON even when building this fails.
            return "{}";
        }
    }
}
