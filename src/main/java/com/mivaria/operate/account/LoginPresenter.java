/*
 * Runs the account login flow: each login method calls LoginModel, and on success onLoginSuccess
 * stores the LoginEntity. fetchUserInfo then loads the platform profile, and checkLoginState runs
 * the getAntiController check. After that, selectAccount or loginWithUser picks a game account,
 * either at once, through the default-account bubble, or with AccountsSelectorDialog. The fields
 * token, userInfo and register carry the session between these asynchronous steps. They are
 * written once the profile loads and read by the account-selection methods. Every outcome goes to
 * finishListener, so setListener must be called before any login starts; most failures arrive as
 * code 3 with the server message.
 */
package com.mivaria.operate.account;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Handler;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.m.channel.XBoxUtils;
import com.mivaria.operate.anti.AdultStatusProvider;
import com.mivaria.operate.anti.AgaHandle;
import com.mivaria.operate.api.TheeOperate;
import com.mivaria.operate.component.BannerNotification;
import com.mivaria.operate.extension.fab.FabController;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.report.EventId;
import com.mivaria.operate.report.EventReport;
import com.mivaria.operate.support.ActivityExt;
import com.mivaria.operate.support.AlContext;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.app.OnPreventMultipleClickListener;
import com.mivaria.operate.support.app.ProgressDialog;
import com.mivaria.operate.support.component.progress.CircleProgressController;
import com.mivaria.operate.support.network.NetworkImageLoader;
import com.mivaria.operate.support.network.NetworkImageView;
import com.mivaria.operate.support.network.Response;
import com.mivaria.operate.support.persist.SdkPreference;
import com.mivaria.operate.support.persist.SdkSerialize;

import org.json.JSONException;
import org.json.JSONObject;

class LoginPresenter {

    /**
     * Result code from sendSms that makes sendCode call showLoginMessage instead of starting the
     * countdown.
     */
    public static final int SMS_VERIFY_CODE         = 100002;
    /**
     * Preference key where loginByMobile saves the account after a successful SMS login.
     */
    public static final String LAST_LOGIN_ACCOUNT_KEY = "KEY_LAST_LOGIN_ACCOUNT";

    /**
     * Shared instance; QuickLogin reaches the presenter through getInstance, so all callers share
     * one finishListener and one set of session fields.
     */
    public static final LoginPresenter INSTANCE = new LoginPresenter();

    public static LoginPresenter getInstance() {
        return INSTANCE;
    }

    /**
     * Carries out every network request; each call here passes a callback that runs when the
     * response arrives.
     */
    public final LoginModel model = new LoginModel();

    public LoginPresenter() {

    }

    /**
     * Logs in with a phone number and SMS code. The login source is written before the result is
     * checked, so it is recorded on failure too. The account is saved only on success, after
     * onLoginSuccess has started.
     */
    public final void loginByMobile(
            ProgressDialog progressDialog,
            String account, String password) {
        model.smsLogin(account, password, result -> {
            SdkPreference.set("KEY_LOGIN_SOURCE", "KEY_MOBILE_LOGIN_SOURCE");
            if (result.success()) {
                LoginEntity loginEntity = result.data();
                onLoginSuccess(progressDialog, loginEntity.isRegister(), loginEntity);
                SdkPreference.set(LAST_LOGIN_ACCOUNT_KEY, account);
            } else {
                // The dialog is dismissed here because onLoginSuccess, which would hand it on, is
                // not reached.
                finishListener.onFinished(new AlResult<>(3, false, result.message()));
                progressDialog.dismiss();
            }
        });
    }

    /**
     * Sends username and password to model.passwordLogin. This path does not write KEY_LOGIN_SOURCE.
     */
    public final void loginByUsername(ProgressDialog progressDialog, String username, String password) {
        model.passwordLogin(username, password, result -> {
            if (result.success()) {
                LoginEntity entity = result.data();
                onLoginSuccess(progressDialog, entity.isRegister(), entity);
            } else {
                finishListener.onFinished(new AlResult<>(3, false, result.message()));
                progressDialog.dismiss();
            }
        });
    }

    /**
     * Receives the final result of every flow; each setListener call replaces it, so only the most
     * recent caller is notified.
     */
    public AlListener<Void> finishListener;

    public void setListener(AlListener<Void> listener) {
        this.finishListener = listener;
    }

