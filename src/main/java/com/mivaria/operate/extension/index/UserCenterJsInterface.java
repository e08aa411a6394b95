/*
 * Bridges JavaScript running in the user-center web page to native Android actions: navigation,
 * closing the panel, coupons, logout, image and feedback pages, account switching and page
 * updates. WebView calls these methods on its own bridge thread, so most of them post their work
 * to the activity's UI thread before touching views or dialogs. Both account-switch paths fetch
 * the game accounts, may first set a default account through LoginModel, and end in one of the
 * private logout overloads. Those overloads copy the chosen user into both the UserProvider and
 * the UserTemporarilyProvider before ApiAccount.logout() runs.
 */
package com.mivaria.operate.extension.index;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.webkit.JavascriptInterface;

import com.mivaria.operate.account.AccountsEntity;
import com.mivaria.operate.account.AccountsSelectorCloseDialog;
import com.mivaria.operate.account.AccountsSelectorDialog;
import com.mivaria.operate.account.ApiAccount;
import com.mivaria.operate.account.LoginEntity;
import com.mivaria.operate.account.LoginModel;
import com.mivaria.operate.account.PlatformUserInfoEntity;
import com.mivaria.operate.account.UserInfoEntity;
import com.mivaria.operate.account.UserProvider;
import com.mivaria.operate.account.UserTemporarilyProvider;
import com.mivaria.operate.component.FullscreenImgDialog;
import com.mivaria.operate.coupon.couppop.CouponFloat;
import com.mivaria.operate.impl.GameTool;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.report.EventId;
import com.mivaria.operate.report.EventReport;
import com.mivaria.operate.support.ActivityExt;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.app.AbsDialog;
import com.mivaria.operate.support.app.ConfirmDialog;
import com.mivaria.operate.support.app.OnPreventMultipleClickListener;
import com.mivaria.operate.support.app.ProgressDialog;
import com.mivaria.operate.support.component.webview.AlWebView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the activity, web view and root view that the bridge methods act on; the page reaches
 * these methods through the WebView JavaScript bridge.
 */
public class UserCenterJsInterface {

    private final AlWebView alWebView;
    private final Activity activity;
    private final View rootView;

    public UserCenterJsInterface(Activity activity, AlWebView alWebView, View rootView) {
        this.activity = activity;
        this.alWebView = alWebView;
        this.rootView = rootView;
    }

