/*
 * Attempts a login without user input, trying several sources in a fixed order: an auth code from
 * the package, a store-based silent login screen, and a code saved in device storage.
 * checkPolicyAuth is the usual entry point. It may show an agreement, then checkStoragePermission
 * may ask for storage access and set the provider's started flag, then login picks a source. Every
 * path ends by passing an AlResult to Login.onAuthResult. A successful code login clears the
 * provider's enabled flag, so a later checkPolicyAuth skips the agreement.
 */
package com.mivaria.operate.account;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import com.m.channel.XBoxUtils;
import com.mivaria.operate.component.OperateActivity;
import com.mivaria.operate.provider.ConfigModel;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.report.EventId;
import com.mivaria.operate.support.AlChecker;
import com.mivaria.operate.support.AlContext;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.App;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.app.AbsActivity;
import com.mivaria.operate.support.app.AbsDialog;
import com.mivaria.operate.support.app.ConfirmDialog;

import org.json.JSONException;
import org.json.JSONObject;

class TransparentLogin {

    public static final int REQUEST_CODE = 100103;

    public TransparentLogin() {}

    /**
     * Priority is package, then store, then storage. Storage login also needs the started flag,
     * which checkStoragePermission or requestStoragePermission sets. With no usable source, the
     * result is a failure with code 3.
     */
    public final void login() {
        ConfigModel.Login login = OperateProvider.getInstance().getConfigModel().login;
        boolean packageEnable = login.packageLogin; // 包登
        boolean storageEnable = login.storageLogin; // 读写 SD 卡文件登录
        if (packageEnable) {
            loginByPackage();
        } else if (isVendingLoginEnabled()) { // 应用市场登录
            loginBySilent();
        } else if (storageEnable && OperateProvider.getInstance().isStarted()) {
            loginByStorage();
        } else {
            Login.getInstance().onAuthResult(new AlResult<>(3, false,
                    Res.string("thee_ope_account_validate_login_failure")));
        }

    }

