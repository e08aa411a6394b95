/*
 * Builds Android intents that ask an external vending app to open one of its screens, then starts
 * that app or falls back to downloading it. Each open* method replaces the shared intent field
 * with a route-action intent whose "data" extra is a JSON string of the form {"router": path,
 * "params": {...}}, and returns this so calls can be chained, for example
 * openGiftCenter().setExternalTrace(id).launchOrDownload(activity). Both launchers run on the UI
 * thread, pin the intent to the target package and check that something can handle it before
 * starting it. launchOrDownload also attaches user identity extras and passes control to launch,
 * which reports the outcome through a listener. The intent and externalTrace fields are mutable
 * state shared by the builder and launch calls, so building must come before launching.
 */
package com.mivaria.operate.action;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;

import com.mivaria.operate.account.LoginEntity;
import com.mivaria.operate.account.PlatformUserInfoEntity;
import com.mivaria.operate.account.UserProvider;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.report.OpeExpReport;
import com.mivaria.operate.support.ActivityExt;
import com.mivaria.operate.support.AlChecker;
import com.mivaria.operate.support.AlContext;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.Res;

import org.json.JSONException;
import org.json.JSONObject;

public class VendingAppAction {
    public static final String actionOauth = "com.ssbq.vending.action.OAUTH";
    public static final String actionRoute = "com.ssbq.vending.action.ROUTE";
    /**
     * Holds the intent from the most recent open* or launchApp call. Each such call replaces it,
     * so only the last builder call before a launch takes effect. After launchApp it can be null,
     * and the launchers treat a null intent as "app not available".
     */
    public Intent intent;
    /**
     * Origin path set by setExternalTrace. It is copied into the "intent_external_trace" extra
     * only at launch time, and it stays null if setExternalTrace was never called.
     */
    public String externalTrace;

    /**
     * Static accessor used from the anonymous Runnables below, which read the field through the
     * outer instance.
     */
    public static String getExternalTrace(VendingAppAction action) {
        return action.externalTrace;
    }

    /**
     * 打开游戏详情
     *
     */
    public VendingAppAction openGameDetail() {
        intent = new Intent(actionRoute);
        JSONObject router = new JSONObject();
        try {
            JSONObject params = new JSONObject();
            // The configured game id is sent as a string. For example, gameId 1024 gives params
            // {"id":"1024"} under router "game/detail".
            params.put("id", String.valueOf(getOperateProvider().getConfigModel().gameId));
            router.put("router", "game/detail");
            router.put("params", params);
        } catch (JSONException e) {
            // JSONObject.put only throws for a null key or a non-finite number, so this branch is
            // not expected with these values; it is rethrown unchecked.
            throw new RuntimeException(e);
        }
        // The whole route travels as one JSON string in the "data" extra, for example
        // {"router":"game/detail","params":{"id":"1024"}}.
        intent.putExtra("data", router.toString());
        return this;
    }

