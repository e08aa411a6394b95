package com.mivaria.operate.provider;

import android.text.TextUtils;

import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.persist.SdkPreference;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The ids the vending app hands over, a JSON object string (e.g. {@code {"authCode": ..}}). They
 * come from the vending app's login result; the last ids given are kept in the SDK preferences.
 */
public class VendingIdsProvider {
    public static final String KEY_VENDING_IDS = "KEY_VENDING_IDS";

    public String ids = "";

    /**
     * Loads the last stored ids. Until this runs, ids is empty, so getId gives "" and getIdMap
     * gives an empty map.
     */
    public void init() {
        ids = SdkPreference.get(KEY_VENDING_IDS, "");
    }

    /**
     * Empty or null ids are ignored, so a vending app that sends none keeps the earlier ones.
     */
    public void setIds(String ids) {
        if (!TextUtils.isEmpty(ids)) {
            this.ids = ids;
            SdkPreference.set(KEY_VENDING_IDS, ids);
        }
    }

    public String getId() {
        return ids;
    }

    /**
     * Each member of the ids object as a string; empty when the ids are not a JSON object.
     */
    public Map<String, String> getIdMap() {
        Map<String, String> map = new LinkedHashMap<>();
        if (TextUtils.isEmpty(ids)) {
            return map;
        }
        try {
            JSONObject json = new JSONObject(ids);
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                // optString gives non-string members, such as numbers or nested objects, as their
                // text.
                map.put(key, json.optString(key));
            }
        } catch (JSONException e) {
            AlLog.v("[Vending] ids are not json: %s", ids);
        }
        return map;
    }
}
