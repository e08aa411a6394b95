package com.mivaria.operate.account;

import com.mivaria.operate.api.TheeDataListener;
import com.mivaria.operate.api.TheeUser;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.persist.SdkSerialize;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;

/**
 * Holds the signed-in user: the platform login (token, uid), its profile and the game account.
 * The platform login and profile are kept with SdkSerialize, so a later start can log in again
 * with the stored token; the game session lives only in memory. Observers hear a
 * {@link LoginStatus} on login and logout, and a bare notification when the platform profile
 * changes.
 */
public class UserProvider extends Observable {

    public enum LoginStatus { onLogin, onLogout }

    /**
     * Data listeners are called in the order they were added. notifyStatus walks a copy, so a
     * listener added during a notification is first called on the next one.
     */
    public final List<TheeDataListener<TheeUser>> listeners = new ArrayList<>();

    public LoginEntity loginEntity;
    public PlatformUserInfoEntity platformUserInfo;
    public UserInfoEntity userInfo;
    /** Data the game sets; it is sent as the device's SERVER_SERIAL. */
    public String userData = "";

    public void addListener(TheeDataListener<TheeUser> listener) {
        listeners.add(listener);
    }

    /** Never null: the stored login, or an empty entity. */
    public LoginEntity getLoginEntity() {
        // Storage is read only while the field is null. If nothing is stored the field stays null,
        // so each call reads storage again and returns a new empty entity whose changes are not
        // kept.
        if (loginEntity == null) {
            loginEntity = SdkSerialize.deserialize(LoginEntity.class);
        }
        return loginEntity == null ? new LoginEntity() : loginEntity;
    }

    public void setLoginEntity(LoginEntity loginEntity) {
        this.loginEntity = loginEntity;
        // Every set is also stored, so a later start sees the same login; clearLogin overwrites
        // the stored one this way.
        SdkSerialize.serialize(loginEntity);
    }

    /** Never null: the stored profile, or an empty one. */
    public PlatformUserInfoEntity getPlatformUserInfo() {
        if (platformUserInfo == null) {
            platformUserInfo = SdkSerialize.deserialize(PlatformUserInfoEntity.class);
        }
        return platformUserInfo == null ? new PlatformUserInfoEntity() : platformUserInfo;
    }

    public void setPlatformUserInfo(PlatformUserInfoEntity platformUserInfo) {
        this.platformUserInfo = platformUserInfo;
        SdkSerialize.serialize(platformUserInfo);
    }

    /** Never null: the game account of this session, or an empty one. */
    public UserInfoEntity getUserInfo() {
        // Nothing is stored here: after a restart or clearSession each call returns a new empty
        // entity.
        return userInfo == null ? new UserInfoEntity() : userInfo;
    }

    public void setUserInfo(UserInfoEntity userInfo) {
        this.userInfo = userInfo;
    }

    /** A new game token from the server (header Set-MToken) for the current game account. */
    public void setMinorToken(String token) {
        // With no game account the new token is dropped; otherwise the account stays and only the
        // token is replaced.
        if (userInfo != null) {
            userInfo = new UserInfoEntity(userInfo.getAccount(), token);
        }
    }

    public void setUserData(String userData) {
        this.userData = userData;
    }

    public String getServerSerial() {
        return userData;
    }

    /** Ends the game session; the platform login stays, so the next login reuses its token. */
    public void clearSession() {
        userInfo = null;
    }

    /** Also forgets the platform login and profile, stored ones included. */
    public void clearLogin() {
        clearSession();
        setLoginEntity(new LoginEntity());
        setPlatformUserInfo(new PlatformUserInfoEntity());
    }

    /** Also forgets the game's own data. */
    public void clearData() {
        clearLogin();
        // Only this clear forgets userData; clearLogin and clearSession keep it.
        userData = "";
    }

    /** The platform profile arrived; no game account is chosen yet. */
    public void notifyLoginChanged() {
        setChanged();
        notifyObservers();
    }

    public void onLoginSuccess() {
        notifyStatus(LoginStatus.onLogin);
    }

    public void afterLogout() {
        notifyStatus(LoginStatus.onLogout);
    }

    public final void notifyStatus(LoginStatus status) {
        // Observers hear the status before the data listeners, and the user is read after the
        // observers ran, so an observer that changes the game account changes what the listeners
        // get.
        AlLog.v("[USER] %s", status);
        setChanged();
        notifyObservers(status);
        // With no game account, listeners get the account and token of a new empty entity.
        TheeUser user = new TheeUser(getUserInfo().getAccount(), getUserInfo().getToken());
        for (TheeDataListener<TheeUser> listener : new ArrayList<>(listeners)) {
            // The success flag is true only for onLogin; the code is always 0 and the message is
            // the enum name.
            listener.onResult(status == LoginStatus.onLogin, 0, status.name(), user);
        }
    }

    @Override
    public String toString() {
        // The getters may load the stored login and profile, so logging this can read storage.
        return "User: uid=" + getLoginEntity().getUid() + ", account=" + getUserInfo().getAccount()
                + ", nick=" + getPlatformUserInfo().getNick();
    }
}