    /**
     * Reads the trimmed fields, shows a loading dialog and delegates to loginByUsername. The
     * dialog is handed on and dismissed further along the chain.
     */
    public void loginByPassword(
            Activity activity,
            EditText accountEditText, EditText passwordEditText) {
        final String account = accountEditText.getText().toString().trim();
        final String password = passwordEditText.getText().toString().trim();
        ProgressDialog progressDialog = ProgressDialog.show(activity, Res.string("thee_ope_loading"));
        loginByUsername(progressDialog, account, password);
    }

    /**
     * Requests an SMS code for the trimmed account field; the loading dialog is dismissed after
     * every outcome, including failures.
     */
    public void sendCode(
            Activity activity, LoginView loginView,
            EditText accountEditText, EditText passwordEditText, TextView tipsTextView) {
        ProgressDialog progressDialog = ProgressDialog.show(activity, Res.string("thee_ope_loading"));
        progressDialog.show();
        final String account = accountEditText.getText().toString().trim();
        model.sendSms(account, result -> {
            if (result.success()) {
                // Code 0 starts the resend countdown from entity.interval, and 100002
                // (SMS_VERIFY_CODE) passes recipient and content to showLoginMessage. Any other
                // code is reported as a failure, even when the request itself succeeded.
                if (result.code() == 0) {
                    // 直接显示
                    SmsEntity entity = result.data();
                    loginView.showCodeCountdown(
                            tipsTextView,
                            accountEditText, passwordEditText,
                            entity.interval, result.message());
                } else if (result.code() == SMS_VERIFY_CODE) {
                    SmsEntity smsEntity = result.data();
                    loginView.showLoginMessage(smsEntity.recipient, smsEntity.content, result.message());
                } else {
                    finishListener.onFinished(new AlResult<>(3, false, result.message()));
                }
            } else {
                finishListener.onFinished(new AlResult<>(3, false, result.message()));
            }
            progressDialog.dismiss();
        });
    }

    public void fetchAccountTips(AlListener<AccountTipsEntity> listener) {
        model.fetchAccountTips(listener);
    }

    /**
     * Reads the phone and SMS code fields and starts loginByMobile with a loading dialog that
     * later steps of the chain dismiss.
     */
    public void onMobileCodeLoginClick(
            Activity activity,
            EditText accountEditText, EditText passwordEditText) {
        final String account = accountEditText.getText().toString().trim();
        final String password = passwordEditText.getText().toString().trim();
        ProgressDialog progressDialog = ProgressDialog.show(activity, Res.string("thee_ope_loading"));
        loginByMobile(progressDialog, account, password);
    }

    /**
     * Chooses a game account for the session held in token, userInfo and register, so
     * fetchUserInfo or autoLogin must have set those first.
     */
    public void selectAccount(ProgressDialog progressDialog) {
        fetchAccounts(token, result -> {
            if (result.success()) {
                String defaultAccountName = "";
                String defaultAccountNick = "";
                boolean hasDefaultAccount = false;
                // Only the first account flagged as default is taken; with flags false, true,
                // true, the second account's name and alias are used.
                for (AccountsEntity.AccountEntity entity : result.data()) {
                    if (entity.defaultAccount) {
                        hasDefaultAccount  = true;
                        defaultAccountName = entity.account;
                        defaultAccountNick = entity.alias;
                        break;
                    }
                }
                // The bubble needs both a default account and the defaultAccountEnabled config.
                // Otherwise a new registration logs straight into the first listed account, and an
                // existing user gets the selector.
                if (hasDefaultAccount &&
                        OperateProvider.getInstance().getConfigModel().accountConfig.defaultAccountEnabled) {
                    showDefaultBubble(result, defaultAccountName, defaultAccountNick);
                } else {
                    if (register) {
                        refreshUserInfo(token, result.data().get(0).account);
                    } else {
                        Activity activity = OperateProvider.getInstance().getActivity();
                        // Closes any selector already open before the new one is shown.
                        AccountsSelectorCloseDialog.sendCloseBroadcast(activity);
                        EventId.EventAttribute.loginAccount =
                                Res.getString(Res.string("thee_ope_event_id_login_account_select_login_account"));
                        AccountsSelectorDialog selectorDialog = new AccountsSelectorDialog(
                                activity,
                                token, userInfo,
                                result.data(),
                                false,
                                finishListener);
                        selectorDialog.show();
                    }
                }
            } else {
                finishListener.onFinished(new AlResult<>(3, false, result.message()));
            }
            // Runs after every branch, so on the bubble path the dialog closes while
            // authDefaultAccount is still waiting for its response.
            if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
        });
    }

