/*
 * Holds the platform profile used during login: nick, avatar URL, phone and its encrypted form.
 * Fields start as empty strings and parse fills them with optString, so a missing key leaves an
 * empty string rather than null.
 */
package com.mivaria.operate.account;

import com.mivaria.operate.support.network.ResponseModel;
import com.mivaria.operate.support.network.toolbox.JSONLint;

import java.io.Serializable;

import org.json.JSONObject;

public class PlatformUserInfoEntity implements Serializable, ResponseModel {

    private String nick = "";
    private String avatar = "";
    private String mobile = "";
    private String encryptMobile = "";

    public String getAvatar() {
        return avatar;
    }

    public String getEncryptMobile() {
        return encryptMobile;
    }

    public String getMobile() {
        return mobile;
    }

    public String getNick() {
        return nick;
    }

    @Override
    public boolean isSuccess(int status, JSONObject response) {
        // A response counts as success only when code is 0 and result is not empty.
        return new JSONLint().same(0, "code").notEmpty("result").on(response);
    }

    @Override
    public void parse(JSONObject response) {
        this.nick = response.optString("nick");
        this.avatar = response.optString("avatar");
        this.mobile = response.optString("mobile");
        this.encryptMobile = response.optString("mobile_encrypt");
    }
}
