package com.mivaria.operate.account;

import android.text.TextUtils;

/**
 * Holds the account picked in the user center until the game logs in again; the next policy
 * login then takes it over without a request.
 */
public class UserTemporarilyProvider {

    public LoginEntity loginEntity;
    public PlatformUserInfoEntity platformUserInfo;
    public UserInfoEntity userInfo;

    /** True once a game account with a token is held. */
    public boolean hasUser() {
        // A held account without a token counts as none, so the next login does not take it over.
        return userInfo != null && !TextUtils.isEmpty(userInfo.getToken());
    }

    public LoginEntity getLoginEntity() {
        return loginEntity;
    }

    public void setLoginEntity(LoginEntity loginEntity) {
        this.loginEntity = loginEntity;
    }

    public PlatformUserInfoEntity getPlatformUserInfo() {
        return platformUserInfo;
    }

    public void setPlatformUserInfo(PlatformUserInfoEntity platformUserInfo) {
        this.platformUserInfo = platformUserInfo;
    }

    public UserInfoEntity getUserInfo() {
        return userInfo;
    }

    public void setUserInfo(UserInfoEntity userInfo) {
        this.userInfo = userInfo;
    }

    /**
     * Nothing here is stored, and after this every getter returns null, unlike UserProvider's
     * never-null getters.
     */
    public void clear() {
        loginEntity = null;
        platformUserInfo = null;
        userInfo = null;
    }
}
