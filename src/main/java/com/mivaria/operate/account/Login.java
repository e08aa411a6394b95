/*
 * Central login state machine, reached through the single INSTANCE. Entry points set the public
 * flags and store the caller's listener. Each flow then runs through the agreement check, the
 * login-config request, quick-login preparation and the login dialog, with LoginPresenter
 * callbacks feeding onAuthResult. onAuthResult starts Startup on success and passes each result to
 * handleResult. handleResult delivers the result and decides from switchingAccount, quietLogin and
 * finished whether the listener is kept for a retry. The logout methods reset the same flags and
 * differ in how much stored user data they clear.
 */
package com.mivaria.operate.account;

import android.app.Activity;
import android.text.TextUtils;

import com.mivaria.operate.api.TheeDataListener;
import com.mivaria.operate.api.TheeOperate;
import com.mivaria.operate.api.TheeUser;
import com.mivaria.operate.extension.index.UserCenterNewHandler;
import com.mivaria.operate.main.ApiMain;
import com.mivaria.operate.main.initialize.Initializer;
import com.mivaria.operate.main.startup.Startup;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.report.EventId;
import com.mivaria.operate.report.EventReport;
import com.mivaria.operate.support.ActivityExt;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.app.ProgressDialog;
import com.mivaria.operate.support.persist.SdkPreference;

public class Login {

    /**
     * Eagerly created singleton. All flow state lives in its public fields, so overlapping flows
     * share one listener and one set of flags.
     */
    public static final Login INSTANCE = new Login();

    public static Login getInstance() {
        return INSTANCE;
    }

    /**
     * Set by loginWithPolicy. That method checks it, together with autoLoginInProgress, and
     * refuses a second concurrent call with code 2.
     */
    public boolean loginInProgress;
    public boolean quietLogin;
    /**
     * Once true, handleResult ignores further results until an entry point sets it back to false.
     */
    public boolean finished;
    public boolean switchingAccount;
    public boolean autoLoginInProgress;
    public TheeDataListener<TheeUser> listener;

    /**
     * LOGIN_SOURCE_KEY is the preference key read in showLoginDialog. The other constants are
     * values stored under it, and only APP_LOGIN_SOURCE_KEY is compared in this class.
     */
    public static final String LOGIN_SOURCE_KEY = "KEY_LOGIN_SOURCE";
    public static final String APP_LOGIN_SOURCE_KEY = "KEY_APP_LOGIN_SOURCE";
    public static final String PACKAGE_LOGIN_SOURCE_KEY = "KEY_PACKAGE_LOGIN_SOURCE";
    public static final String STORAGE_LOGIN_SOURCE_KEY = "KEY_STORAGE_LOGIN_SOURCE";
    public static final String MOBILE_LOGIN_SOURCE_KEY = "KEY_MOBILE_LOGIN_SOURCE";
    public static final String QUICK_LOGIN_SOURCE_KEY = "KEY_QUICK_LOGIN_SOURCE";
    public static final String AUTO_APP_LOGIN_SOURCE_KEY = "KEY_AUTO_APP_LOGIN_SOURCE";
    public static final String AUTO_LOGIN_SOURCE_KEY = "KEY_AUTO_LOGIN_SOURCE";

    /**
     * An explicit login counts as an account switch. A non-quiet call passes show=true, so
     * cancelling the login dialog produces no result (see showLoginDialog).
     */
    public void login(Activity activity, boolean quiet, TheeDataListener<TheeUser> listener) {
        switchingAccount = true;
        finished = false;
        this.listener = listener;
        quietLogin = quiet;
        requestLoginConfig(activity, !quiet);
    }