    /**
     * 打开游戏相关礼包
     *
     */
    public VendingAppAction openGameRelatedGift() {
        intent = new Intent(actionRoute);
        JSONObject router = new JSONObject();
        try {
            JSONObject params = new JSONObject();
            params.put("id", String.valueOf(getOperateProvider().getConfigModel().gameId));
            router.put("router", "game/related/gift");
            router.put("params", params);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        intent.putExtra("data", router.toString());
        return this;
    }

    /**
     * 打开礼包中心
     *
     */
    public VendingAppAction openGiftCenter() {
        intent = new Intent(actionRoute);
        JSONObject router = new JSONObject();
        try {
            // Route-only pages carry no "params" key at all, not an empty object.
            router.put("router", "gift/center");
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        intent.putExtra("data", router.toString());
        return this;
    }

    /**
     * 打开礼包详情
     *
     */
    public VendingAppAction openGiftDetail(int giftId) {
        intent = new Intent(actionRoute);
        JSONObject router = new JSONObject();
        try {
            JSONObject params = new JSONObject();
            // giftId is put as an int, so the JSON holds a number here, unlike the string ids
            // built from gameId.
            params.put("giftId", giftId);
            router.put("router", "gift/detail");
            router.put("params", params);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        intent.putExtra("data", router.toString());
        return this;
    }

    /**
     * 我的礼包
     *
     */
    public VendingAppAction openGiftMy() {
        intent = new Intent(actionRoute);
        JSONObject router = new JSONObject();
        try {
            router.put("router", "gift/my");
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        intent.putExtra("data", router.toString());
        return this;
    }

    /**
     * 打开优惠券-中心
     *
     */
    public VendingAppAction openYhqCenter() {
        intent = new Intent(actionRoute);
        JSONObject router = new JSONObject();
        try {
            router.put("router", "yhq/center");
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        intent.putExtra("data", router.toString());
        return this;
    }

    /**
     * 打开优惠券-游戏专属
     *
     */
    public VendingAppAction openYhqGames() {
        intent = new Intent(actionRoute);
        JSONObject router = new JSONObject();
        try {
            JSONObject params = new JSONObject();
            params.put("id", String.valueOf(getOperateProvider().getConfigModel().gameId));
            router.put("router", "yhq/games");
            router.put("params", params);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        intent.putExtra("data", router.toString());
        return this;
    }

    /**
     * 打开优惠券-指定 H5 记录
     *
     */
    public VendingAppAction openYhqHCard() {
        intent = new Intent(actionRoute);
        JSONObject router = new JSONObject();
        try {
            router.put("router", "yhq/hCard");
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        intent.putExtra("data", router.toString());
        return this;
    }

    /**
     * 打开优惠券-我的
     *
     */
    public VendingAppAction openYhqMy() {
        intent = new Intent(actionRoute);
        JSONObject router = new JSONObject();
        try {
            router.put("router", "yhq/my");
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        intent.putExtra("data", router.toString());
        return this;
    }

    /**
     * 打开优惠券-黑名单列表
     *
     */
    public VendingAppAction openYhqBlacks() {
        intent = new Intent(actionRoute);
        JSONObject router = new JSONObject();
        try {
            router.put("router", "yhq/blacks");
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        intent.putExtra("data", router.toString());
        return this;
    }

    /**
     * 打开回收页
     *
     */
    public VendingAppAction openXhRecycle() {
        intent = new Intent(actionRoute);
        JSONObject router = new JSONObject();
        try {
            router.put("router", "xh/recycle");
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        intent.putExtra("data", router.toString());
        return this;
    }

    /**
     * 帖子详情
     */
    public VendingAppAction openPostDetail(int id) {
        // Delegates to the builder so that other callers can get the same intent without replacing
        // the shared field.
        intent = buildPostDetailIntent(id);
        return this;
    }

    /**
     * Returns a standalone intent and leaves the intent field untouched. It gets no target package
     * and no trace extra here, because only the launch methods add those, and they add them to the
     * field.
     */
    public Intent buildPostDetailIntent(int id) {
        Intent intent = new Intent(actionRoute);
        JSONObject router = new JSONObject();
        try {
            JSONObject params = new JSONObject();
            params.put("id", id);
            router.put("router", "post/detail");
            router.put("params", params);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        intent.putExtra("data", router.toString());
        return intent;
    }

    /**
     * 发布帖子
     */
    public VendingAppAction openPostPublish(String content) {
        intent = new Intent(actionRoute);
        JSONObject router = new JSONObject();
        try {
            JSONObject params = new JSONObject();
            // If content is null, JSONObject.put removes the key, so params becomes {} and no text
            // is sent.
            params.put("ctt_txt", content);
            router.put("router", "post/publish");
            router.put("params", params);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        intent.putExtra("data", router.toString());
        return this;
    }

    /**
     * 打开交易记录
     */
    public VendingAppAction openRechargeRecord() {
        intent = new Intent(actionRoute);
        JSONObject router = new JSONObject();
        try {
            router.put("router", "recharge/record");
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        intent.putExtra("data", router.toString());
        return this;
    }

    /**
     * 打开金币页
     */
    public VendingAppAction openCoin() {
        intent = new Intent(actionRoute);
        JSONObject router = new JSONObject();
        try {
            router.put("router", "coin");
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        intent.putExtra("data", router.toString());
        return this;
    }

    /**
     * 打开群聊
     */
    public VendingAppAction openGroupChat() {
        intent = new Intent(actionRoute);
        JSONObject router = new JSONObject();
        try {
            JSONObject params = new JSONObject();
            params.put("page_type", 0);
            // The game id doubles as the group chat id, as a string. page_type and focus_id are
            // fixed at the number 0.
            params.put("groupChatId", String.valueOf(getOperateProvider().getConfigModel().gameId));
            params.put("focus_id", 0);

            router.put("router", "chat/web");
            router.put("params", params);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        intent.putExtra("data", router.toString());
        return this;
    }

    /**
     * 静默授权
     *
     */
    public VendingAppAction silentAuth() {
        intent = new Intent(actionRoute);
        JSONObject router = new JSONObject();
        try {
            JSONObject params = new JSONObject();
            // The game id goes under "game_key" here, rather than "id" as in the other routes.
            params.put("game_key", String.valueOf(getOperateProvider().getConfigModel().gameId));
            router.put("router", "login/silent_auth");
            router.put("params", params);
        } catch (JSONException e) {
        }
        intent.putExtra("data", router.toString());
        return this;
    }

    /**
     * 打开 web 页
     *
     */
    public VendingAppAction openWebPage(String title, String url) {
        intent = new Intent(actionRoute);
        JSONObject router = new JSONObject();
        try {
            JSONObject params = new JSONObject();
            // A null url or title drops that key from params, because put with a null value
            // removes the mapping.
            params.put("url", url);
            params.put("title", title);
            router.put("router", "web");
            router.put("params", params);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        intent.putExtra("data", router.toString());
        return this;
    }

    /**
     * 直接启动 App
     */
    public VendingAppAction launchApp() {
        // PackageManager returns null when the package is not installed or has no launcher
        // activity. launchOrDownload then takes the download path.
        intent = AlContext.appContext().getPackageManager().getLaunchIntentForPackage("com.ssbq.vending");
        return this;
    }

    public VendingAppAction setExternalTrace(int id) {
        // Resolves the string resource id and runs it through FromPathBuilder. The result is read
        // only when a launch method runs.
        externalTrace = new FromPathBuilder().append(Res.getString(id)).build();
        return this;
    }

    public void launchOrDownload(final Activity activity) {
        // runOnUiThread runs the body at once if the caller is already on the UI thread, and
        // otherwise posts it. Any builder call made after this line may therefore race with the
        // posted body.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (intent != null) {
                    // Restricting the intent to the vending package means both the support check
                    // and startActivity resolve only against that app.
                    intent.setPackage("com.ssbq.vending");
                }
                // When the app cannot handle the intent, the download flow starts with isUpgrade
                // false instead. No listener is called on this path.
                if (intent == null || !AlChecker.isIntentSupported(intent)) {
                    new VendingAppDownload().download(activity, false);
                    return;
                }
                intent.putExtra("intent_external_trace", getExternalTrace(VendingAppAction.this));

                // Precondition: the user provider must already hold both a login entity and
                // platform user info, because both are dereferenced without checks.
                UserProvider userProvider = getOperateProvider().getUserProvider();
                LoginEntity user = userProvider.getLoginEntity();
                PlatformUserInfoEntity userInfo = userProvider.getPlatformUserInfo();
                intent.putExtra("uid", user.getUid());
                intent.putExtra("user_nick", userInfo.getNick());
                intent.putExtra("show_phone", userInfo.getMobile());
                // The plain mobile goes into "show_phone" and the encrypted mobile into
                // "auth_key".
                intent.putExtra("auth_key", userInfo.getEncryptMobile());
                intent.putExtra("user_icon", userInfo.getAvatar());
                // The result is ignored here. A failure is visible to the user only through the
                // toast shown inside launch.
                launchAction(VendingAppAction.this, activity, new AlListener<Void>() {
                    @Override
                    public void onFinished(AlResult<Void> result) {

                    }

                });
            }
        });

    }

    public final OperateProvider getOperateProvider() {
        return OperateProvider.getInstance();
    }

    public static void launchAction(VendingAppAction action, final Activity activity, final AlListener<Void> listener) {
        action.launch(activity, listener);
    }

    /**
     * Starts the current intent in the given activity. It does not set the package or the trace
     * extra, so those come only from the callers above. The intent must be non-null, since the log
     * line dereferences it before the try. A valid activity gives OK. An invalid activity gives a
     * toast and BAD. Any throwable from starting gives a log entry, a toast, an exception report
     * naming the intent and page, and BAD.
     */
    public final void launch(Activity activity, AlListener<Void> listener) {
        // only the extra keys are logged, the values carry user data
        AlLog.v("Use VendingApp Intent, action=[%s], extra=[%s]", intent.getAction(),
                intent.getExtras() == null ? null : intent.getExtras().keySet());
        try {
            if (AlChecker.isActivityValid(activity)) {
                activity.startActivity(intent);
                AlContext.Options o = AlContext.options();
                // overridePendingTransition only takes effect when called right after
                // startActivity, so these two lines must stay together and in this order.
                activity.overridePendingTransition(o.startInAnim, o.startOutAnim);
                listener.onFinished(AlResult.OK);
            } else {
                ActivityExt.toast(Res.string("thee_ope_vending_app_start_error_activity"));
                AlLog.v("page error, retry later");
                listener.onFinished(AlResult.BAD);
            }
        } catch (Throwable e) {
            AlLog.e(e, " exception: %s", e.getMessage());
            ActivityExt.toast(Res.string("thee_ope_vending_app_start_error"));
            new OpeExpReport().functionId("operate.action.launch_app").intent(intent).exception(e).page(activity.getClass().getSimpleName()).report();
            listener.onFinished(AlResult.BAD);
        }
    }

    /**
     * Unlike launchOrDownload, this method neither falls back to a download nor adds user extras.
     * On success the listener is never called; the result arrives in the fragment's
     * onActivityResult with requestCode. fragment.getActivity() must be non-null when this is
     * called and again inside the Runnable.
     */
    public void launchForResult(final Fragment fragment, final int requestCode, final AlListener<Void> listener) {
        fragment.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (intent != null) {
                    intent.setPackage("com.ssbq.vending");
                }
                if (intent == null || !AlChecker.isIntentSupported(intent)) {
                    // Unsupported or null intents are reported as a failed AlResult that carries
                    // the start-error string.
                    listener.onFinished(new AlResult<Void>(3, false, Res.string("thee_ope_vending_app_start_error")));
                    return;
                }
                intent.putExtra("intent_external_trace", getExternalTrace(VendingAppAction.this));

                try {
                    if (AlChecker.isActivityValid(fragment.getActivity())) {
                        fragment.startActivityForResult(intent, requestCode);
                    } else {
                        ActivityExt.toast(Res.string("thee_ope_vending_app_start_error_activity"));
                        listener.onFinished(new AlResult<Void>(3, false, Res.string("thee_ope_vending_app_start_error_activity")));
                        AlLog.v("page error, retry later");
                    }
                } catch (Throwable e) {
                    AlLog.e(e, " exception: %s", e.getMessage());
                    ActivityExt.toast(Res.string("thee_ope_vending_app_start_error"));
                    listener.onFinished(new AlResult<Void>(3, false, Res.string("thee_ope_vending_app_start_error")));
                    new OpeExpReport().functionId("operate.action.launch_app").intent(intent).exception(e).page(fragment.getActivity().getClass().getSimpleName()).report();
                }
            }
        });
    }
}
