/*
 * Static entry points a game calls into the module. Most calls check their arguments and the
 * initialization state first, log each failed check under the module name, and then hand off to
 * the account, recharge, role, quit or exit code. init must succeed before login, autoLogin,
 * recharge, logout, the user queries, setUserData and quitGame do anything. Until then they return
 * empty or false results, or report failure code 6 with a localized "not initialized" tip. Calls
 * that open screens are posted to the activity's UI thread, so they return before that work runs.
 */
package com.mivaria.operate.main;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Log;

import com.mivaria.operate.account.ApiAccount;
import com.mivaria.operate.account.SendRoleInfo;
import com.mivaria.operate.account.UserInfoEntity;
import com.mivaria.operate.api.TheeDataListener;
import com.mivaria.operate.api.TheeListener;
import com.mivaria.operate.api.TheeOperate;
import com.mivaria.operate.api.TheeOptions;
import com.mivaria.operate.api.TheeOrder;
import com.mivaria.operate.api.TheeRoleInfo;
import com.mivaria.operate.api.TheeUser;
import com.mivaria.operate.dll.DLLImplApk;
import com.mivaria.operate.im.port.control.IMContext;
import com.mivaria.operate.im.port.control.service.HostService;
import com.mivaria.operate.main.initialize.Initializer;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.recharge.ApiRecharge;
import com.mivaria.operate.report.EventId;
import com.mivaria.operate.support.AlChecker;
import com.mivaria.operate.support.App;
import com.mivaria.operate.support.Res;

public class ApiMain {

    /**
     * 游戏启动时调用
     */
    public static void notifyGameStart(Context context){
        // The context and a fixed code are passed straight on with no initialization or null
        // check, so this may run before init.
        DLLImplApk.singleton().onGameStart(context,183);
    };
    public static void  login( Activity activity, final TheeDataListener<TheeUser> listener) {
        // A null listener ends the call silently because there is nobody to report to. This check
        // comes first so the failure branch below can call the listener safely.
        if (!checkNotNull(listener, "TheeDataListener<TheeUser> listener")) {
            return;
        }
        // An invalid activity short-circuits the init test. In both cases the listener gets false,
        // code 6 and the not-init tip, even when the real cause was the activity.
        if (!isActivityValid(activity) || !isInited()) {
            listener.onResult(false, 6, getNotInitTip(activity),
                    new TheeUser());
            return;
        }
        // Stores the login source in a shared static attribute before login runs. autoLogin never
        // sets it and keeps whatever an earlier call left there.
        EventId.EventAttribute.loginSource = Res.getString(Res.string("thee_ope_event_id_login_login_interface"));
        // Login UI runs on the main thread. Because the work is posted, the listener is called
        // after login has returned.
        activity.runOnUiThread(() -> {
            ApiAccount.doLogin(activity, listener);
        });
    }



