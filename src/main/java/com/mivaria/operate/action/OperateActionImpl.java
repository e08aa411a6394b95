/*
 * Runs actions that a server response describes. A ProtocolSupportModel parsed from JSON names an
 * action type with its arguments and a fallback type with its arguments. handleProtocol or
 * launchProtocol caches the model in the static supportModel and dispatches its action;
 * launchByKey later replays the cached action when its key matches. dispatchAction switches on the
 * type on the UI thread and launches intents, opens links or the user center, shows dialogs or
 * toasts, or starts downloads. When an app intent cannot be started, launchIntentBody dispatches
 * the cached fallback, so supportModel must already be set. All state is static and shared between
 * calls: the model, the last result code, and the intentUnsupported flag.
 */
package com.mivaria.operate.action;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;
import android.text.TextUtils;

import com.mivaria.operate.account.LoginEntity;
import com.mivaria.operate.account.PlatformUserInfoEntity;
import com.mivaria.operate.account.UserProvider;
import com.mivaria.operate.extension.fab.FabController;
import com.mivaria.operate.extension.index.HtmlOrientation;
import com.mivaria.operate.extension.index.UserCenterDialog;
import com.mivaria.operate.extension.index.UserCenterNewHandler;
import com.mivaria.operate.main.startup.Startup;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.report.EventId;
import com.mivaria.operate.report.OpeExpReport;
import com.mivaria.operate.support.ActivityExt;
import com.mivaria.operate.support.AlChecker;
import com.mivaria.operate.support.AlContext;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.App;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.app.AbsDialog;
import com.mivaria.operate.support.app.ConfirmDialog;
import com.mivaria.operate.support.app.ProgressDialog;
import com.mivaria.operate.support.download.UrlProjection;
import com.mivaria.operate.support.download.WebkitDownloader;
import com.mivaria.operate.support.network.ResponseModel;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 外部调用
 *
 * 目前通过两个步骤启动外部：(1) {@link #handleProtocol(Activity, ProtocolSupportModel)} (2) {@link
 * #launchByKey(String, Intent)}
 */
public class OperateActionImpl {
    public static final String ACTION_LAUNCH = "action.launch";
    /**
     * The model cached by handleProtocol or launchProtocol. launchByKey matches against it, and
     * launchIntentBody reads its fallback from it.
     */
    public static ProtocolSupportModel supportModel;
    /**
     * Code of the last dispatched action: 31 intent started, 32 inner link or user center, 33
     * outer link, 34 download, 35 popup, 36 toast. launchByKey sets 37 before it dispatches.
     */
    public static int resultCode;
    /**
     * Set to true when an app intent falls back and to false when one starts. downloadUrl reads it
     * so that an installed vending app does not block the download that a failed launch fell back
     * to.
     */
    public static boolean intentUnsupported;

    public static class ProtocolSupportModel implements ResponseModel {
        public String rawJson;

        public String key;

        public String actionType;

        public String fallbackType;

        public JSONObject actionArgs;

        public JSONObject fallbackArgs;

        public String from = "";

        @Override
        public boolean isSuccess(int i, JSONObject jsonObject) {
            // Success needs both "code" equal to 200 and a non-null "result"; a missing code reads
            // as 0 and fails.
            return jsonObject.optInt("code") == 200 && ! jsonObject.isNull("result");
        }

        @Override
        public void parse(JSONObject jsonObject) {
            // rawJson wraps the parsed object back under "result", so {"key":"k"} is stored as
            // {"result":{"key":"k"}}.
            JSONObject rootObject = new JSONObject();
            try {
                rootObject.put("result", jsonObject);
            } catch (Exception e) {
                e.printStackTrace();
            }

            rawJson = rootObject.toString();
            // Missing string keys read as "" through optString, and missing objects read as null
            // through optJSONObject.
            key = jsonObject.optString("key");
            actionType = jsonObject.optString("action_type");
            fallbackType = jsonObject.optString("fallback_type");
            actionArgs = jsonObject.optJSONObject("action_args");
            fallbackArgs = jsonObject.optJSONObject("fallback_args");

            // from is filled only from action_args.extra.from; otherwise it keeps its default "".
            JSONObject extra = actionArgs != null ? actionArgs.optJSONObject("extra") : null;
            if (extra != null) {
                from = extra.optString("from", "");
            }
        }
    }

    /**
     * 缓存协议参数，并在 Activity 有效时按其动作类型进行跳转。
     *
     * @param activity 业务Activity
     */
    public static void handleProtocol(final Activity activity, ProtocolSupportModel model) {
        // The model is cached even when the activity is invalid, so a later launchByKey can still
        // run it.
        supportModel = model;

        if (AlChecker.isActivityValid(activity)) {
            Intent intent = new Intent();
            dispatchAction(activity, intent, supportModel.actionType, supportModel.actionArgs);
        }
    }

    public static int setResultCode(int code) {
        return resultCode = code;
    }

    public static OperateProvider getOperateProvider() {
        return OperateProvider.getInstance();
    }

    /**
     * key 与已缓存协议一致时执行其动作，返回结果码
     */
    public static int launchByKey(String key, Intent intent) {
        // 37 is what the caller gets back when the key does not match the cached model.
        resultCode = 37;
        if (intent == null) {
            intent = new Intent();
        }

        if (supportModel != null && key.equals(supportModel.key)) {
            // Runs on the activity held by OperateProvider rather than on one given by the caller.
            dispatchAction(getOperateProvider().getActivity(), intent, supportModel.actionType, supportModel.actionArgs);
            return resultCode;
        }
        return resultCode;
    }

    public static int dispatchAction(final Activity activity, final Intent intent, final String action,
                                      final JSONObject params) {
        // runOnUiThread runs the switch at once on the UI thread and posts it otherwise. When it
        // is posted, the returned resultCode is the value from before this action set its code.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // "app" and "box" run the same body; launchIntentBody adds a vending-version check
                // only for "box".
                switch (action) {
                    // 跳转目标应用
                    case "app":
                        EventId.EventAttribute.jumpEventId = Res.getString(Res.string("thee_ope_event_id_exit_pop_jump_to_vending"));
                        EventId.EventAttribute.reportEventId = Res.getString(Res.string("thee_ope_event_id_exit_pop_jump_to_vending"));
                        launchIntent(activity, intent, params, action);
                        break;

                    case "box":
                        EventId.EventAttribute.jumpEventId = Res.getString(Res.string("thee_ope_event_id_exit_pop_jump_to_vending"));
                        EventId.EventAttribute.reportEventId = Res.getString(Res.string("thee_ope_event_id_exit_pop_jump_to_vending"));
                        launchIntent(activity, intent, params, action);
                        break;

                    // 跳转网页
                    case "outer_link":
                        // This branch sets code 33 itself and calls startActivity on the given
                        // activity directly, without going through startIntent.
                        setResultCode(33);
                        intent.setAction(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(params.optString("url")));
                        activity.startActivity(intent);
                        break;

                    // 应用内打开网页
                    case "inner_link":
                        EventId.EventAttribute.jumpEventId = Res.getString(Res.string("thee_ope_event_id_exit_pop_jump_inner"));
                        EventId.EventAttribute.reportEventId = Res.getString(Res.string("thee_ope_event_id_exit_pop_jump_inner"));
                        setResultCode(32);
                        launchHtmlPage(activity, params);
                        break;

                    case "sdk":
                        EventId.EventAttribute.jumpEventId = Res.getString(Res.string("thee_ope_event_id_exit_pop_jump_inner"));
                        EventId.EventAttribute.reportEventId = Res.getString(Res.string("thee_ope_event_id_exit_pop_jump_inner"));
                        setResultCode(32);
                        openUserCenter(activity, params);
                        break;

                    // 提示弹窗
                    case "popup":
                        setResultCode(35);
                        openConfirmDialog(activity, params);
                        break;

                    // toast
                    case "toast":
                        setResultCode(36);
                        ActivityExt.toast(params.optString("prompt"));
                        break;

                    // 下载
                    case "download":
                    // "download" and any unrecognized type both end up here. Null params use
                    // VendingAppDownload's own download instead of the JSON arguments.
                    default:
                        setResultCode(34);
                        if (null == params) {
                            new VendingAppDownload().download(activity);
                        } else {
                            startDownload(activity, params);
                        }
                        break;
                    }
                }
            });
        return resultCode;
    }

    /**
     * resultCode becomes 31 only when the activity is valid. Any exception is caught and reported
     * together with the intent and the activity's simple class name.
     */
    public static void startIntent(Activity activity, Intent intent) {
        try {
            if (AlChecker.isActivityValid(activity)) {
                resultCode = 31;
                activity.startActivity(intent);
                AlContext.Options or = AlContext.options();
                // Applies the enter and exit animations from AlContext options right after the
                // activity starts.
                activity.overridePendingTransition(or.startInAnim, or.startOutAnim);
            }
            else if (activity != null) {
                AlLog.e("use Intent Failed, activity '%s' invalid", activity.getClass().getName());
            }
            else {
                AlLog.e("use Intent Failed, null activity");
            }

        } catch (Exception e) {
            e.printStackTrace();

            new OpeExpReport().functionId("operate.action.launch_app")
                    .intent(intent)
                    .exception(e)
                    .page(activity.getClass().getSimpleName())
                    .report();
        }
    }

    public static void launchIntent(final Activity activity, final Intent intent, JSONObject obj, final String kind) {
        launchIntentBody(activity, intent, obj, kind);
    }

    public static void openUserCenter(Activity activity, JSONObject params){
        showUserCenter(activity, params);
    }

    public static void openConfirmDialog(Activity activity, JSONObject params){
        showConfirmDialog(activity, params);
    }

    public static void launchHtmlPage(Activity activity, JSONObject params){
        openHtmlPage(activity, params);
    }

    /**
     * Builds the intent from the keys action, package, flags, uri_data and extra, then adds user
     * fields and tries to launch it. If neither launch path works, it falls back to the cached
     * model's fallback action.
     */
    public static void launchIntentBody(Activity activity, Intent intent, JSONObject obj, String kind) {
        String action = obj.optString("action");
        String pckName = obj.optString("package");
        // A missing or zero flags value leaves the intent's existing flags unchanged.
        int flags = obj.optInt("flags");

        intent.setAction(action);
        if (!TextUtils.isEmpty(pckName)) {
            intent.setPackage(pckName);
        }
        if (0 != flags) {
            intent.setFlags(flags);
        }
        String uri_data = obj.optString("uri_data");
        if (!TextUtils.isEmpty(uri_data)) {
            intent.setData(Uri.parse(uri_data));
        }

        JSONObject extra = obj.optJSONObject("extra");

        if (extra != null) {
            try {
                // Adds {"sdk_back_info":{"pkg":<this app's package>}} to extra.data, but only when
                // extra.data is already an object.
                JSONObject data = extra.optJSONObject("data");
                if (null != data) {
                    data.put("sdk_back_info", new JSONObject().put("pkg", App.packageName()));
                    extra.put("data", data);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Each extra becomes an intent extra by its runtime type: Integer as int, Boolean as
            // boolean, anything else as its string form. For example,
            // {"n":3,"on":true,"r":1.5,"data":{…}} gives int 3, boolean true, string "1.5" and the
            // data object's JSON text.
            Iterator<String> iterator = extra.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                if (extra.opt(key) instanceof Integer) {
                    intent.putExtra(key, extra.optInt(key));
                }
                else if (extra.opt(key) instanceof Boolean) {
                    intent.putExtra(key, extra.optBoolean(key));
                }
                else {
                    intent.putExtra(key, extra.optString(key));
                }
            }
        }

        UserProvider userProvider = OperateProvider.getInstance().getUserProvider();

        LoginEntity loginEntity = userProvider.getLoginEntity();
        PlatformUserInfoEntity platformUserInfoEntity = userProvider.getPlatformUserInfo();

        // The user's data go only to the named app, never to whichever app declares the action.
        if (!TextUtils.isEmpty(pckName)) {
            intent.putExtra("uid", loginEntity.getUid());
            intent.putExtra("user_nick", platformUserInfoEntity.getNick());
            intent.putExtra("show_phone", platformUserInfoEntity.getMobile());
            intent.putExtra("auth_key", platformUserInfoEntity.getEncryptMobile());
            intent.putExtra("user_icon", platformUserInfoEntity.getAvatar());
        }

        // The intent is started only if something resolves it and, for "box", the installed
        // vending app meets the version in obj.
        if (AlChecker.isIntentSupported(intent)) {
            if (!("box".equals(kind)) || isVersionSatisfied(obj)) {
                intentUnsupported = false;
                // Started from the provider's current activity, not from the activity passed in.
                startIntent(getOperateProvider().getActivity(), intent);
                return;
            }
        }

        // Second attempt: when the named package is installed and the action is "action.launch",
        // the app is launched directly through App.launch.
        if (AlChecker.isAppInstalled(pckName) && ACTION_LAUNCH.equals(action)) {
            App.launch(activity, pckName);
            return;
        }

        // 目标APP未安装或不支持该Intent，则dispatch fallback action
        AlLog.e("intent is not supported");
        intentUnsupported = true;

        Intent fallbackIntent = new Intent();
        // The fallback type and arguments come from the static supportModel, not from obj.
        dispatchAction(activity, fallbackIntent, supportModel.fallbackType, supportModel.fallbackArgs);

    }

    /**
     * Any open user center is hidden first. The dialog registers USER_CENTER as a FAB show source
     * when shown; on cancel it removes that source and calls Startup.resume.
     */
    public static void showUserCenter(final Activity activity, final JSONObject params){
        UserCenterNewHandler.hideUserCenter(activity);
        (new UserCenterDialog(activity, params.optString("url")) {
            @Override
            public void cancel() {
                super.cancel();
                OperateProvider.getInstance().getFabController().removeShowSource(FabController.ShowSource.USER_CENTER);
                Startup.resume();
            }

            @Override
            public void show() {
                super.show();
                OperateProvider.getInstance().getFabController().addShowSource(FabController.ShowSource.USER_CENTER);
            }
        }).show();
    }

    public static void showConfirmDialog(final Activity activity, final JSONObject params){
        // A null projection means the positive button only dismisses the dialog.
        showDownloadConfirm(activity, null, params);
    }

    public static void openHtmlPage(final Activity activity, final JSONObject params){
        HtmlOrientation.openByOrientation(activity, params.optString("title"),
                params.optString("url"),
                params.optString("orientation"));
    }

    public static void startDownload(Activity activity, JSONObject obj) {
        downloadUrl(activity, obj);
    }

    public static void downloadApk(Activity activity, JSONObject obj) {
        downloadWithWebkit(activity, obj);
    }

    public static void downloadUrl(final Activity activity, JSONObject obj) {
        // When the vending app is installed and the last app intent did not fall back, only the
        // already-installed toast is shown.
        if (AlChecker.isVendingAppInstalled() && !intentUnsupported) {
            ActivityExt.toast(Res.string("thee_download_toast_install_already"));
            return;
        }

        String url = obj.optString("url");

        // Any URL containing ".apk" goes to the webkit downloader. Otherwise a loading dialog is
        // shown, and the worker thread only posts the dialog's cancel back to the UI thread, so
        // the dialog closes soon after.
        if (url.contains(".apk")) {
            downloadWithWebkit(activity, obj);
        } else {
            final ProgressDialog dialog = new ProgressDialog(activity, Res.string("thee_ope_loading"));
            dialog.show();

            new Thread(new Runnable() {
                @Override
                public void run() {
                    // 回到主线程关闭加载框
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dialog.cancel();
                        }
                    });
                }
            }).start();
        }
    }

    /**
     * Returns false when no vending app version name is found. A positive min_box_version is
     * compared with the version code. Otherwise the name is compared with min_version_name; when
     * that key is missing it reads as "", so compareVersion returns 1 and the check passes.
     */
    public static boolean isVersionSatisfied(JSONObject obj) {

        String vendingVerName = App.vendingAppVersionName();

        // 本机未安装应用商店
        if (TextUtils.isEmpty(vendingVerName)) {
            return false;
        }

        int minBoxVersion = obj.optInt("min_box_version");

        // 存在字段"min_box_version"才进行code对比
        if (minBoxVersion > 0) {
            return App.vendingAppVersionCode() >= minBoxVersion;
        }
        // 不存在则进行name对比
        else {
            String minVersionName = obj.optString("min_version_name");
            return (compareVersion(vendingVerName, minVersionName) >= 0);
        }
    }

    /**
     * 比较版本大小
     *
     * @param v1 string version1
     * @param v2 string version2
     * @return 1 : v1 > v2
     *         <p>0 : v1 == v2
     *         -1 : v1 < v2
     */
    public static int compareVersion(String v1, String v2) {
        // Equal strings return 0 before any splitting; an empty v2 counts as smaller than any
        // other v1.
        if (v1.equals(v2)) {
            return 0;
        }

        if (TextUtils.isEmpty(v2)) {
            return 1;
        }

        String[] cv1 = v1.split("\\.");
        String[] cv2 = v2.split("\\.");

        int result = 0;

        // Parts are compared numerically over the shared length, so "1.10" against "1.9" gives 10
        // - 9 > 0, which is 1.
        int i, l = Math.min(cv1.length, cv2.length);
        for (i=0; i<l; ++i) {
            result = versionPart(cv1[i]) - versionPart(cv2[i]);
            if (0 != result) {
                break;
            }
        }

        // When the shared parts are equal, any non-zero trailing part decides. "1.2.0" against
        // "1.2" is 0, and "1.2" against "1.2.1" is -1.
        if(result == 0) {
            for(int j = i; j < cv1.length; ++j){
                if(versionPart(cv1[j]) > 0){
                    return 1;
                }
            }
            for(int j = i; j < cv2.length; ++j){
                if(versionPart(cv2[j]) > 0){
                    return -1;
                }
            }
            return 0;
        }

        return result > 0 ? 1 : -1;
    }

    /**
     * The leading digits of a version part, 0 when it has none: "0-beta" is 0, "2rc1" is 2.
     */
    public static int versionPart(String part) {
        // Everything from the first non-digit on is removed. A digit run beyond the int range
        // makes parseInt throw NumberFormatException.
        String digits = part.replaceAll("\\D.*", "");
        return digits.isEmpty() ? 0 : Integer.parseInt(digits);
    }

    public static void handleVendingDownload(final Activity activity, final UrlProjection projection, final JSONObject obj) {
        showVendingDialog(activity, projection, obj);
    }

    public static void handleNonVendingDownload(final Activity activity, final UrlProjection projection, final JSONObject obj) {
        showDownloadConfirm(activity, projection, obj);
    }

    /**
     * The positive button starts the projection's download and shows the running toast; with a
     * null projection it only dismisses.
     */
    public static void showVendingDialog(final Activity activity, final UrlProjection projection, final JSONObject obj) {
        new VendingAppDownloadDialog(activity, new AbsDialog.Builder()
                .title(obj.optString("title"))
                .negativeButton(obj.optString("negative_text"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dlg, int which) {
                        dlg.dismiss();
                    }
                })
                .positiveButton(obj.optString("positive_text"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dlg, int which) {
                        dlg.dismiss();
                        if (null != projection) {
                            projection.download();
                            // 提示开始下载
                            ActivityExt.toast(Res.string("thee_download_toast_running"));
                        }
                    }
                }),
                obj.optString("prompt")).show();
    }

    public static void downloadWithWebkit(final Activity activity, final JSONObject obj) {
        String tempUrl = obj.optString("url");
        // url 为空时使用缓存的下载地址
        if (TextUtils.isEmpty(tempUrl)) {
            // An empty url falls back to the cached model's apkDownloadUrl.
            tempUrl = VendingAppDownload.getCachedModel().apkDownloadUrl;
        }
        final String url = tempUrl;

        new WebkitDownloader() {
            @Override
            public void handleProjection(UrlProjection projection) {
                // The status is read from a fresh projection of projection.url(). Status 0 shows
                // the already-installed toast, running shows the running toast, and successful
                // tries App.install. Any other status asks the user before downloading.
                switch (WebkitDownloader.getProjection(projection.url()).status()) {
                    case 0:
                        ActivityExt.toast(Res.string("thee_download_toast_install_already"));
                        break;
                    case DownloadManager.STATUS_RUNNING:
                        ActivityExt.toast(Res.string("thee_download_toast_running"));
                        break;
                    case DownloadManager.STATUS_SUCCESSFUL:
                        if (App.install(projection.filepath())) {
                            ActivityExt.toast(Res.string("thee_download_toast_success"));
                        }
                        else {
                            ActivityExt.toast(Res.string("thee_download_toast_open_file"));
                        }
                        break;
                    default:
                        // When "package" is absent, it defaults to the same string it is compared
                        // with, so the vending dialog is chosen; any other package gets the
                        // generic confirm dialog.
                        if(obj.optString("package", "com.ssbq.vending").equals("com.ssbq.vending")){
                            handleVendingDownload(activity, projection, obj);
                        }else {
                            handleNonVendingDownload(activity, projection, obj);
                        }
                }
            }
        }.startDownload(WebkitDownloader.getProjection(url).url());
    }

    public static void showDownloadConfirm(final Activity activity, final UrlProjection projection,
                                            final JSONObject obj) {
        AbsDialog.Builder builder = new AbsDialog.Builder()
                .cancelable(true)
                .title(obj.optString("title"))
                .negativeButton(obj.optString("negative_text"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dlg, int which) {
                        dlg.dismiss();
                    }
                })
                .positiveButton(obj.optString("positive_text"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dlg, int which) {
                        dlg.dismiss();
                        if (null != projection) {
                            projection.download();
                            // 提示开始下载
                            ActivityExt.toast(Res.string("thee_download_toast_running"));
                        }
                    }
                });

        // The prompt is rendered as HTML, and the builder makes the dialog cancelable.
        new ConfirmDialog(activity, builder, Html.fromHtml(obj.optString("prompt")))
                .show();
    }

    public static int launchProtocol(Activity activity, ProtocolSupportModel model) {
        // Unlike handleProtocol, there is no activity check here before dispatching. The returned
        // code may predate this action when the switch is posted to the UI thread.
        supportModel = model;

        Intent intent = new Intent();
        dispatchAction(activity, intent, supportModel.actionType, supportModel.actionArgs);
        return resultCode;
    }
}
