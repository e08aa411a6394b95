/*
 * Holds the signed-in user's account and token, set either through the two-argument constructor or
 * by parsing a server reply, and is Serializable. A reply is accepted only when its code is 0 and
 * its result is non-empty.
 */
package com.mivaria.operate.account;

import com.mivaria.operate.support.network.ResponseModel;
import com.mivaria.operate.support.network.toolbox.JSONLint;

import java.io.Serializable;

import org.json.JSONObject;

public class UserInfoEntity implements Serializable, ResponseModel {

    /**
     * Both fields start as empty strings, so the getters return "" rather than null before any
     * parse.
     */
    private String account = "";
    private String token = "";

    public UserInfoEntity() {
    }

    public UserInfoEntity(String account, String token) {
        this.account = account;
        this.token = token;
    }

    /**
     * 获取用户账号
     * @return  用户账号
     */
    public String getAccount() {
        return account;
    }

    /**
     * 获取用户令牌
     * @return  用户令牌
     */
    public String getToken() {
        return token;
    }

    @Override
    public boolean isSuccess(int code, JSONObject object) {
        return new JSONLint()
                .same(0, "code")
                .notEmpty("result")
                .on(object);
    }

    @Override
    public void parse(JSONObject object) {
        // optString yields "" for a missing key, so the fields stay non-null after parsing a
        // partial reply.
        account = object.optString("account");
        token = object.optString("token");
    }
}
