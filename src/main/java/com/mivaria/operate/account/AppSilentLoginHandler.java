/*
 * Runs a silent login through the vending app's route activity and falls back when that fails.
 * startSilentAuth launches only for a valid activity and a vending version code of at least 12;
 * otherwise it goes straight to finishWithFailure. handleSilentResult accepts a result with
 * extras, stores the ids when the vending code is 0 and passes the auth code to loginWithAuthCode,
 * which logs in through LoginPresenter. The other failures end in fallbackToTransparentLogin,
 * which starts a storage-based TransparentLogin when it is configured and the provider has
 * started; if not, finishWithFailure finishes the activity and reports AlResult.BAD to Login.
 */
package com.mivaria.operate.account;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.report.OpeExpReport;
import com.mivaria.operate.support.AlChecker;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.App;
import com.mivaria.operate.support.Misc;

import org.json.JSONObject;

/**
 * 静默登录，无UI
 */
class AppSilentLoginHandler {

    /**
     * Same value, 520, as the app login handler; only results carrying it are handled here.
     */
    public static final int REQUEST_CODE = 520;
    /**
     * Older vending apps are not asked: for example, version code 11 goes straight to
     * finishWithFailure.
     */
    public static final int MIN_VENDING_VERSION_CODE = 12;

    /**
     * 通过vending进行静默授权
     */
    public void startSilentAuth(Fragment fragment) {
        Activity activity = fragment.getActivity() ;
        Intent intent = new Intent("com.ssbq.vending.action.ROUTE") ;
        if(AlChecker.isActivityValid(activity) && App.vendingAppVersionCode() >= MIN_VENDING_VERSION_CODE) {
            try {
                intent.setPackage("com.ssbq.vending") ;
                // The payload looks like
                // {"router":"login/silent_auth","params":{"game_key":"<gameId as text>"}} and
                // travels as a JSON string in the data extra.
                JSONObject root = new JSONObject();
                JSONObject params = new JSONObject();
                params.put("game_key", String.valueOf(OperateProvider.getInstance().getConfigModel().gameId));
                root.put("router", "login/silent_auth");
                root.put("params", params);

                intent.putExtra("data", root.toString());
                fragment.startActivityForResult(intent, REQUEST_CODE);
            } catch (Throwable e) {
                AlLog.e(e, " exception: %s", e.getMessage());
                fallbackToTransparentLogin(activity);
                new OpeExpReport().functionId("operate.action.launch_vending")
                    .intent(intent)
                    .exception(e)
                    .attr("type", "silent")
                    .page(activity.getClass().getSimpleName())
                    .report();
            }

        }else {
            finishWithFailure(activity);
            AlLog.v("Use App Intent, startVendingAppOauth activity invalid") ;
        }
    }

    /**
     * 满足条件时改用透明登录，否则以失败结束
     */
    public final void fallbackToTransparentLogin(Activity activity) {
        // Storage login is tried only when the config enables storageLogin and the provider
        // reports that it has started. The host is finished first, and Login is not notified from
        // this branch.
        if (OperateProvider.getInstance().getConfigModel().login.storageLogin
                && OperateProvider.getInstance().isStarted()) {
            if (AlChecker.isActivityValid(activity)) {
                activity.finish();
            }
            new TransparentLogin().loginByStorage();
        } else {
            finishWithFailure(activity);
        }
    }

    /**
     * 静默登录终止
     */
    public final void finishWithFailure(Activity activity) {
        // The validity check lets this run after the host is already finished or gone; the BAD
        // result goes to Login either way.
        if (AlChecker.isActivityValid(activity)) {
            activity.finish();
        }
        Login.getInstance().onAuthResult(AlResult.BAD);
    }

    public final void reportRefreshFailure(Activity activity, AlResult<Void> result) {
        new OpeExpReport()
                .functionId("login.auth.refresh_token")
                .activity(activity)
                .code(result.code())
                .message(result.message())
                .attr("vending_app_version", App.vendingAppVersionName())
                .attr("stage", "refresh")
                .report();
    }

    /**
     * 处理vending的本地静默登录回调结果
     */
    public void handleSilentResult(Activity activity, int requestCode, int resultCode, Intent intent) {
        AlLog.v("After App Oauth: requestCode: %s, resultCode: %s", requestCode, resultCode);
        if (intent != null) {
            AlLog.v("Bundle Content: %s", Misc.toString(intent.getExtras()));
        }

        boolean vendingFault = false;
        if (requestCode == REQUEST_CODE) {
            // Bundle.getInt returns 0 for a missing key, so a result without a code extra counts
            // as vending code 0.
            if (resultCode == Activity.RESULT_OK && intent != null && intent.getExtras() != null) {
                Bundle bundle = intent.getExtras();
                int vendingCode = bundle.getInt("code");
                if (vendingCode == 0) {
                    OperateProvider.getInstance().setVendingIds(intent.getStringExtra("ids"));
                }
                loginWithAuthCode(activity, vendingCode, intent.getStringExtra("auth_code"));
                // finish follows the start of the login, and the listener can run later; a
                // fallback from there checks the activity before finishing it.
                activity.finish();
            } else {
                // vending未返回成功结果
                fallbackToTransparentLogin(activity);
                // Reached on RESULT_CANCELED, on RESULT_OK without an intent or extras, and on any
                // other code; each case falls back and is reported with the stage parse.
                vendingFault = true;
            }
        }

        if (vendingFault) {
            new OpeExpReport()
                .functionId("login.auth.refresh_token")
                .intent(intent)
                .code(resultCode)
                .attr("type", "silent")
                .attr("vending_app_version", App.vendingAppVersionName())
                .attr("stage", "parse")
                .report();
        }
    }

    /**
     * A non-zero vending code falls back without any network login.
     */
    public final void loginWithAuthCode(Activity activity, int vendingCode, String authCode) {
        if (vendingCode == 0) {
            LoginPresenter presenter = LoginPresenter.getInstance();
            presenter.setListener(result -> {
                if (result.success()) {
                    // On success the provider is switched off with setEnabled(false) before the
                    // result reaches Login; a failed login falls back instead of reporting to
                    // Login directly.
                    OperateProvider.getInstance().setEnabled(false);
                    Login.getInstance().onAuthResult(result);
                } else {
                    fallbackToTransparentLogin(activity);
                }
            });
            presenter.loginWithSource("1", authCode, "KEY_AUTO_APP_LOGIN_SOURCE");
        } else {
            // vending返回非0结果码
            fallbackToTransparentLogin(activity);
        }
    }


}