    /**
     * Acts like a back key for the page: it steps back through the web view's history, and only
     * when no history is left does it close the whole user center.
     */
    @JavascriptInterface
    public void goBack() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // canGoBack() is queried on the UI thread because WebView state must be read
                // there.
                AlLog.v("[FAB] ### can go back?: %s", alWebView.canGoBack());
                if (alWebView.canGoBack()) {
                    alWebView.goBack();
                } else {
                    UserCenterNewHandler.hideUserCenter(activity);
                }
            }
        });
    }

    /**
     * Called by the page once its content is ready, so the native placeholder covering the web
     * view is removed from layout.
     */
    @JavascriptInterface
    public void hidePlaceholder() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                UserCenterNewHandler.setPlaceholderVisibility(rootView, View.GONE);
            }
        });
    }

    @JavascriptInterface
    public void hideWindow() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                UserCenterNewHandler.hideUserCenter(activity);
            }
        });
    }


    /**
     * Generic dispatcher that takes a JSON string such as {"name":"openCoupPop","args":{...}} and
     * routes it by name to CouponFloat. If the "name" key is missing, optString yields an empty
     * string, so the switch takes the default branch. Malformed JSON is caught and logged, and a
     * reply is still returned. The reply is the serialized ret object, which none of the cases
     * writes into.
     */
    @JavascriptInterface
    public String invoke(String json) {
        JSONObject ret = new JSONObject();
        try {
            JSONObject object = new JSONObject(json);
            JSONObject args = object.optJSONObject("args");
            String name = object.optString("name");
            AlLog.v("[userJs] invoke native method: %s", object);
            object.optJSONObject("callbacks");
            switch (name) {
                case "addCoupon":
                    // addCoupon goes through showIfEnabled, so the coupon float may stay hidden,
                    // while openCoupPop below shows it without that check.
                    CouponFloat.getInstance().showIfEnabled(activity, args);
                    break;
                case "openCoupPop":
                    CouponFloat.getInstance().show(activity, args);
                    break;
                default:
                    AlLog.v("[userJs] method not support");

            }
        } catch (JSONException e) {
            AlLog.e(e, "this is a userJs invoke method exception: %s", e.getMessage());
        }
        String result = ret.toString();
        AlLog.v("[userJs] end invoke method: %s", result);
        return result;
    }

    /**
     * Asks the user to confirm before logging out; nothing changes unless the positive button is
     * pressed.
     */
    @JavascriptInterface
    public void logoutClick() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new ConfirmDialog(activity, new AbsDialog.Builder()
                        .positiveButton(Res.string("thee_ope_uc_action_logout"), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // On confirm the dialog is dismissed first, then the account state
                                // is reset and the "minetab_quit" event is reported.
                                dialog.dismiss();
                                ApiAccount.reset();
                                EventReport.reportEvent("minetab_quit");
                            }
                        })
                        .title(Res.string("thee_ope_uc_logout_warning_msg"))
                        .negativeButton(Res.string("thee_action_cancel"), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })).show();
            }
        });

    }

    /**
     * Shows the image at the given url in a fullscreen dialog and passes the web view's current
     * page url with it.
     */
    @JavascriptInterface
    public void openFullscreenImg(final String url) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new FullscreenImgDialog(activity, alWebView.getUrl(), url).show();
            }
        });
    }

    /**
     * Expects JSON with "title", "url" and "orientation"; missing keys become empty strings.
     */
    @android.webkit.JavascriptInterface
    public void openHtmlPage(String json) throws JSONException {
        // The JSON is parsed on the calling bridge thread before posting, so malformed input
        // throws JSONException back to the caller and nothing is posted to the UI thread.
        final JSONObject params = new JSONObject(json);
        activity.runOnUiThread(new Runnable() {
                                   @Override
                                   public void run() {
                                       // Any scheduled floater work is cancelled before the
                                       // feedback page opens; the null check covers the case where
                                       // no floater exists.
                                       if (GameTool.getInstance().getFloater() != null) {
                                           GameTool.getInstance().getFloater().cancelScheduled();
                                       }
                                       GtFeedbackFragment.openFeedback(activity, params.optString("title"), params.optString("url"), params.optString("orientation"));
                                   }

                               }
        );

    }

    /**
     * Opens the account selector so the user can switch to another game account. The login entity,
     * platform user info and current account are captured before the fetch, so the callbacks
     * compare against the account that was active when the switch began.
     */
    @JavascriptInterface
    public void switchAccount() {

        // Records the source attributes on EventId.EventAttribute so later login events are
        // attributed to the mine tab.
        EventId.EventAttribute.loginSource = Res.getString(Res.string("thee_ope_event_id_login_mine_tab"));
        EventId.EventAttribute.accountSource = Res.getString(Res.string("thee_ope_event_id_login_account_mine_tab_account"));
        // Broadcasts a close to any account selector dialog that is already open, so only one
        // selector is shown.
        AccountsSelectorCloseDialog.sendCloseBroadcast(OperateProvider.getInstance().getActivity());
        final LoginEntity loginEntity = OperateProvider.getInstance().getUserProvider().getLoginEntity();
        final PlatformUserInfoEntity userInfo = OperateProvider.getInstance().getUserProvider().getPlatformUserInfo();

        final LoginModel loginModel = new LoginModel();
        final String currentAccount = OperateProvider.getInstance().getUserProvider().getUserInfo().getAccount();
        final AlListener<AccountsEntity> listener = new AlListener<AccountsEntity>() {

            @Override
            public void onFinished(AlResult<AccountsEntity> result) {
                if (result.success()) {
                    AccountsSelectorCloseDialog.sendCloseBroadcast(OperateProvider.getInstance().getActivity());
                    EventId.EventAttribute.selectorSource = Res.getString(Res.string("thee_ope_event_id_login_account_mine_tab_account"));
                    final Activity activity = OperateProvider.getInstance().getActivity();
                    final AccountsSelectorDialog accountsSelectorDialog = new AccountsSelectorDialog(activity, Res.layout("thee_ope_account_selector_dialog_4change"), loginEntity.getToken(), userInfo, result.data(), true, new AlListener<Void>() {
                        @Override
                        public void onFinished(AlResult<Void> selectResult) {
                            final UserInfoEntity userInfoEntity = OperateProvider.getInstance().getUserProvider().getUserInfo();
                            // The default account is restored only when the user actually changed
                            // account and the fetched list contains a default account entity. In
                            // that case setDefaultAccount is called with currentAccount, the
                            // account that was active before the switch.
                            if (!currentAccount.equals(userInfoEntity.getAccount()) &&
                                    result.data().containDefaultAccountEntity() != null) {

                                new LoginModel().setDefaultAccount(loginEntity.getToken(), currentAccount, true, defaultResult -> {
                                    if (defaultResult.success()) {
                                        JSONObject json = defaultResult.data().json();
                                        // A response code of 0 means the server accepted the
                                        // default account, and only then does logout proceed; any
                                        // other code shows the server's message.
                                        if (json.optInt("code") == 0) {
                                            logout(userInfoEntity);
                                        } else {
                                            ActivityExt.toast(json.optString("message"));
                                        }
                                    } else {
                                        ActivityExt.toast(Res.getString(Res.string("thee_network_error_no_connection")));
                                    }
                                });
                            } else {
                                logout(userInfoEntity);
                            }
                        }
                    }){
                        // The selector can be closed with the back key but not by tapping outside
                        // it; its close button dismisses it and ignores repeated taps.
                        @Override
                        public void initViews() {
                            super.initViews();
                            this.setCancelable(true);
                            this.setCanceledOnTouchOutside(false);
                            this.findViewById(Res.id( "thee_ope_account_selector_close")).setOnClickListener(new OnPreventMultipleClickListener() {
                                @Override
                                public void OnPreventMultipleClick(View v) {
                                    dismiss();
                                }
                            });
                        }
                    };
                    // The FAB controller is told a dialog is showing before show(), and the flag
                    // is cleared again by the dismiss listener below.
                    OperateProvider.getInstance().getFabController().setDialogShowing(true);
                    accountsSelectorDialog.show();
                    accountsSelectorDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            OperateProvider.getInstance().getFabController().setDialogShowing(false);
                        }
                    });

                } else {
                    ActivityExt.toast(result.message());
                }
            }

        };
        // The whole flow starts here: the game accounts are fetched with the login token, and
        // everything above runs from that callback.
        loginModel.fetchGameAccounts(loginEntity.getToken(), listener);
    }


    /**
     * 切换小号
     */
    @JavascriptInterface
    public void switchAltAccount(final String data) throws JSONException {
        EventId.EventAttribute.accountSource = Res.getString(Res.string("thee_ope_event_id_login_account_manager_account"));
        final JSONObject args = new JSONObject(data);
        activity.runOnUiThread(() -> {
            final ProgressDialog progressDialog = ProgressDialog.show(activity, Res.string("thee_ope_loading"));
            final LoginEntity loginEntity = OperateProvider.getInstance().getUserProvider().getLoginEntity();
            LoginModel loginModel = new LoginModel();
            loginModel.fetchGameAccounts(loginEntity.getToken(), result -> {
                if (result.success()) {

                    AccountsEntity.AccountEntity defaultEntity = result.data().containDefaultAccountEntity();
                    // When a default account exists and the requested account differs from the
                    // current one, that existing default account is set again before logout.
                    // Otherwise logout runs at once.
                    if (defaultEntity != null && !args.optString("account").equals(OperateProvider.getInstance().getUserProvider().getUserInfo().getAccount())) {
                        new LoginModel().setDefaultAccount(loginEntity.getToken(), defaultEntity.account, true, defaultResult -> {
                            if (defaultResult.success()) {
                                JSONObject json = defaultResult.data().json();
                                if (json.optInt("code") == 0) {
                                    logout(args);
                                } else {
                                    ActivityExt.toast(json.optString("message"));
                                }
                            } else {
                                ActivityExt.toast(Res.getString(Res.string("thee_network_error_no_connection")));
                            }
                        });
                    } else {
                        logout(args);
                    }
                    // The progress dialog is dismissed as soon as the fetch result has been
                    // handled, without waiting for the setDefaultAccount callback.
                    progressDialog.dismiss();
                } else {
                    ActivityExt.toast(result.message());
                    progressDialog.dismiss();
                }
            });
        });
    }

    /**
     * Makes the chosen user the active one before logging out. The user provider is updated first,
     * so the temporary provider copies the login entity and platform info from it along with the
     * same user info. ApiAccount.logout() runs last, after both providers hold the new user.
     */
    private void logout(final UserInfoEntity userInfoEntity) {
        final UserProvider userProvider = OperateProvider.getInstance().getUserProvider();
        userProvider.setUserInfo(userInfoEntity);
        final UserTemporarilyProvider temporaryUserProvider = OperateProvider.getInstance().getTemporaryUserProvider();
        temporaryUserProvider.setLoginEntity(userProvider.getLoginEntity());
        temporaryUserProvider.setPlatformUserInfo(userProvider.getPlatformUserInfo());
        temporaryUserProvider.setUserInfo(userInfoEntity);
        ApiAccount.logout();
    }

    /**
     * Same sequence as the overload above, but the user is built from the "account" and "token"
     * keys of the page's JSON; missing keys become empty strings.
     */
    private void logout(final JSONObject args) {
        final UserInfoEntity userInfoEntity = new UserInfoEntity(args.optString("account"), args.optString("token"));
        final UserProvider userProvider = OperateProvider.getInstance().getUserProvider();
        userProvider.setUserInfo(userInfoEntity);
        final UserTemporarilyProvider temporaryUserProvider = OperateProvider.getInstance().getTemporaryUserProvider();
        temporaryUserProvider.setLoginEntity(userProvider.getLoginEntity());
        temporaryUserProvider.setPlatformUserInfo(userProvider.getPlatformUserInfo());
        temporaryUserProvider.setUserInfo(userInfoEntity);
        ApiAccount.logout();
    }

    /**
     * Passes the raw data string on to the FAB controller on the UI thread without parsing it.
     */
    @JavascriptInterface
    public void updatePage(final String data) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                OperateProvider.getInstance().getFabController().updatePage(data);
            }
        });
    }
}