    /**
     * Logs in with the vending app's uid and access token through clientGrant. The login source is
     * recorded as the app login, whether or not the call succeeds.
     */
    public void loginByApp(
            ProgressDialog progressDialog,
            String uid, String accessToken) {
        model.clientGrant(uid, accessToken, result -> {
            SdkPreference.set("KEY_LOGIN_SOURCE", "KEY_APP_LOGIN_SOURCE");
            if (result.success()) {
                LoginEntity loginEntity = result.data();
                onLoginSuccess(progressDialog, loginEntity.isRegister(), loginEntity);
            } else {
                finishListener.onFinished(new AlResult<>(3, false, result.message()));
                progressDialog.dismiss();
            }
        });
    }

    /**
     * register comes from the caller here, unlike the other login methods, which read isRegister
     * from the returned LoginEntity.
     */
    public void loginByQuick(ProgressDialog progressDialog, String userId, String accessToken, boolean register) {
        model.onekeyLogin(userId, accessToken, result -> {
            SdkPreference.set("KEY_LOGIN_SOURCE", "KEY_QUICK_LOGIN_SOURCE");
            if (result.success()) {
                onLoginSuccess(progressDialog, register, result.data());
            } else {
                finishListener.onFinished(new AlResult<>(3, false, result.message()));
                progressDialog.dismiss();
            }
        });
    }

    /**
     * Logs in with stored credentials, writing agent as the login source before the request.
     * Unlike the other flows it passes no dialog, and on failure it forwards the server's own code
     * instead of 3.
     */
    public void loginWithSource(String account, String password, String agent) {
        SdkPreference.set("KEY_LOGIN_SOURCE", agent);
        model.clientLogin(account, password, result -> {
            if (result.success()) {
                LoginEntity entity = result.data();
                onLoginSuccess(null, entity.isRegister(), entity);
            } else {
                // On code 100103 the stored login files are cleared before the failure is
                // reported.
                if (result.code() == 100103) {
                    new StorageLoginUtils().clearFiles(true);
                }
                finishListener.onFinished(new AlResult<Void>(result.code(), false, result.message()));
            }
        });
    }

    /**
     * Starts two independent requests: the client code request, whose result is only saved to a
     * file, and the profile fetch that continues the login. The entity is stored in the user
     * provider before the profile fetch so that later steps can read it.
     */
    public final void onLoginSuccess(
            final ProgressDialog progressDialog,
            final boolean register,
            final LoginEntity loginEntity) {
        // Nothing else in the flow waits for this callback; it runs alongside the profile fetch.
        model.requestClientCode(loginEntity.getToken(), result ->{
            new StorageLoginUtils().saveCode(StorageLoginUtils.gameFileName, XBoxUtils.encode(result.data()));
        });
        OperateProvider.getInstance().getUserProvider().setLoginEntity(loginEntity);
        fetchUserInfo(progressDialog, register, loginEntity.getToken());
    }

    public final void fetchUserInfo(
            final ProgressDialog progressDialog, final boolean register, final String token) {
        model.fetchUserDetail(token, result -> {
            if (result.success()) {
                PlatformUserInfoEntity userEntity = result.data();
                OperateProvider.getInstance().getUserProvider().setPlatformUserInfo(userEntity);

                // Observers are notified only after the profile is stored, so they see both the
                // entity and the profile.
                OperateProvider.getInstance().getUserProvider().notifyLoginChanged();
                // These fields are what selectAccount, showDefaultBubble and authDefaultAccount
                // read later in this chain.
                this.register = register;
                this.token = token;
                this.userInfo = userEntity;

                // checkLoginState continues asynchronously; the close broadcasts below are sent
                // without waiting for its result.
                checkLoginState(progressDialog);

                // 关闭登录页
                Activity activity = OperateProvider.getInstance().getActivity();
                LoginCloseDialog.sendCloseBroadcast(activity);
                AccountsSelectorCloseDialog.sendCloseBroadcast(activity);
            } else {
                finishListener.onFinished(new AlResult<>(3, false, result.message()));
                // Null-checked because loginWithSource passes no dialog.
                if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
            }
        });
    }