    public static void init(final Activity activity, TheeOptions options, final TheeListener listener) {
        // The checks run in order and stop at the first failure. Any failure only writes a log
        // line and never calls the listener, unlike login.
        if (isActivityValid(activity) && checkNotNull(options, "TheeOptions options")
                && checkNotEmpty(options.getGameId(), "String TheeOptions.getGameId")
                && checkNotNull(listener, "TheeListener listener")) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Initializer.init(activity, options, listener);
                }
            });
        }
    }

    /**
     * Looks up the "thee_ope_init_not_yet" string by name in the activity's package. Without a
     * valid activity or its resources, it returns "<moduleName> not init" instead.
     */
    public static String getNotInitTip(Activity activity) {
        if (isActivityValid(activity)) {
            Resources resource = activity.getResources();
            if (resource != null) {
                return activity.getString(resource.getIdentifier("thee_ope_init_not_yet", "string", activity.getPackageName()));
            }
            return OperateProvider.moduleName + " not init";
        }
        return OperateProvider.moduleName + " not init";
    }

    /**
     * Logs an error on every false result, so each guarded call made before init leaves a log
     * line.
     */
    public static boolean isInited() {
        boolean isInited = Initializer.isInitialized();
        if (!isInited) {
            Log.e(OperateProvider.moduleName, OperateProvider.moduleName + " not inited");
        }

        return isInited;
    }

    public static boolean isActivityValid(Activity activity) {
        boolean valid = AlChecker.isActivityValid(activity);
        if (!valid) {
            Log.e(OperateProvider.moduleName, "Activity cannot be null or isFinishing");
        }

        return valid;
    }

    /**
     * The tip names the argument in the log, e.g. "TheeListener listener cannot be null".
     */
    public static boolean checkNotNull(Object object, String tip) {
        boolean notNull = object != null;
        if (!notNull) {
            Log.e(OperateProvider.moduleName, tip + " cannot be null");
        }

        return notNull;
    }

    public static boolean checkNotEmpty(String text, String tip) {
        // TextUtils.isEmpty treats null and "" alike, so a null game id fails here too.
        boolean notEmpty = !TextUtils.isEmpty(text);
        if (!notEmpty) {
            Log.e(OperateProvider.moduleName, tip + " cannot be empty");
        }

        return notEmpty;
    }

    public static void autoLogin(Activity activity, TheeDataListener<TheeUser> listener) {


        // Uses the same guards and failure result as login, then calls loginWithOptions with true.
        if (!checkNotNull(listener, "TheeDataListener<TheeUser> listener")) {
            return;
        }
        if (!isActivityValid(activity) || !isInited()) {
            listener.onResult(false, 6, getNotInitTip(activity),
                    new TheeUser());
            return;
        }
        activity.runOnUiThread(() -> {
            ApiAccount.loginWithOptions(activity, true, listener);
        });
    }
    /**
     * 退出当前游戏帐号。
     */
    public static void logout() {
        // Before init this returns with no effect and no callback.
        if (!isInited()) {
            return;
        }
        ApiAccount.cancelLogin();
    }

    public static TheeUser getCurrentUser() {
        // Returns an empty TheeUser instead of null, both before init and when no user info is
        // stored. Otherwise it builds one from the stored account and token.
        if (!isInited()) {
            return new TheeUser();
        }
        UserInfoEntity userInfo = OperateProvider.getInstance().getUserProvider().getUserInfo();
        if (userInfo == null) {
            return new TheeUser();
        }
        return new TheeUser(userInfo.getAccount(),
                userInfo.getToken());
    }

    public static boolean isLoggedIn() {
        if (!isInited()) {
            return false;
        }
        UserInfoEntity userInfo = OperateProvider.getInstance().getUserProvider().getUserInfo();
        // Logged in means stored user info with a non-empty token. An account without a token
        // counts as logged out.
        return userInfo != null && !TextUtils.isEmpty(userInfo.getToken());
    }


    //发起支付
    public static void recharge(Activity activity, TheeOrder order, final TheeListener listener) {
        // A missing listener or an invalid activity fails silently. Only the not-initialized case
        // reaches the listener, with code 6. The order argument is not checked here.
        if (!checkNotNull(listener, "TheeListener listener") || !isActivityValid(activity)) {

            return;
        }
        if (!isInited()) {
            listener.onResult(false, 6, getNotInitTip(activity));
            return;
        }
        activity.runOnUiThread(() -> ApiRecharge.getInstance().startRecharge(activity, order, listener));
    }


    public static void setUserData(final String userData) {
        if (!isInited()) {
            return;
        }
        OperateProvider.getInstance().getUserProvider().setUserData(userData);
    }


    public static void sendRoleInfo(TheeRoleInfo info, TheeListener listener) {
        // Passes the arguments straight to the SendRoleInfo singleton with no init or null check
        // in this class.
        SendRoleInfo.getInstance().send(info, listener);
    }

    public static void quitGame(final Activity activity, final TheeOperate.OnQuitGameListener listener) {
        // Any bad argument returns silently. The request is posted to the UI thread because
        // QuitGame builds a dialog.
        if (!isActivityValid(activity) || !isInited() || !checkNotNull(listener, "TheeOptions.OnQuitGameListener")) {

            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                QuitGame.requestQuitGame(activity, listener);
            }
        });
    }

    public static void exit(Activity activity) {
        // The IM connection is disconnected and HostService stopped only for a non-null activity.
        // App.forceQuit runs in both cases.
        if (activity != null) {
            IMContext.getInstance().disconnect();
            Intent intent = new Intent(activity, HostService.class);
            activity.stopService(intent);
        }
        App.forceQuit(activity);
    }
}
