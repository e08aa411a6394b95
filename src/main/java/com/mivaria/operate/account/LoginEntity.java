/*
 * Holds the result of a login call, a token, a user id and a register flag, through the
 * ResponseModel hooks isSuccess and parse.
 */
package com.mivaria.operate.account;

import com.mivaria.operate.support.network.ResponseModel;
import com.mivaria.operate.support.network.toolbox.JSONLint;

import java.io.Serializable;

import org.json.JSONObject;

public class LoginEntity implements Serializable, ResponseModel {

    private String token = "";
    private String uid = "";
    private boolean register;

    public String getToken() {
        return token;
    }

    public String getUid() {
        return uid;
    }

    public boolean isRegister() {
        return register;
    }

    public void setToken(String token) {
        this.token = token;
    }

    @Override
    public boolean isSuccess(int code, JSONObject json) {
        // Success is judged by a JSONLint check built from the "code" value 0 and the "result"
        // entry of the response JSON, so the HTTP code argument is not used.
        return new JSONLint().same(0, "code").notEmpty("result").on(json);
    }

    @Override
    public void parse(JSONObject json) {
        // The flag is true only when "register" equals 1. A missing uid or token becomes an empty
        // string through optString.
        register = json.optInt("register") == 1;
        uid = json.optString("uid");
        token = json.optString("token");
    }
}
