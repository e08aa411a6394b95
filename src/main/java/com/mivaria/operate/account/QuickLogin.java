/*
 * Runs one-key login through LoginNonPassword. prepare initialises the library and checks support,
 * startLogin opens its default UI, and a returned token goes to LoginPresenter.loginByQuick.
 * hackQuickLogin is registered once support is confirmed and hooked into the activity for each
 * login attempt. It is unhooked in the login callback or by release. loginWithToken replaces the
 * shared presenter's listener, so its listener receives the result of any flow on that presenter
 * that finishes afterwards.
 */
package com.mivaria.operate.account;

import android.app.Activity;

import com.mivaria.operate.account.onekey.api.Client;
import com.mivaria.operate.account.onekey.api.LoginNonPassword;
import com.mivaria.operate.account.onekey.api.LoginUiModel;
import com.mivaria.operate.account.onekey.api.Options;
import com.mivaria.operate.account.onekey.main.HackQuickLogin;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.report.OpeExpReport;
import com.mivaria.operate.support.ActivityExt;
import com.mivaria.operate.support.AlContext;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.app.ProgressDialog;
import com.mivaria.operate.support.data.DataListener;

public class QuickLogin {

    public final HackQuickLogin hackQuickLogin = new HackQuickLogin();

    /**
     * Initialisation is skipped when LoginNonPassword reports it is already initialized. Both
     * paths end in checkSupport, and the init callback moves on whatever code it returns.
     */
    public void prepare(
            final Activity activity,
            final AlListener<Void> listener,
            final DataListener<String> uiListener) {
        if (LoginNonPassword.isInitialized()) {
            checkSupport(activity, listener, uiListener);
        } else {
            LoginNonPassword.init(
                    new Options().debug(false).context(AlContext.appContext()),
                    new Client()
                            .channel(OperateProvider.getInstance().getChannelId())
                            .appKey(OperateProvider.getInstance().getConfigModel().quickLoginConfig.appKey),
                    (code, msg) -> {
                        AlLog.v("QuickLogin init: %s, %s", code, msg);
                        checkSupport(activity, listener, uiListener);
                    });
        }
    }

    public final void checkSupport(
            final Activity activity,
            final AlListener<Void> listener,
            final DataListener<String> uiListener) {
        LoginNonPassword.canSupport(
                (code, msg) -> {
                    AlLog.v("QuickLogin canSupport: %s, %s", code, msg);
                    // The listener is told first. Code 0 gives a successful result and then
                    // registers hackQuickLogin with uiListener, while any other code gives a
                    // failure carrying that code and message.
                    listener.onFinished(new AlResult<>((int) code, code == 0, msg));
                    if (code == 0) hackQuickLogin.register(activity, uiListener);
                });
    }

    /**
     * Hooks the activity before the library UI opens; the callback unhooks it after either
     * outcome. The dialog is dismissed here on failure and by the presenter chain on success.
     */
    public void startLogin(final Activity activity) {
        hackQuickLogin.hook(activity);
        final ProgressDialog pd = ProgressDialog.show(activity, Res.string("thee_ope_loading"));
        pd.show();
        LoginNonPassword.login(
                activity,
                (code, desc, user) -> {
                    AlLog.v("After quick login : %s, %s", code, desc);
                    if (code == 0) {
                        loginWithToken(
                                activity, pd, user.getToken(), user.getUid(), user.isRegister());
                    } else {
                        ActivityExt.toast(desc);
                        pd.dismiss();
                    }
                    hackQuickLogin.unhook(activity);
                },
                new LoginUiModel().useDefaultUi(true));
    }

    /**
     * Unhooks the activity without waiting for the login callback.
     */
    public void release(Activity activity) {
        hackQuickLogin.unhook(activity);
    }

    /**
     * Reports a failed token login under the function id login.auth.refresh_token, with the
     * failure's code and message.
     */
    public final void reportRefreshToken(Activity activity, AlResult<Void> result) {
        new OpeExpReport()
                .functionId("login.auth.refresh_token")
                .activity(activity)
                .code(result.code())
                .message(result.message())
                .report();
    }

    /**
     * Installs the presenter listener before starting loginByQuick, so this login's result reaches
     * it. Success goes to Login.onAuthResult, and failure is reported and shown as a toast. uid
     * and token are passed in the order loginByQuick expects.
     */
    public final void loginWithToken(
            final Activity activity,
            final ProgressDialog progressDialog,
            final String token,
            final String uid,
            final boolean isRegister) {
        LoginPresenter presenter = LoginPresenter.getInstance();
        presenter.setListener(
                new AlListener<Void>() {
                    @Override
                    public void onFinished(AlResult<Void> result) {
                        if (result.success()) {
                            Login.getInstance()
                                    .onAuthResult(result);
                        } else {
                            reportRefreshToken(activity, result);
                            ActivityExt.toast(result.message());
                        }
                    }
                });
        presenter.loginByQuick(progressDialog, uid, token, isRegister);
    }
}
