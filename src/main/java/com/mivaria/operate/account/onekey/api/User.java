package com.mivaria.operate.account.onekey.api;

/**
 * The user a one-key login yields: the carrier's uid and access token for the passport server.
 */
public class User {

    public final String uid;
    public final String token;
    /**
     * LoginImpl always passes false here.
     */
    public final boolean register;

    public User(String uid, String token, boolean register) {
        this.uid = uid;
        this.token = token;
        this.register = register;
    }

    public String getUid() {
        return uid;
    }

    public String getToken() {
        return token;
    }

    public boolean isRegister() {
        return register;
    }
}