    public void autoLogin(TheeDataListener<TheeUser> listener) {
        autoLoginInProgress = true;
        switchingAccount = false;
        finished = false;
        this.listener = listener;

        // A stored token means an earlier login, so the presenter retries with that token and no
        // UI is shown.
        LoginEntity entity = OperateProvider.getInstance().getUserProvider().getLoginEntity();
        if (!TextUtils.isEmpty(entity.getToken())) {
            EventId.EventAttribute.loginType = Res.getString(Res.string("thee_ope_event_id_login_auto_login"));
            LoginPresenter presenter = LoginPresenter.getInstance();
            presenter.setListener(loginResult -> {

                if (loginResult.success()) {
                    // After a successful token login the provider switch is turned off, so
                    // LoginBeforeHandle.showAgreement then skips its dialog.
                    OperateProvider.getInstance().setEnabled(false);
                } else {
                    // Code 5 from the presenter clears the stored login and is reported as code 1
                    // with a storage-permission message.
                    if (loginResult.code() == 5) {
                        OperateProvider.getInstance().getUserProvider().clearLogin();
                        onAuthResult(new AlResult<>(1, false, Res.string("thee_ope_account_storage_permission")));
                        return;
                    } else {
                        OperateProvider.getInstance().getUserProvider().clearLogin();
                        TransparentLogin transparentLogin = new TransparentLogin();
                        // When transparent login is available it takes over, and onAuthResult is
                        // not called from this callback.
                        if (transparentLogin.isLoginEnabled()) {
                            transparentLogin.checkPolicyAuth();
                            return;
                        }

                    }
                }
                onAuthResult(loginResult);
            });
            presenter.autoLogin(entity.getToken());
        } else {
            TransparentLogin transparentLogin = new TransparentLogin();
            if (transparentLogin.isLoginEnabled()) {
                transparentLogin.checkPolicyAuth();
            } else {
                // With no token and no transparent login, the flow fails at once with code 3.
                onAuthResult(new AlResult<>(3, false, Res.string("thee_ope_account_validate_login_failure")));
            }
        }
    }

    /**
     * On success, Startup runs with the provider's current activity before the listener is told.
     */
    public void onAuthResult(AlResult<Void> loginResult) {
        if (loginResult.success()) {
            Startup.start(OperateProvider.getInstance().getActivity());
        }
        handleResult(loginResult);
    }

    public final void handleResult(AlResult<Void> authResult) {
        // Stops a second delivery once this flow has produced a final result.
        if (finished) return;
        if (listener != null) {
            if (authResult.success()) {
                finished = true;
                // The listener is taken and cleared before it is called, so a re-entrant
                // handleResult during the callback finds no listener.
                TheeDataListener<TheeUser> theeOperateListener = listener;
                listener = null;
                UserInfoEntity userInfo = OperateProvider.getInstance().getUserProvider().getUserInfo();
                // Account and token are read from the UserProvider's stored user info.
                TheeUser theeUser = new TheeUser(userInfo.getAccount(), userInfo.getToken());
                resetLoginState();
                theeOperateListener.onResult(true, 0, authResult.message(), theeUser);
                OperateProvider.getInstance().getUserProvider().onLoginSuccess();
                Initializer.markInitialized();
                // Only a visible account switch notifies the global user listener's onSwitch, and
                // it does so after the caller's listener.
                if (switchingAccount && !quietLogin) {
                    if (TheeOperate.getUserListener() != null) {
                        TheeOperate.getUserListener().onSwitch(theeUser);
                    }
                }
                EventReport.reportLogin();
            } else {
                resetLoginState();
                Initializer.markInitialized();
                //切换账号的情况下才这样处理
                //否则就当成登录失败
                if (switchingAccount && !quietLogin) {
                    // During a visible switch the failure is reported, but listener and finished
                    // stay unchanged. A later retry can therefore still deliver success to this
                    // caller.
                    listener.onResult(false, authResult.code(), authResult.message(), new TheeUser());
                } else {
                    // Any other failure is final: the listener is detached and later results are
                    // ignored.
                    finished = true;
                    TheeDataListener<TheeUser> theeOperateListener = listener;
                    listener = null;
                    theeOperateListener.onResult(false, authResult.code(), authResult.message(), new TheeUser());
                }
            }
        }
    }

    public final void resetLoginState() {
        loginInProgress = false;
        autoLoginInProgress = false;
        Initializer.markInitialized();
    }

    /**
     * Prepares state for a switch driven elsewhere. Nothing is shown or requested here, and the
     * next handleResult delivers to this listener.
     */
    public void startSwitch(TheeDataListener<TheeUser> listener) {
        switchingAccount = true;
        finished = false;
        this.listener = listener;
        quietLogin = false;
    }