    /**
     * Resumes a saved session. The LoginEntity is restored from local storage rather than fetched,
     * and register is forced to false. The agreement prompt must finish before checkLoginState
     * runs, without a dialog.
     */
    public void autoLogin(String token) {
        SdkPreference.set("KEY_LOGIN_SOURCE", "KEY_AUTO_LOGIN_SOURCE");
        model.fetchUserDetail(token, result -> {
            if (result.success()) {
                LoginEntity persistLoginEntity = SdkSerialize.deserialize(LoginEntity.class);
                OperateProvider.getInstance()
                        .getUserProvider()
                        .setLoginEntity(persistLoginEntity);
                PlatformUserInfoEntity userEntity = result.data();
                OperateProvider.getInstance()
                        .getUserProvider()
                        .setPlatformUserInfo(userEntity);
                this.register = false;
                this.token = token;
                this.userInfo = userEntity;

                AuthAgreementHandle.showAgreement(new AlListener<Void>() {
                    @Override
                    public void onFinished(AlResult<Void> result) {
                        if (result.success()) {
                            checkLoginState(null);
                        } else {
                            // Code 1 from the agreement prompt continues the login just as a
                            // success does; any other failure is forwarded with its own code.
                            if (result.code() == 1) {
                                checkLoginState(null);
                            } else {
                                finishListener.onFinished(
                                        new AlResult<>(
                                                result.code(), result.success(), result.message()));
                            }
                        }
                    }
                });

            } else {
                finishListener.onFinished(new AlResult<>(3, false, result.message()));
            }
        });
    }

    /**
     * Session state shared across the asynchronous chain; fetchUserInfo, autoLogin and the bubble
     * path of loginWithUser write it.
     */
    public PlatformUserInfoEntity userInfo;
    public String token;
    public boolean register;

    /**
     * Binds the session to one game account through gameLogin and reports OK on success; the
     * registration path uses it, where no choice is offered.
     */
    public final void refreshUserInfo(String token, String account) {
        model.gameLogin(token, account, result -> {
            if (result.success()) {
                UserInfoEntity entity = result.data();
                OperateProvider.getInstance().getUserProvider().setUserInfo(entity);
                finishListener.onFinished(AlResult.OK);
            } else {
                finishListener.onFinished(new AlResult<>(3, false, result.message()));
            }
        });
    }

    /**
     * Removes the ACCOUNT_SWITCH show source from the FabController and clears the pending flag,
     * then checks in order. An error code shows a toast and closes the dialog, and an accepted
     * code while not blocking goes to selectAccount. A cached adult status also goes to
     * selectAccount, even while blocking, since it is tested before isBlocking. Blocking alone
     * only closes the dialog, and any other result does nothing further.
     */
    public final void checkLoginState(final ProgressDialog progressDialog) {
        OperateProvider.getInstance().getFabController().removeShowSource(FabController.ShowSource.ACCOUNT_SWITCH);
        OperateProvider.getInstance().getAntiController().setPending(false);
        OperateProvider.getInstance()
                .getAntiController()
                .check(authResult -> {
                    if (AgaHandle.isErrorCode(authResult)) {
                        ActivityExt.toast(authResult.message());
                        if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
                    } else if (AgaHandle.isAcceptedCode(authResult) &&
                            !OperateProvider.getInstance().getAntiController().isBlocking()) {
                        selectAccount(progressDialog);
                    } else if (AdultStatusProvider.isCachedAdult()) {
                        selectAccount(progressDialog);
                    } else if (OperateProvider.getInstance().getAntiController().isBlocking()) {
                        if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
                    }
                });
    }

    /**
     * Logs into the default account shown in the bubble. On success the progress image becomes the
     * selected mark and the bubble closes 3000 ms later. On failure the bubble closes at once and
     * the selector opens with the full accounts list.
     */
    public final void authDefaultAccount(final String token,
                                    final String account,
                                    final BannerNotification bannerNotification,
                                    final ImageView ivPb,
                                    final AccountsEntity accounts) {
        model.gameLogin(token, account, result -> {
            if (result.success()) {
                UserInfoEntity entity = result.data();
                OperateProvider.getInstance().getUserProvider().setUserInfo(entity);
                finishListener.onFinished(AlResult.OK);

                ivPb.setImageResource(Res.drawable("thee_ope_account_agreement_ic_select"));

                // new Handler() binds to the Looper of the thread delivering this callback, so the
                // delayed dismiss runs on that thread.
                new Handler().postDelayed(() -> {
                    if (bannerNotification != null) bannerNotification.dismiss();
                }, 3000);
            } else {
                if (bannerNotification != null) bannerNotification.dismiss();

                Activity activity = OperateProvider.getInstance().getActivity();
                AccountsSelectorCloseDialog.sendCloseBroadcast(activity);
                EventId.EventAttribute.loginAccount =
                        Res.getString(Res.string("thee_ope_event_id_login_account_select_login_account"));

                ActivityExt.toast(Res.string("thee_ope_account_selector_default_auth_failure"));
                AccountsSelectorDialog selectorDialog = new AccountsSelectorDialog(
                        activity,
                        this.token,
                        userInfo,
                        accounts,
                        false,
                        finishListener);
                selectorDialog.show();
            }
        });
    }