    /**
     * The first check is against the manifest, not the runtime grant; if either permission is
     * undeclared, login fails with code 1 without asking the user.
     */
    public final void checkStoragePermission() {
        if (!hasPermission(Manifest.permission.READ_EXTERNAL_STORAGE) || !hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            Login.getInstance().onAuthResult(new AlResult<>(1, false,
                    Res.getString(Res.string("thee_ope_account_storage_permission_register"))));
            return;
        }
        int version = Build.VERSION.SDK_INT;
        // On API 29 and newer, and below API 23, no runtime prompt is needed, so the started flag
        // is set straight away.
        if (version >= Build.VERSION_CODES.Q || version < Build.VERSION_CODES.M) {
            OperateProvider.getInstance().setStarted(true);
            login();
        } else {
            if (AlChecker.isPermissionGranted(Manifest.permission.READ_EXTERNAL_STORAGE) &&
                AlChecker.isPermissionGranted(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                OperateProvider.getInstance().setStarted(true);
                login();
            } else if (!OperateProvider.getInstance().getConfigModel().login.storageLogin) {
                login();
            } else {
                ConfigModel.StoragePermissionPopup popup = OperateProvider.getInstance().getConfigModel().popup.storagePermission;
                // With no popup configured, or an empty button text, the system request starts
                // directly; otherwise the confirm dialog's button starts it.
                if (popup == null || TextUtils.isEmpty(popup.buttonText)) {
                    requestStoragePermission();
                } else {
                    new ConfirmDialog(OperateProvider.getInstance().getActivity(),
                            new AbsDialog.Builder()
                                    .positiveButton(popup.buttonText, (dialog, which) -> {
                                        requestStoragePermission();
                                        dialog.dismiss();
                                    })
                                    .title(popup.title),
                            popup.message
                    ).show();
                }
            }
        }
    }

    /**
     * When policy auth is required and the provider is still enabled, the agreement decides the
     * next step. Acceptance goes on to checkStoragePermission, code 5 force-quits the activity,
     * and any other refusal fails login with code 1 and the agreement's message.
     */
    public void checkPolicyAuth() {
        if (OperateProvider.getInstance().getConfigModel().login.policyAuth) {
            if (OperateProvider.getInstance().isEnabled()) {
                EventId.EventAttribute.policyAuth = Res.getString(Res.string("thee_ope_event_id_policy_auth_login"));
                LoginBeforeHandle.showAgreement(OperateProvider.getInstance().getActivity(), result -> {
                    if (result.success()) {
                        checkStoragePermission();
                    } else {
                        if (result.code() == 5) {
                            App.forceQuit(OperateProvider.getInstance().getActivity());
                        } else {
                            Login.getInstance().onAuthResult(new AlResult<>(1, false, result.message()));
                        }
                    }
                });
            } else {
                checkStoragePermission();
            }
        } else {
            checkStoragePermission();
        }
    }

    /**
     * Opens a translucent activity that hosts PermissionFragment, then registers its listener. The
     * grant outcome becomes the started flag, and login runs whether access was granted or not.
     */
    public final void requestStoragePermission() {
        AbsActivity.Launcher(OperateProvider.getInstance().getActivity(), OperateActivity.class)
                .fragment(PermissionFragment.class)
                .theme(Res.style("thee.Operate.Theme.Activity.Translucent"))
                .start();
        PermissionFragment.setResultListener(result -> {
            OperateProvider.getInstance().setStarted(result.success());
            login();
        });

    }

    /**
     * The game-specific file is read first. An empty result falls back to the shared file and
     * marks the status as platform-level instead of SDK-level.
     */
    public void loginByStorage() {
        EventId.EventAttribute.loginType = Res.getString(Res.string("thee_ope_event_id_login_storage"));
        StorageLoginUtils storageLoginUtils = new StorageLoginUtils();
        EventId.EventAttribute.storageStatus = Res.getString(Res.string("thee_ope_report_storage_status_sdk"));
        storageLoginUtils.loadCode(StorageLoginUtils.gameFileName, result -> {
            if (TextUtils.isEmpty(result.message())) {
                EventId.EventAttribute.storageStatus = Res.getString(Res.string("thee_ope_report_storage_status_platform"));
                storageLoginUtils.loadCode(StorageLoginUtils.fileName, result1 -> {
                    // The fallback result is passed on even when it is empty, leaving the
                    // presenter to reject it.
                    loginWithStorageCode(result1.message());
                });
            } else {
                loginWithStorageCode(result.message());
            }
        });
    }



    public void loginBySilent() {
        EventId.EventAttribute.loginType = Res.getString(Res.string("thee_ope_event_id_login_vending"));
        AbsActivity.Launcher(OperateProvider.getInstance().getActivity(), OperateActivity.class)
                .fragment(AppSilentLoginFragment.class)
                .theme(Res.style("thee.Operate.Theme.Activity.Translucent"))
                .start();
    }

    /**
     * A maxSdk of 0 means no upper bound; otherwise the device must be below it. For example,
     * maxSdk 33 on API 33 returns false. Blocked SDK levels and blocked device models also disable
     * store login.
     */
    public boolean isVendingLoginEnabled() {
        ConfigModel.Login.VendingLogin model = OperateProvider.getInstance().getConfigModel().login.vendingLogin;
        if (model == null) {
            return false;
        }
        if (!model.enabled) {
            return false;
        }
        if (model.maxSdk != 0) {
            if (Build.VERSION.SDK_INT >= model.maxSdk) {
                return false;
            }
        }
        if (model.blockedSdks.contains(Build.VERSION.SDK_INT)) {
            return false;
        }
        return !model.blockedModels.contains(OperateProvider.getInstance().getDeviceModel());
    }

    /**
     * Unlike login, this ignores the started flag, so it can return true even when no source would
     * actually run.
     */
    public boolean isLoginEnabled() {
        ConfigModel.Login control = OperateProvider.getInstance().getConfigModel().login;
        boolean packageEnable = control.packageLogin;
        boolean storageEnable = control.storageLogin;
        return  packageEnable || isVendingLoginEnabled() || storageEnable;
    }

    /**
     * Reports only whether the app's manifest declares the permission, not whether it has been
     * granted. It returns false when the package lookup fails or nothing is declared.
     */
    public final boolean hasPermission(String permission) {
        try {
            Context context = AlContext.appContext();
            PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
            String[] manifestPermissions = pi.requestedPermissions;
            if (manifestPermissions != null) {
                for (String manifestPermission : manifestPermissions) {
                    if (manifestPermission.equals(permission)) {
                        return true;
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Returns "" for null input, malformed JSON or a missing key; for example {"authCode":"x"}
     * gives "x".
     */
    public final String parseAuthCode(String json) {
        if (json == null) {
            return "";
        }
        try {
            return new JSONObject(json).optString("authCode", "");
        } catch (JSONException e) {
            return "";
        }
    }

    /**
     * Source "3" marks a storage login. On success the provider is disabled, and the result is
     * forwarded to Login either way.
     */
    public final void loginWithStorageCode(String code) {
        LoginPresenter presenter = LoginPresenter.getInstance();
        presenter.setListener(result -> {
            if (result.success()) {
                OperateProvider.getInstance().setEnabled(false);
            }
            Login.getInstance().onAuthResult(result);
        });
        presenter.loginWithSource("3", XBoxUtils.decode(code), "KEY_STORAGE_LOGIN_SOURCE");
    }

    /**
     * Without a package vending id, this falls through to store and then storage login, ending
     * with the shared BAD result.
     */
    public final void loginByPackage() {
        EventId.EventAttribute.loginType = Res.getString(Res.string("thee_ope_event_id_login_package"));
        LoginPresenter presenter = LoginPresenter.getInstance();
        String vending = OperateProvider.getInstance().getVendingId();
        if (TextUtils.isEmpty(vending)) {
            if (isVendingLoginEnabled()) {
                loginBySilent();
            } else if (OperateProvider.getInstance().getConfigModel().login.storageLogin
                    && OperateProvider.getInstance().isStarted()) {
                loginByStorage();
            } else {
                Login.getInstance().onAuthResult(AlResult.BAD);
            }
            return;
        }
        // The listener is set before loginWithSource so the presenter's result reaches it. A
        // failed package login retries through store and then storage login before giving up.
        presenter.setListener(result -> {
            if (result.success()) {
                OperateProvider.getInstance().setEnabled(false);
                Login.getInstance().onAuthResult(result);
            } else if (isVendingLoginEnabled()) {
                loginBySilent();
            } else if (OperateProvider.getInstance().getConfigModel().login.storageLogin
                    && OperateProvider.getInstance().isStarted()) {
                loginByStorage();
            } else {
                Login.getInstance().onAuthResult(AlResult.BAD);
            }
        });
        // Source "2" marks a package login, and an unparseable vending value is sent as an empty
        // auth code.
        presenter.loginWithSource("2", parseAuthCode(vending), "KEY_PACKAGE_LOGIN_SOURCE");
    }
}