    public void loginWithPolicy(Activity activity, TheeDataListener<TheeUser> listener) {
        // Example: a call made while autoLogin is still waiting gets code 2 at once, and the first
        // flow's listener is left as it was.
        if (loginInProgress || autoLoginInProgress) {
            listener.onResult(false, 2, Res.getString(Res.string("thee_ope_account_login_on")), new TheeUser());
            return;
        }
        // Already logged in: the call succeeds at once from stored user info, without touching
        // loginInProgress or the stored listener.
        if (TheeOperate.isLogin()) {
            UserInfoEntity userInfo = OperateProvider.getInstance().getUserProvider().getUserInfo();
            TheeUser theeUser = new TheeUser(userInfo.getAccount(), userInfo.getToken());
            OperateProvider.getInstance().getUserProvider().onLoginSuccess();
            listener.onResult(true, 0, Res.getString(Res.string("thee_ope_account_login_success")), theeUser);
            return;
        }
        loginInProgress = true;
        finished = false;
        this.listener = listener;
        EventId.EventAttribute.policyLoginType = Res.getString(Res.string("thee_ope_event_id_policy_default_login"));
        UserTemporarilyProvider temporarilyProvider =OperateProvider.getInstance().getTemporaryUserProvider();
        // A temporary user is copied into the main UserProvider (login entity, platform info, user
        // info) and counts as a successful login, with no request made.
        if (temporarilyProvider.hasUser()){
            UserProvider userProvider = OperateProvider.getInstance().getUserProvider();
            userProvider.setLoginEntity(temporarilyProvider.getLoginEntity());
            userProvider.setPlatformUserInfo(temporarilyProvider.getPlatformUserInfo());
            userProvider.setUserInfo(temporarilyProvider.getUserInfo());
            onAuthResult(AlResult.OK);
        }else{
            UserProvider userProvider = OperateProvider.getInstance().getUserProvider();
            LoginEntity entity = userProvider.getLoginEntity();
            String token = entity.getToken();
            if (!TextUtils.isEmpty(token)) {
                ProgressDialog progress = ProgressDialog.show(activity, Res.string("thee_ope_loading"));
                progress.show();
                //上次登录过，所以直接用上次那个走登录
                LoginPresenter presenter = LoginPresenter.getInstance();
                // Presenter results go straight to onAuthResult. The presenter listener is shared,
                // so setting it here replaces any earlier one.
                presenter.setListener(this::onAuthResult);
                presenter.loginWithUser(progress, token, entity.isRegister(), userProvider.getPlatformUserInfo());
            } else {
                //显示协议
                LoginBeforeHandle.showAgreement(activity, result -> {
                    if (result.success()) {
                        requestLoginConfig(activity, false);
                    } else {
                        // Code 5 comes from the agreement's kill_process action and exits the game
                        // instead of reporting to the listener.
                        if (result.code() == 5) {
                            //退出
                            ApiMain.exit(OperateProvider.getInstance().getActivity());
                        } else {
                            // Declining clears loginInProgress and reports code 1 directly to the
                            // listener, without going through handleResult.
                            loginInProgress = false;
                            listener.onResult(false, 1, result.message(), new TheeUser());
                        }
                    }
                });
            }
        }

    }

    /**
     * 请求登录配置
     */
    public final void requestLoginConfig(Activity activity, boolean show) {
        // The progress dialog is dismissed after the config callback has run, on both success and
        // failure.
        ProgressDialog progress = ProgressDialog.show(activity, Res.string("thee_ope_loading"));
        progress.show();
        LoginBeforeHandle.fetchLoginConfig(configResult -> {
            if (configResult.success()) {
                showQuickLogin(activity, show, configResult.data());
            } else {
                // A config failure becomes code 3 and carries the server message.
                onAuthResult(new AlResult<>(3, false, configResult.message()));
            }
            progress.dismiss();
        });
    }

