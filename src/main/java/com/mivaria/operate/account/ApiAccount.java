/*
 * Static entry points for account login and logout. Every method except isLoggedIn and
 * dismissProgress forwards to one call on the Login singleton, sometimes under another name:
 * addLoginListener runs autoLogin, removeLoginListener runs startSwitch, reset runs logout and
 * cancelLogin runs logoutClearingData. login is loginWithOptions with always set to false.
 */
package com.mivaria.operate.account;

import android.app.Activity;
import android.text.TextUtils;

import com.mivaria.operate.api.TheeDataListener;
import com.mivaria.operate.api.TheeUser;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.app.ProgressDialog;

public class ApiAccount {

    /**
     * 设置接收帐号变更（登录，注销，切换）回调的Listener
     */
    public static void addLoginListener(TheeDataListener<TheeUser> listener) {
        Login.getInstance().autoLogin(listener);
    }

    public static void login(Activity activity, TheeDataListener<TheeUser> listener) {
        loginWithOptions(activity, false, listener);
    }

    public static void logout() {
        Login.getInstance().logoutSoft();
    }

    /**
     * 只检查已保存的帐号信息，不会触发登录。如果需要自动登录请使用{@link #addLoginListener(TheeDataListener)}.
     */
    public static boolean isLoggedIn() {
        UserProvider user = OperateProvider.getInstance().getUserProvider();

        LoginEntity loginEntity = user.getLoginEntity();
        PlatformUserInfoEntity platformUserInfo = user.getPlatformUserInfo();
        UserInfoEntity userInfo = user.getUserInfo();

        // Logged in only when the login entity and the user info both exist with non-empty tokens
        // and the platform user info exists; any one missing gives false, including an empty token
        // string.
        boolean noLogin = loginEntity == null || TextUtils.isEmpty(loginEntity.getToken())
            || platformUserInfo == null || userInfo == null || TextUtils.isEmpty(userInfo.getToken());

        return !noLogin;
    }

    public static void dismissProgress() {
        // Passes a null ProgressDialog to LoginPresenter.selectAccount; the cast fixes the
        // parameter type for the null argument.
        LoginPresenter.getInstance().selectAccount((ProgressDialog) null);
    }

    public static void doLogin(Activity activity, TheeDataListener<TheeUser> listener) {
        AlLog.d("doLogin");
        Login.getInstance().loginWithPolicy(activity, listener);
    }

    public static void removeLoginListener(TheeDataListener<TheeUser> listener) {
        Login.getInstance().startSwitch(listener);
    }

    public static void cancelLogin() {
        Login.getInstance().logoutClearingData();
    }

    public static void loginWithOptions(Activity activity, boolean always, TheeDataListener<TheeUser> listener) {
        Login.getInstance().login(activity, always, listener);
    }

    public static void reset() {
        Login.getInstance().logout();
    }
}
