/*
 * Saves the report config to preferences as one JSON string under a fixed key and reads it back
 * into a new Config. loadConfig rebuilds every field and returns null when nothing is stored, or
 * when a field is missing or has the wrong type. In that case the caller keeps its own defaults.
 */
package com.mivaria.operate.im.port.model.report;

import com.mivaria.operate.im.port.bean.Config;
import com.mivaria.operate.im.port.component.PrefPersist;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashSet;
import java.util.Set;

/**
 * Keeps the last report config from the server, for the next start.
 */
public class ReportPersist {
    public static final String KEY_CONFIG = "report_config";

    public static void saveConfig(Config config) {
        try {
            JSONObject json = new JSONObject()
                    .put("enable", config.enable)
                    .put("logEnable", config.logEnable)
                    .put("logLevel", config.logLevel)
                    .put("reportInterval", config.reportInterval)
                    .put("batchSize", config.batchSize)
                    .put("maxCount", config.maxCount)
                    .put("gzip", config.gzip)
                    .put("gzipSize", config.gzipSize)
                    .put("receiptEnable", config.receiptEnable)
                    .put("receiptMaxCount", config.receiptMaxCount)
                    .put("excludeFields", new JSONArray(config.excludeFields));
            PrefPersist.putString(KEY_CONFIG, json.toString());
        } catch (JSONException ignore) {
        }
    }

    /**
     * The saved config, or null when none was saved.
     */
    public static Config loadConfig() {
        String saved = PrefPersist.getString(KEY_CONFIG, null);
        if (saved == null) {
            return null;
        }
        try {
            JSONObject json = new JSONObject(saved);
            Config config = new Config();
            // The get methods, unlike the opt methods, throw on a missing or mistyped key. A
            // partial record is therefore rejected whole instead of being mixed with defaults.
            config.enable = json.getBoolean("enable");
            config.logEnable = json.getBoolean("logEnable");
            config.logLevel = json.getInt("logLevel");
            config.reportInterval = json.getInt("reportInterval");
            config.batchSize = json.getInt("batchSize");
            config.maxCount = json.getInt("maxCount");
            config.gzip = json.getBoolean("gzip");
            config.gzipSize = json.getInt("gzipSize");
            config.receiptEnable = json.getBoolean("receiptEnable");
            config.receiptMaxCount = json.getInt("receiptMaxCount");
            JSONArray fields = json.getJSONArray("excludeFields");
            // Duplicate names in the saved array collapse into one entry of the set.
            Set<String> set = new HashSet<>();
            for (int i = 0; i < fields.length(); i++) {
                set.add(fields.getString(i));
            }
            config.excludeFields = set;
            return config;
        } catch (JSONException e) {
            // Malformed data counts as no saved config; the bad string stays in preferences.
            return null;
        }
    }
}
