package com.mivaria.operate.im.port.api;

/**
 * Identity of the app, the device and the user on the IM back end.
 */
public class IMMedia {
    /**
     * Fields default to "" rather than null, so init passes strings even when a setter is never
     * called.
     */
    public String appKey = "";
    public String appSecret = "";
    public String deviceId = "";
    public String uid = "";
    public String token = "";

    public IMMedia appKey(String appKey) {
        this.appKey = appKey;
        return this;
    }

    public IMMedia appSecret(String appSecret) {
        this.appSecret = appSecret;
        return this;
    }

    public IMMedia deviceId(String deviceId) {
        this.deviceId = deviceId;
        return this;
    }

    /**
     * The uid and token always change together.
     */
    public IMMedia user(String uid, String token) {
        this.uid = uid;
        this.token = token;
        return this;
    }
}