    /**
     * Logs into an account picked in the selector. The selector closes only on success; on failure
     * it stays open with a toast, using a fixed tip when the server message is empty.
     */
    public void authAccount(final Activity activity, String token, String account) {
        final ProgressDialog pd = ProgressDialog.show(activity, Res.string("thee_ope_loading"));
        pd.show();
        model.gameLogin(token, account, result -> {
            if (result.success()) {
                AccountsSelectorCloseDialog.sendCloseBroadcast(activity);
                UserInfoEntity entity = result.data();
                OperateProvider.getInstance().getUserProvider().setUserInfo(entity);
                finishListener.onFinished(AlResult.OK);
            } else if (TextUtils.isEmpty(result.message()))  {
                ActivityExt.toast(Res.string("thee_ope_account_selector_item_disable_click_tips"));
            } else {
                ActivityExt.toast(result.message());
            }
            pd.dismiss();
        });
    }

    /**
     * Creates a game account, then reloads the list so the selector can switch to the new entry.
     * The list is fetched even when creation failed, and the outcome is always shown as a toast.
     * account is the selector's uid, which holds the session token.
     */
    public void addAccount(final AccountsSelectorDialog selectorDialog, final String account) {
        final ProgressDialog pd = ProgressDialog.show(selectorDialog.getOwnerActivity(), Res.string("thee_ope_loading"));
        pd.show();
        model.createGameAccount(account, result -> {
            fetchAccounts(account, result1 -> {
                // Switches only when both calls succeed. If creation succeeds but the reload
                // fails, no switch happens, yet the toast below still shows the success text
                // because it depends on creation alone.
                if (result.success() && result1.success()) {
                    selectorDialog.switchAccount(result.data().account, result1.data());

                    try {
                        JSONObject params = new JSONObject();
                        params.put("ACCOUNT", result.data().account);
                        // UID comes from the persisted LoginEntity, not from the create response.
                        params.put("UID", SdkSerialize.deserialize(LoginEntity.class).getUid());
                        params.put("referrer",
                                Res.getString(Res.string("thee_ope_event_id_login_account_select_dialog")));
                        EventReport.reportEventWithParams("create_account", params.toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                ActivityExt.toast(result.success() ? Res.getString(Res.string("thee_ope_account_add_success")) : result.message());
                pd.dismiss();
            });
        });
    }

    public final void fetchAccounts(final String token, AlListener<AccountsEntity> listener) {
        model.fetchGameAccounts(token, listener);
    }

    /**
     * Sends the default-account choice for the token. cancel is passed through unchanged.
     */
    public void setDefaultAccount(String token, String account, boolean cancel, AlListener<Response> listener) {
        model.setDefaultAccount(token, account, cancel, listener);
    }

    /**
     * Same selection logic as selectAccount, but uses the token and user passed in instead of the
     * stored session. userInfo and token are set only on the bubble path, because showDefaultBubble
     * reads them.
     */
    public void loginWithUser(
            ProgressDialog progressDialog,
            String token,
            boolean isRegister,
            PlatformUserInfoEntity userInfo) {
        fetchAccounts(token, result -> {
            if (result.success())  {
                boolean hasDefaultAccount = false;
                String defaultAccountName = "";
                String defaultAccountNick = "";
                for (AccountsEntity.AccountEntity entity : result.data()) {
                    if (entity.defaultAccount) {
                        hasDefaultAccount  = true;
                        defaultAccountName = entity.account;
                        defaultAccountNick = entity.alias;
                        break;
                    }
                }

                if (hasDefaultAccount && OperateProvider.getInstance().getConfigModel().accountConfig.defaultAccountEnabled) {
                    this.userInfo = userInfo;
                    this.token = token;
                    showDefaultBubble(result, defaultAccountName, defaultAccountNick);
                } else {
                    if (isRegister) {
                        refreshUserInfo(token, result.data().get(0).account);
                    } else {
                        Activity activity = OperateProvider.getInstance().getActivity();
                        AccountsSelectorCloseDialog.sendCloseBroadcast(activity);
                        EventId.EventAttribute.loginAccount =
                                Res.getString(Res.string("thee_ope_event_id_login_account_select_login_account"));
                        AccountsSelectorDialog selectorDialog = new AccountsSelectorDialog(
                                activity,
                                token,
                                userInfo,
                                result.data(),
                                false,
                                finishListener);
                        selectorDialog.show();
                    }
                }
            } else {
                finishListener.onFinished(new AlResult<>(3, false, result.message()));
            }
            if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
        });
    }

    /**
     * Builds the default-account banner: a rounded avatar from userInfo, the alias as its label
     * and a switch icon. It shows the banner and at once starts authDefaultAccount with the
     * account name. userInfo and token must already hold the current session. The progress
     * ImageView is passed on so that authDefaultAccount can mark it on success.
     */
    public final void showDefaultBubble(
            AlResult<AccountsEntity> result, String defaultAccountName, String defaultAccountNick) {
        View view = AlContext.inflate(Res.layout("thee_ope_account_default_bubble"));
        final ImageView ivPb = (ImageView) view.findViewById(Res.id("thee_ope_account_default_iv_pcb"));
        CircleProgressController.apply(
                ivPb, Res.getColor(Res.color("thee_color_progress")), 2);
        NetworkImageView ivAvatar =
                (NetworkImageView) view.findViewById(Res.id("thee_ope_account_default_bubble"));
        NetworkImageLoader.newInstance(3)
                .url(userInfo.getAvatar())
                .extraHeaders("referer", "https://sdk.example")
                .defaultImageResId(Res.drawable("thee_ope_account_avatar_default"))
                .errorImageResId(Res.drawable("thee_ope_account_avatar_default"))
                .transformer(
                        response -> {
                            Bitmap rawBitmap = response.getBitmap();
                            RoundedBitmapDrawable roundedBitmapDrawable =
                                    RoundedBitmapDrawableFactory.create(Res.resource(), rawBitmap);
                            // A radius equal to the full width rounds the corners as far as they
                            // go, so a square avatar is drawn as a circle.
                            roundedBitmapDrawable.setCornerRadius(rawBitmap.getWidth());
                            roundedBitmapDrawable.setAntiAlias(true);
                            roundedBitmapDrawable.setDither(true);
                            return roundedBitmapDrawable;
                        })
                .into(ivAvatar);
        TextView tvAccount =
                (TextView) view.findViewById(Res.id("thee_ope_account_default_tv_account"));
        tvAccount.setText(defaultAccountNick);
        ImageView ivSwitch =
                (ImageView) view.findViewById(Res.id("thee_ope_account_default_iv_switch"));
        BannerNotification bannerNotification = BannerNotification.create()
                .setContentView(view)
                .setWidth(Res.getDimen(Res.dimen("thee_ope_banner_default_account_width")))
                .gravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL)
                .animation(android.R.style.Animation_Toast)
                .show(0L);
        EventReport.reportEvent("account_streamer_exsopure");
        // A tap with no logged-in user only shows a toast. Otherwise it records the select and
        // switch attributes, reports them, closes the banner and calls ApiAccount.reset.
        ivSwitch.setOnClickListener(
                new OnPreventMultipleClickListener() {
                    @Override
                    public void OnPreventMultipleClick(View v) {
                        if (!TheeOperate.isLogin()) {
                            ActivityExt.toast(Res.string("thee_ope_user_invalid"));
                            return;
                        }
                        EventId.EventAttribute.accountSelect =
                                Res.getString(Res.string("thee_ope_event_id_login_account_select"));
                        ApiAccount.removeLoginListener((success, code, message, user) -> {});
                        EventId.EventAttribute.loginAccount =
                                Res.getString(Res.string("thee_ope_event_id_login_account_select_login_account"));
                        EventId.EventAttribute.accountSwitch =
                                Res.getString(Res.string("thee_ope_event_id_login_account_switch"));
                        EventReport.reportAttributes();
                        bannerNotification.dismiss();
                        ApiAccount.reset();
                    }
                });
        // The default-account value stays unless authDefaultAccount fails, which replaces it with
        // the select value, or the switch icon is tapped.
        EventId.EventAttribute.loginAccount =
                Res.getString(Res.string("thee_ope_event_id_login_account_default_account"));
        authDefaultAccount(token, defaultAccountName, bannerNotification, ivPb, result.data());
    }
}
