/*
 * Holds the customer-service page settings parsed from a config answer: the page URL, title,
 * orientation, navigation value and whether the kf page is used.
 */
package com.mivaria.operate.extension.ics;

import com.mivaria.operate.support.network.ResponseModel;
import com.mivaria.operate.support.network.toolbox.JSONLint;

import org.json.JSONObject;

class CustomerModel implements ResponseModel {
    public String enterUrl;
    public String title;
    public int navigation;
    public String orientation;
    public boolean kfEnabled;

    public CustomerModel() {}

    @Override
    public boolean isSuccess(int code, JSONObject json) {
        return new JSONLint().same(0, "code").notEmpty("result").on(json);
    }

    @Override
    public void parse(JSONObject json) {
        // Without a customer object every field keeps its default: null strings, 0 and false.
        JSONObject data = json.optJSONObject("customer");
        if (data != null) {
            enterUrl = data.optString("enter_url");
            JSONObject config = data.optJSONObject("config");
            if (config != null) {
                title = config.optString("title");
                orientation = config.optString("orientation");
                navigation = config.optInt("navigation");
            }
            // Only the string "1" enables it; a missing key reads as "0".
            kfEnabled = data.optString("is_54kf", "0").equals("1");
        }
    }
}
