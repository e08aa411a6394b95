/*
 * Response model for an account-creation reply; success is judged by a JSONLint check on "code"
 * and "result".
 */
package com.mivaria.operate.account;

import com.mivaria.operate.support.network.ResponseModel;
import com.mivaria.operate.support.network.toolbox.JSONLint;

import org.json.JSONObject;

class CreateAccountEntity implements ResponseModel {
    public String account;

    @Override
    public boolean isSuccess(int statusCode, JSONObject response) {
        return new JSONLint().same(0, "code").notEmpty("result").on(response);
    }

    @Override
    public void parse(JSONObject response) {
        // Only the top-level "account" string is kept, and it is empty when missing.
        account = response.optString("account");
    }

    public CreateAccountEntity() {
    }
}
