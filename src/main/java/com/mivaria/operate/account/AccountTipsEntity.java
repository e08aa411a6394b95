/*
 * Parses a tips response into content text and the name of its first button, and both default to
 * empty strings. The response counts as successful only when a JSONLint check matches 0 against
 * "code" and finds "result" non-empty.
 */
package com.mivaria.operate.account;

import com.mivaria.operate.support.network.ResponseModel;
import com.mivaria.operate.support.network.toolbox.JSONLint;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONObject;

class AccountTipsEntity implements Serializable, ResponseModel {

    String content = "";
    String btnText = "";

    public AccountTipsEntity() {
    }

    @Override
    public boolean isSuccess(int code, JSONObject json) {
        return new JSONLint().same(0, "code")
                .notEmpty("result").on(json);
    }

    @Override
    public void parse(JSONObject json) {
        final JSONArray buttons = json.optJSONArray("buttons");
        if (buttons != null) {
            // Only the first button is read; a missing array or a missing first entry leaves
            // btnText at its empty default.
            JSONObject button = buttons.optJSONObject(0);
            if (button != null) {
                btnText = button.optString("name");
            }
        }
        content = json.optString("content");
    }
}
