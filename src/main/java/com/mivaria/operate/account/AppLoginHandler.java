/*
 * Launches the vending app's OAuth activity for a fragment and turns its answer into an SDK login.
 * startVendingAppOauth sends an explicit intent with the game id and a trace string.
 * handleOauthResult, fed from the fragment's onActivityResult, stores the returned ids and logs in
 * with the returned uid and token on success, or dismisses the loading dialog on a cancelled or
 * any other result. Each matched result finishes the host activity, and both unexpected result
 * codes and failed token logins are sent as exception reports that carry the vending app version.
 */
package com.mivaria.operate.account;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;

import com.mivaria.operate.action.FromPathBuilder;
import com.mivaria.operate.api.TheeOperate;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.report.OpeExpReport;
import com.mivaria.operate.support.ActivityExt;
import com.mivaria.operate.support.AlChecker;
import com.mivaria.operate.support.AlContext;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.App;
import com.mivaria.operate.support.Misc;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.app.ProgressDialog;

/**
 * 处理vending的本地登录
 */
class AppLoginHandler {

    /**
     * Checked by handleOauthResult, which ignores results with any other request code; the silent
     * handler uses the same value, 520.
     */
    public static final int REQUEST_CODE = 520;

    public void startVendingAppOauth(Fragment fragment, String action) {
        Intent intent = new Intent(action) ;
        // setPackage makes the intent explicit, so only the vending package's activity for this
        // action can answer it.
        intent.setPackage("com.ssbq.vending") ;
        intent.putExtra("game_key", TheeOperate.getOptions().getGameId()) ;

        FromPathBuilder builder = new FromPathBuilder();
        intent.putExtra("intent_external_trace",
                builder.append(Res.getString(Res.string("thee_ope_vending_app_from_login"))).build()) ;
        Activity activity = fragment.getActivity() ;
        AlLog.v("Use App Intent, action=[%s], extra=[%s]", intent.getAction(), intent.getExtras());
        // With an invalid activity nothing is launched, and only a log line is written.
        if(AlChecker.isActivityValid(activity)) {
            try {
                // If the launch throws, for example because the vending app is missing, the error
                // is reported and the launch ends as a cancelled one: the loading dialog goes and
                // the host finishes.
                fragment.startActivityForResult(intent, REQUEST_CODE);
                // The transition animations come from the AlContext options and are applied right
                // after the launch.
                AlContext.Options options = AlContext.options() ;
                activity.overridePendingTransition(options.startInAnim, options.startOutAnim);
            } catch (Exception e) {
                e.printStackTrace();

                new OpeExpReport()
                        .functionId("operate.action.launch_vending")
                        .intent(intent)
                        .exception(e)
                        .page(activity.getClass().getSimpleName())
                        .report();
                fragment.onActivityResult(REQUEST_CODE, Activity.RESULT_CANCELED, null);
            }
        }else {
            AlLog.v("Use App Intent, startVendingAppOauth activity invalid") ;
        }
    }

    /**
     * Reports a failed token login under the stage refresh, with the result's code and message, as
     * distinct from the parse-stage report for a bad vending result.
     */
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
     * 处理vending的本地登录回调结果
     */
    public void handleOauthResult(Activity activity, ProgressDialog progressDialog, int requestCode, int resultCode, Intent intent) {
        AlLog.v("After App Oauth: requestCode: %s, resultCode: %s", requestCode, resultCode);
        if(null != intent) {
            AlLog.v("Bundle Content: %s", Misc.toString(intent.getExtras()));
        }

        // Set only by the unexpected-result branch, so RESULT_OK and RESULT_CANCELED never produce
        // the parse report.
        boolean vendingFault = false;

        if (requestCode == REQUEST_CODE) {
            // Success needs both RESULT_OK and an intent. RESULT_OK with a null intent is not
            // RESULT_CANCELED either, so it falls to the last branch and is reported as a fault.
            if (resultCode == Activity.RESULT_OK && intent != null) {
                // The ids from the vending result are stored before the token login starts.
                OperateProvider.getInstance().setVendingIds(intent.getStringExtra("ids"));
                loginWithToken(activity, progressDialog,
                        intent.getStringExtra("uid"), intent.getStringExtra("token"));
                // finish is called right after loginWithToken returns, not from its listener, so
                // the login outcome arrives while the host activity is already finishing.
                activity.finish();
            } else if (resultCode == Activity.RESULT_CANCELED) {
                if (null != progressDialog) {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }
                activity.finish();
            } else {
                if (null != progressDialog) {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }
                vendingFault = true;
                activity.finish();
            }
        }

        if (vendingFault) {
            new OpeExpReport()
                    .functionId("login.auth.refresh_token")
                    .intent(intent)
                    .code(resultCode)
                    .attr("vending_app_version", App.vendingAppVersionName())
                    .attr("stage", "parse")
                    .report();
        }

    }


    /**
     * Replaces the LoginPresenter singleton's listener, then starts loginByApp with the dialog,
     * uid and token. Only a success reaches Login.onAuthResult; a failure is reported with the
     * given activity and shown as a toast.
     */
    public final void loginWithToken(Activity activity, ProgressDialog progressDialog, String uid, String token) {
        LoginPresenter presenter = LoginPresenter.getInstance();
        presenter.setListener(result -> {
            if (result.success()) {
                Login.getInstance().onAuthResult(result);
            } else {
                reportRefreshFailure(activity, result);
                ActivityExt.toast(result.message());
            }
        });
        presenter.loginByApp(progressDialog, uid, token);
    }
}