    /**
     * 显示一键登录
     */
    public final void showQuickLogin(Activity activity, boolean show, LoginConfigEntity entity) {
        QuickLogin quickLogin = new QuickLogin();
        // No one-key entry is configured, so the dialog is shown at once with quick login still
        // marked available and an asterisk placeholder for the phone.
        if (TextUtils.isEmpty(entity.onekeyEntry)) {
            showLoginDialog(activity, show, entity, quickLogin, true, "***********");
        } else {
            // 一键登录的入口有配置
            quickLogin.prepare(activity,
                    result -> {
                        // This callback handles only a failed preparation, showing the dialog with
                        // quick login disabled and no phone. A successful preparation shows the
                        // dialog from the second callback, using the returned phone or the
                        // asterisk placeholder when it is empty.
                        if (!result.success()) {
                            showLoginDialog(activity, show, entity, quickLogin, false, "");
                        }
                    }, (status, token, phone) -> showLoginDialog(activity, show, entity, quickLogin, true, TextUtils.isEmpty(phone) ? "***********" : phone));
        }
    }

    /**
     * 显示登录弹窗
     */
    public final void showLoginDialog(Activity activity,
                                 boolean show,
                                 LoginConfigEntity entity,
                                 QuickLogin quickLogin,
                                 boolean quickLoginCanDo,
                                 String phone) {
        LoginDialog loginDialog = new LoginDialog(activity, entity, quickLogin, quickLoginCanDo, phone);
        // Replaces the presenter's shared listener. A failed attempt only toasts and leaves the
        // dialog open for another try, so no failure reaches handleResult from here.
        LoginPresenter.getInstance().setListener(loginResult -> {
            if (loginResult.success()) {
                // 登录成功
                onAuthResult(loginResult);
            } else {
                String from = SdkPreference.get(LOGIN_SOURCE_KEY, "");
                //当应用内登录失败的时候不需要提示
                if (!from.equals(APP_LOGIN_SOURCE_KEY)) {
                    ActivityExt.toast(loginResult.message());
                }
            }
        });

        // Quick-login resources are released on every dismissal, whether after success or after
        // cancel.
        loginDialog.setOnDismissListener(dialog -> quickLogin.release(activity));
        loginDialog.setOnCancelListener(d -> {
            // With show=true (a non-quiet login()), cancelling just closes the dialog; otherwise
            // it ends the flow with code 1.
            if (show) return;
            onAuthResult(new AlResult<>(1, false, Res.string("thee_ope_account_login_user_cancelled")));
        });
        loginDialog.show();
    }

    /**
     * Full logout: clears the stored login, stops the provider's anti controller, hides the user
     * centre and drops the temporary user.
     */
    public void logout() {
        resetLoginState();
        switchingAccount = false;
        UserProvider userProvider = OperateProvider.getInstance().getUserProvider();
        userProvider.clearLogin();
        userProvider.afterLogout();
        if (TheeOperate.getUserListener() != null) {
            TheeOperate.getUserListener().onLogout();
        }
        OperateProvider.getInstance().getAntiController().stop();
        //关闭用户中心悬浮窗
        UserCenterNewHandler.hideUserCenter(OperateProvider.getInstance().getActivity());
        //退出登录，清除临时账户数据
        OperateProvider.getInstance().getTemporaryUserProvider().clear();
    }

    /**
     * Same steps as logout, but only the session is cleared and the temporary user is kept.
     */
    public void logoutSoft() {
        resetLoginState();
        switchingAccount = false;
        UserProvider userProvider = OperateProvider.getInstance().getUserProvider();
        userProvider.clearSession();
        userProvider.afterLogout();
        if (TheeOperate.getUserListener() != null) {
            TheeOperate.getUserListener().onLogout();
        }
        OperateProvider.getInstance().getAntiController().stop();
        //关闭用户中心悬浮窗
        UserCenterNewHandler.hideUserCenter(OperateProvider.getInstance().getActivity());
    }

    /**
     * Same steps as logout, but calls clearData on the UserProvider instead of clearLogin.
     */
    public void logoutClearingData() {
        resetLoginState();
        switchingAccount = false;
        UserProvider userProvider = OperateProvider.getInstance().getUserProvider();
        userProvider.clearData();
        userProvider.afterLogout();
        if (TheeOperate.getUserListener() != null) {
            TheeOperate.getUserListener().onLogout();
        }
        OperateProvider.getInstance().getAntiController().stop();
        //关闭用户中心悬浮窗
        UserCenterNewHandler.hideUserCenter(OperateProvider.getInstance().getActivity());
        //退出登录，清除临时账户数据
        OperateProvider.getInstance().getTemporaryUserProvider().clear();
    }

}
