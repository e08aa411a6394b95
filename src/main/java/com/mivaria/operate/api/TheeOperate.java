package com.mivaria.operate.api;

import android.app.Activity;
import android.content.Context;

import com.mivaria.operate.main.ApiMain;

/**
 * The facade a game calls. Each call reaches its {@link ApiMain} method; the facade itself only
 * keeps the options given to init and the game's user listener.
 */
public class TheeOperate {

    /**
     * Told how the exit popup ended: true once the SDK has exited the game, false when the player
     * stays.
     */
    public interface OnQuitGameListener {
        void onQuitGame(boolean quit);
    }

    /**
     * Told when the player switches account or logs out from the SDK's own screens.
     */
    public interface UserListener {
        void onSwitch(TheeUser user);

        void onLogout();
    }

    /**
     * Static, so each init replaces the options for the whole process.
     */
    public static TheeOptions options;
    public static UserListener userListener;

    /**
     * The options are kept before anything else runs, since SDK classes read them in their static
     * initialisers.
     */
    public static void init(Activity activity, TheeOptions options, TheeListener listener) {
        // The options are stored before ApiMain.init, so code run by init already sees them
        // through getOptions.
        TheeOperate.options = options;
        ApiMain.init(activity, options, listener);
    }

    /**
     * Null until init has been called.
     */
    public static TheeOptions getOptions() {
        return options;
    }

    public static void setUserListener(UserListener listener) {
        userListener = listener;
    }

    public static UserListener getUserListener() {
        return userListener;
    }

    public static void notifyGameStart(Context context) {
        ApiMain.notifyGameStart(context);
    }

    public static void login(Activity activity, TheeDataListener<TheeUser> listener) {
        ApiMain.login(activity, listener);
    }

    public static void autoLogin(Activity activity, TheeDataListener<TheeUser> listener) {
        ApiMain.autoLogin(activity, listener);
    }

    public static void logout() {
        ApiMain.logout();
    }

    public static TheeUser getCurrentUser() {
        return ApiMain.getCurrentUser();
    }

    /**
     * Delegates to ApiMain.isLoggedIn.
     */
    public static boolean isLogin() {
        return ApiMain.isLoggedIn();
    }

    public static void recharge(Activity activity, TheeOrder order, TheeListener listener) {
        ApiMain.recharge(activity, order, listener);
    }

    public static void setUserData(String userData) {
        ApiMain.setUserData(userData);
    }

    public static void sendRoleInfo(TheeRoleInfo info, TheeListener listener) {
        ApiMain.sendRoleInfo(info, listener);
    }

    public static void quitGame(Activity activity, OnQuitGameListener listener) {
        ApiMain.quitGame(activity, listener);
    }

    public static void exit(Activity activity) {
        ApiMain.exit(activity);
    }
}
