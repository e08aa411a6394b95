/*
 * Models the reply to an SMS request: the resend interval, the recipient (read from "to") and the
 * message text (read from "sms"). The reply counts as successful only when "result" is non-empty,
 * and parse then reads all three fields from the object it is handed.
 */
package com.mivaria.operate.account;

import com.mivaria.operate.support.network.ResponseModel;
import com.mivaria.operate.support.network.toolbox.JSONLint;

import org.json.JSONObject;

class SmsEntity implements ResponseModel {
    public int interval;
    public String recipient;
    public String content;

    public SmsEntity() {}

    @Override
    public boolean isSuccess(int code, JSONObject object) {
        return new JSONLint()
                .notEmpty("result")
                .on(object);
    }

    @Override
    public void parse(JSONObject object) {
        interval = object.optInt("interval");
        recipient = object.optString("to");
        content = object.optString("sms");
    }
}
