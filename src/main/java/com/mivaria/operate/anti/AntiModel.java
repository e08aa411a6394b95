/*
 * Runs the heartbeat requests for play-time limits and acts on their replies. sendHeartbeat sends
 * the user, game and duration parameters. The reply then passes through retryOnNoNetwork, a
 * signature check (handleUnsignedResponse or verifySignedResponse) and parseResult, and ends in
 * handleHeartbeatResult, which updates the token and interval and tells the AntiBridge which
 * dialogs, bubbles or timer changes to apply. Failures go through finishWithCode and
 * handleFailure, which count retries and may show a configurable ResultErrorDialog whose buttons
 * retry, close or exit. All state lives in mutable fields shared by these methods, and only
 * sendHeartbeat is synchronized.
 */
package com.mivaria.operate.anti;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Handler;
import android.text.TextUtils;
import android.widget.TextView;

import com.mivaria.operate.account.ApiAccount;
import com.mivaria.operate.account.LoginEntity;
import com.mivaria.operate.anti.entity.AntiEntity;
import com.mivaria.operate.anti.entity.BubbleEntity;
import com.mivaria.operate.api.TheeOperate;
import com.mivaria.operate.main.ApiMain;
import com.mivaria.operate.main.initialize.Initializer;
import com.mivaria.operate.provider.ConfigModel;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.report.OpeExpReport;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.Device;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.app.AbsDialog;
import com.mivaria.operate.support.app.ActionDialog;
import com.mivaria.operate.support.app.ConfirmDialog;
import com.mivaria.operate.support.component.ActivityLifecycle;
import com.mivaria.operate.support.network.Request;
import com.mivaria.operate.support.network.Response;
import com.mivaria.operate.support.persist.PublicSetting;
import com.mivaria.operate.support.security.Sign;

import java.util.Map;

import org.json.JSONObject;

/**
 * 防沉迷数据处理类
 *
 */
public class AntiModel {

    /**
     * Default heartbeat endpoint, used by both sendHeartbeat and reportDuration when PublicSetting
     * holds no value under Initializer.antiHeartbeatUrlKey.
     */
    public static final String HEARTBEAT_URL = "https://fcm.game-operator.example/heartbeat";

    /**
     * Receives every UI and timer effect of a reply: dialogs, bubbles, loading, timer restart or
     * stop, and reset.
     */
    public final AntiBridge bridge;
    /**
     * Counts replies in a row that arrived while no network was available; retryOnNoNetwork sets
     * it back to 0 as soon as a network is present.
     */
    public int networkRetryCount;
    /**
     * Failure counter used by scheduleRetry, capped at health.retryTimes; handleFailure sets it
     * back to 0 on codes 100 to 203, when retry is disabled, or for a cached adult.
     */
    public int retryCount;
    /**
     * Last dialog created by showErrorDialog; handleFailure dismisses it before deciding whether
     * to retry again.
     */
    public ResultErrorDialog errorDialog;
    /**
     * errorCode becomes the report function id in showErrorDialog, and a null value skips the
     * report; errorDescription is reported only when errorCode is "fcm.error.sign".
     */
    public String errorCode, errorDescription;
    /**
     * errorDialogShown is set by the error dialog's show listener and cleared in handleFailure;
     * while it is true, the lifecycle callback sends no heartbeat. agaDialogShown limits the
     * non-immediate branch of code 202 to one run until reset.
     */
    public boolean errorDialogShown;
    public boolean agaDialogShown;
    /**
     * 之前弹窗是否显示了未关闭
     */
    public boolean dialogShowing;
    /**
     * 延后显示的气泡，等弹窗关闭后再显示
     */
    public BubbleEntity pendingBubble;
    /**
     * 请求时是否携带 token
     */
    public boolean withToken;
    /**
     * token
     */
    public String token = "";
    /**
     * 上一次的心跳间隔时长
     */
    public int heartbeatInterval = getOperateProvider().getConfigModel().antiConfig.interval;
    /**
     * 上一次的 uid
     */
    public String lastUid = "";
    /**
     * Raw "code" of the last parsed reply, or 3 when the reply has none.
     */
    public int resultCode;
    /**
     * A non-null value means registration already happened, so registerLifecycle registers at most
     * once per instance.
     */
    public ActivityLifecycle lifecycleCallback;
    /**
     * Compared in onActivityStarted, so a heartbeat is sent only when the same activity class that
     * last paused comes back.
     */
    public String pausedActivityName = "";
    /**
     * Both status fields stay -1 until a reply with a "result" object arrives; they are set to 1
     * and 1 when an adult reply has no result.
     */
    public int resultStatus = -1;
    public int resultSubStatus = -1;

    /**
     * The heartbeatInterval initializer reads the provider config while the object is built, so
     * that config must be loaded before construction.
     */
    public AntiModel(AntiBridge bridge) {
        this.bridge = bridge;
    }

    /**
     * 注册 Activity 生命周期回调
     *
     */
    public void registerLifecycle() {
        if (lifecycleCallback != null) {
            return;
        }

        // Registers on the Application of the provider's current activity, and assigns the field
        // in the same expression so the guard above sees it.
        getOperateProvider().getActivity().getApplication().registerActivityLifecycleCallbacks(lifecycleCallback = new ActivityLifecycle() {

            @Override
            public void onActivityDestroyed(Activity activity) {
                super.onActivityDestroyed(activity);

                // 移除生命周期回调
                if (activity.getClass().getName().equals(getOperateProvider().getActivity().getClass().getName())) {
                    // Unregisters only when an activity of the same class as the provider's
                    // activity is destroyed; the field is not cleared, so registerLifecycle will
                    // not register again afterwards.
                    activity.getApplication().unregisterActivityLifecycleCallbacks(lifecycleCallback);
                }
            }

            @Override
            public void onActivityPaused(Activity activity) {
                super.onActivityPaused(activity);
                // 记录上一次 pause 的 Activity 名字
                pausedActivityName = activity.getClass().getName();
            }

            @Override
            public void onActivityStarted(Activity activity) {
                super.onActivityStarted(activity);

                // A heartbeat is sent only when four conditions hold: the started activity has the
                // provider activity's class, it is also the one that last paused, the user is
                // logged in, and neither an anti dialog nor the error dialog is showing.
                String activityName = activity.getClass().getName();

                // 判断当前 Activity 是否为之前 pause 的 Activity
                if (activityName.equals(getOperateProvider().getActivity().getClass().getName()) && activityName.equals(pausedActivityName)
                        // 判断当前是否登录
                        && ApiAccount.isLoggedIn() && !dialogShowing && !errorDialogShown) {
                    // 请求心跳接口
                    AdultStatusProvider.fetchAdultStatus(adultStatus -> {
                        // Only non-adults trigger it, sent silently with the stored token and no
                        // listener.
                        if (!adultStatus.data()) {
                            requestHeartbeatWith(true, true, null);
                        }
                    });
                }
            }
        });
    }

    /**
     * 清理数据
     *
     */
    public void reset() {
        // Counters, errorDialog, heartbeatInterval and the lifecycle registration are left
        // untouched.
        token = "";
        lastUid = "";
        dialogShowing = false;
        pendingBubble = null;
        agaDialogShown = false;
    }

    public String getLastUid() {
        return String.valueOf(lastUid);
    }

    /**
     * 刷新当前用户 id
     *
     */
    public boolean updateUid() {

        // Returns true only when a non-empty uid differs from lastUid. For example, lastUid "" and
        // newUid "42" gives lastUid "42", token "" and the result true; an empty new uid keeps the
        // old uid and returns false.
        String newUid = getOperateProvider().getUserProvider().getLoginEntity().getUid();

        AlLog.d("old uid={0},new uid={1}", lastUid, newUid);

        if (TextUtils.isEmpty(newUid)) {
            return false;
        }

        if (!lastUid.equals(newUid)) {
            lastUid = newUid;
            // The old token belongs to the previous user, so the next heartbeat with a token sends
            // an empty one.
            token = "";
            return true;
        }

        return false;
    }

    public final OperateProvider getOperateProvider() {
        return OperateProvider.getInstance();
    }

    /**
     * 主动访问防沉迷接口请求
     */
    public void requestHeartbeat() {
        // Sends with the token, with dialogs, not as a user action, and with no listener.
        sendHeartbeat(true, false, false, null);
    }

    /**
     * 直接访问防沉迷接口请求实名信息
     *
     */
    public void requestHeartbeatWith(boolean token, boolean silent, AlListener<AntiEntity> l) {
        // The boolean parameter token shadows the field and only chooses whether the stored token
        // is sent.
        sendHeartbeat(token, silent, false, l);
    }

    /**
     * 手动检测实名状态
     */
    public void requestHeartbeatChecked(AlListener<AntiEntity> l) {
        // 请求前先清理成年人状态缓存
        AdultStatusProvider.clearCache();
        // Sends without a token and silently, marked as a user action. On failure scheduleRetry
        // then shows the error dialog on every call, and the report id becomes "fcm.error.login".
        sendHeartbeat(false, true, true, l);
    }

    /**
     * 判断是否有网络连接失败，失败的话再次重连
     *
     */
    public final boolean retryOnNoNetwork(boolean silent, AlListener<AntiEntity> l) {

        // 如果当前无可用网络，且开启重连功能 并 不是成年人
        if (Device.noAvailableNetwork()
                && getOperateProvider().getConfigModel().antiConfig.retryTimes > 0
                && !AdultStatusProvider.isCachedAdult()) {

            // Called first for every reply. With retryTimes 3 and retryDelay 5, the first three
            // replies without a network each resend after 5000 ms; the fourth exceeds 3 and
            // finishes with the request error.
            networkRetryCount += 1;

            // 重连大于定义的次数，则返回网络错误码
            if (networkRetryCount > getOperateProvider().getConfigModel().antiConfig.retryTimes) {
                // A null errorCode makes showErrorDialog skip its report; the failure is treated
                // as a user action so the error dialog always appears.
                errorCode = null;
                finishWithCode(true, silent, Res.string("thee_ope_request_error"), l);
            } else {
                //否则延迟重连
                new Handler().postDelayed(() ->
                        sendHeartbeat(withToken, silent, false, l), getOperateProvider().getConfigModel().antiConfig.retryDelay * 1000L
                );
            }

            // True tells the response callback that this reply is consumed and must not be parsed.
            return true;
        } else {
            //否则网络正常清除网络重连计数
            networkRetryCount = 0;
        }
        return false;
    }

    /**
     * 发送心跳
     *
     */
    public final synchronized void sendHeartbeat(final boolean withToken, final boolean silent, final boolean fromUser, final AlListener<AntiEntity> listener) {

        // The bridge is told before the request starts. The synchronized block covers only
        // building and sending the request, not the callback that runs later.
        bridge.onHeartbeatStart(silent);

        // Stored so that resends from retryOnNoNetwork and onErrorAction reuse the same choice.
        this.withToken = withToken;

        // The request sends an empty token when withToken is false, and the duration comes from
        // bridge.getDuration().
        LoginEntity user = getOperateProvider().getUserProvider().getLoginEntity();

        //@formatter:off
        Request.get()
                .api(PublicSetting.get(Initializer.antiHeartbeatUrlKey, HEARTBEAT_URL))
                .params("token", withToken ? token : "")
                .params("env", "1")
                .params("channel", OperateProvider.getInstance().getChannelId())
                .params("runtime", "1")
                .params("gid", TheeOperate.getOptions().getGameId())
                .params("uid", user.getUid())
                .params("duration", String.valueOf(bridge.getDuration()))
                .params("version", "2")
                .params("sdk_version", OperateProvider.getSdkVersion())
                .params("ptid", getOperateProvider().getConfigModel().antiConfig.ptid)
                .params("rich_text_tip", "1")
                .params("device_model", getOperateProvider().getDeviceModel())
                .params("access_token", user.getToken())
                .execute(response -> {

                    // 重连
                    if (retryOnNoNetwork(silent, listener)) {
                        return;
                    }

                    Response resp = response.data();

                    //对非正确返回进行降级
                    if (resp == null) {
                        // A missing Response and an unparsable body are both reported under the
                        // same error code and failure message.
                        errorCode = "fcm.error.retry.times";
                        finishWithCode(fromUser, silent, Res.string("thee_ope_anti_result_failure"), listener);
                        return;
                    }

                    //获取接口返回的 json 数据
                    JSONObject jo = resp.json();

                    //对非正确返回进行降级
                    if (jo == null) {
                        errorCode = "fcm.error.retry.times";
                        finishWithCode(fromUser, silent, Res.string("thee_ope_anti_result_failure"), listener);
                        return;
                    }

                    // optString gives "" for a missing key, so a reply without "sign" takes the
                    // unsigned path.
                    String sign = jo.optString("sign");

                    if (TextUtils.isEmpty(sign)) {
                        handleUnsignedResponse(jo, fromUser, silent, response, listener);
                    } else {
                        verifySignedResponse(resp, jo, fromUser, silent, sign, response, listener);
                    }
                });
        //@formatter:on
    }

    /**
     * 处理防沉迷结果
     *
     */
    public final void handleHeartbeatResult(AlResult<AntiEntity> response) {

        // Reacts to a reply in two steps: it first updates the token and heartbeat interval, then
        // dispatches on the status code to the bridge.
        AntiEntity ent = response.data();

        // 开启本地时长统计
        if (ent != null && !TextUtils.isEmpty(ent.token)) {
            // When a token arrives and none is held yet, the local duration stored for lastUid is
            // reported first. reportDuration reads the field before it is assigned, so that
            // request carries the old empty token.
            int duration = AntiPref.getLocalDuration(getLastUid());
            if (TextUtils.isEmpty(token) && duration > 0) {
                reportDuration(duration);
            }
            token = ent.token;
        }

        // interval 变动，通知 {@link AntiBridge} 调整心跳间隔
        if (ent != null && ent.interval > 0 && ent.interval != heartbeatInterval) {
            // For example, a stored 60 and a reply interval of 120 give 120 and a timer restart; a
            // reply interval of 0 or 60 changes nothing.
            heartbeatInterval = ent.interval;
            AlLog.d("interval update ={0}", heartbeatInterval);
            bridge.restartTimer();
        }

        // Codes not listed here change nothing at this point; after the switch the stored local
        // duration is cleared.
        switch (response.code()) {
            case 100:
                resetBridge();
                getOperateProvider().getAntiController().onUnverified();
                break;

            case 200:
                resetBridge();
                break;

            case 201:
                if (ent == null) {
                    resetBridge();
                    // Returning here, and in case 203, skips clearing the local duration at the
                    // end of the method.
                    return;
                }
                showDialogs(ent);
                break;

            case 202:
                if (ent == null) {
                    resetBridge();
                } else if (ent.agaDialog != null && ent.agaDialog.exitImmediately) {
                    // Stops the timer and shows the aga dialog at once, bypassing the once-only
                    // flag and showDialogs.
                    bridge.stopTimer();
                    bridge.showAgaDialog(ent.agaDialog, ent.extras);
                    dialogShowing = true;
                    resetBridge();
                } else if (!agaDialogShown) {
                    // 先显示延期提示
                    if (ent.delayDialog != null && ent.countDown != null) {
                        // Shown only when both delayDialog and countDown exist, and always before
                        // the other dialogs.
                        bridge.showDelayDialog(ent.delayDialog, ent.extras, ent.countDown, ent.delayExtra);
                    }
                    showDialogs(ent);
                    agaDialogShown = true;
                }
                break;

            // 强制退出
            case 203:
                if (ent == null) {
                    resetBridge();
                    return;
                }
                showDialogs(ent);
                bridge.forceQuit();
                break;

            // 重置 token
            case 402:
                // Cleared so the next heartbeat with a token sends an empty one.
                token = "";
                break;

            // 参数错误
            case 401:
                // The dialog's only button exits the game; the controller is stopped at once
                // rather than when the button is tapped.
                new ConfirmDialog(getOperateProvider().getActivity(), new AbsDialog.Builder()
                        .title(Res.string("thee_ope_warning"))
                        .positiveButton(Res.string("thee_ope_quit_game"),
                                (dialog, which) -> ApiMain.exit(getOperateProvider().getActivity())),
                        Res.string("thee_ope_anti_params_error")).show();
                getOperateProvider().getAntiController().stop();
                break;
        }

        // 清理本地时长
        AntiPref.setLocalDuration(getLastUid(), 0);
    }

    /**
     * 处理未签名的返回数据
     *
     */
    public final void handleUnsignedResponse(JSONObject jo, boolean fromUser, boolean silent,
                                             AlResult<Response> response, AlListener<AntiEntity> listener) {
        // If the config requires a signature, a reply without one is treated as a failure;
        // otherwise it is parsed as is.
        if (getOperateProvider().getConfigModel().antiConfig.signRequired) {
            errorCode = "fcm.error.sign";
            errorDescription = "sign is empty";
            finishWithCode(fromUser, silent, Res.string("thee_ope_anti_result_failure"), listener);
        } else {
            // Passes the transport success flag on, not the reply's code.
            parseResult(response.success(), silent, jo, listener);
        }
    }

    /**
     * 验证签名数据的有效性
     *
     */
    public final void verifySignedResponse(Response resp, JSONObject jo, boolean fromUser,
                                           boolean silent, String sign, AlResult<Response> response, AlListener<AntiEntity> listener) {
        // Rebuilds the signed text: it strips CR, LF and tab, removes the "sign" member with its
        // adjoining comma, appends the config secret and compares the MD5. For
        // {"sign":"abc","code":200}, signJson is "sign":"abc", (first comma included); for
        // {"code":200,"sign":"abc"} it is ,"sign":"abc". In both cases the hashed text is
        // {"code":200} plus the secret.
        String json = resp.content();
        json = json.replace("\r", "").replaceAll("\n", "").replaceAll("\t", "");
        String signJson;

        if (json.startsWith("{\"sign")) {
            int commaIndex = json.indexOf(",");
            signJson = json.substring(1, commaIndex + 1);
        } else {
            int signIndex = json.indexOf(",\"sign");
            String signStr = sign + "\"";
            int lastIndex = json.indexOf(signStr) + signStr.length();
            signJson = json.substring(signIndex, lastIndex);
        }

        String sign2 = Sign.md5(json.replace(signJson, "") + getOperateProvider().getConfigModel().antiConfig.secret);

        if (sign.equals(sign2)) {
            parseResult(response.success(), silent, jo, listener);
        } else {
            errorCode = "fcm.error.sign";
            // The description carries the stripped text so the report shows what was hashed.
            errorDescription = "sign is:" + sign + ";signJson is:" + json.replace(signJson, "");
            finishWithCode(fromUser, silent, Res.string("thee_ope_anti_result_failure"), listener);
        }
    }

    /**
     * 解析防沉迷返回结果
     *
     */
    public final void parseResult(boolean success, boolean silent, JSONObject jo, AlListener<AntiEntity> listener) {
        // The message defaults to "success" and the code to 3 when the reply lacks them.
        AntiEntity ent = new AntiEntity();
        JSONObject content = jo.optJSONObject("result");
        String msg = jo.optString("message", "success");
        final int code = jo.optInt("code", 3);
        resultCode = code;

        // The status fields are updated only when a "result" object is present.
        if (content != null) {
            ent.parse(content);
            resultStatus = ent.status;
            resultSubStatus = ent.subStatus;
        }

        // 没有 result 数据时，根据成年人状态返回结果
        if (content == null) {
            // Without a result, an adult gets a success result with code 0 and an empty entity,
            // and anyone else gets a failure with the reply code. Neither handleHeartbeatResult
            // nor handleFailure runs in this branch.
            AdultStatusProvider.fetchAdultStatus(adultStatus -> {
                AlResult<AntiEntity> result;
                if (adultStatus.data()) {
                    result = new AlResult<>(0, true, msg, ent);
                    resultStatus = 1;
                    resultSubStatus = 1;
                } else {
                    result = new AlResult<>(code, false, msg);
                }
                if (listener != null) {
                    listener.onFinished(result);
                }
            });
        } else {
            final AlResult<AntiEntity> result = new AlResult<>(
                    new AlResult<>(code, success, msg), ent);

            // When silent, the result is applied and failure handling runs before the listener;
            // otherwise the listener hears first. In both cases handleFailure is called as not
            // from the user.
            if (silent) {
                handleHeartbeatResult(result);
                handleFailure(false, true, code, listener);
                if (listener != null) {
                    listener.onFinished(result);
                }
            } else {
                if (listener != null) {
                    listener.onFinished(result);
                }
                handleHeartbeatResult(result);
                handleFailure(false, false, code, listener);
            }
        }
    }

    /**
     * 根据状态码显示结果降级弹窗
     *
     */
    public final void finishWithCode(final boolean fromUser, final boolean silent, final int code, final AlListener<AntiEntity> listener) {

        // Adults get an OK result with an empty entity and no failure handling. Others get code 3,
        // which is not among the codes handleFailure skips, so retries or the error dialog may
        // follow. The third argument is the value Res.string returned for the caller's message.
        AdultStatusProvider.fetchAdultStatus(adultStatus -> {
            if (adultStatus.data()) {
                if (listener != null) {
                    listener.onFinished(new AlResult<>(AlResult.OK, new AntiEntity()));
                }
            } else {
                final AlResult<AntiEntity> result = new AlResult<>(3, false, code);

                if (silent) {
                    handleFailure(fromUser, true, result.code(), listener);
                    if (listener != null) {
                        listener.onFinished(result);
                    }
                } else {
                    if (listener != null) {
                        listener.onFinished(result);
                    }
                    handleFailure(fromUser, false, result.code(), listener);
                }
            }
        });
    }

    /**
     * Clears dialogShowing and shows the deferred bubble once, using the caller's args instead of
     * the entity extras.
     */
    public void dispatchPendingBubble(Map<String, Object> args) {
        dialogShowing = false;
        if (pendingBubble != null) {
            bridge.showBubble(pendingBubble, args);
        }
        pendingBubble = null;
    }

    /**
     * 显示弹窗
     *
     */
    public final void showDialogs(final AntiEntity entity) {

        // 如果有气泡数据，且需要显示的弹窗不会立即弹出，需要先缓存气泡，等弹窗显示了才显示气泡
        if ((entity.agaDialog != null
                || entity.authDialog != null
                || entity.manualCheck != null
                || entity.loading != null
                || entity.sync != null)
                && entity.bubble != null && token.isEmpty()) {

            // Reached when a bubble, at least one dialog or loading, and no held token are all
            // present. The bubble is deferred, and exactly one item is shown in the order aga,
            // auth, manualCheck, sync, then loading. Loading does not set dialogShowing, yet the
            // bubble still waits.
            pendingBubble = entity.bubble;

            if (entity.agaDialog != null) {
                dialogShowing = true;
                bridge.showAgaDialog(entity.agaDialog, entity.extras);
            } else if (entity.authDialog != null) {
                dialogShowing = true;
                bridge.showAuthDialog(entity.authDialog, entity.extras);
            } else if (entity.manualCheck != null) {
                dialogShowing = true;
                bridge.showManualCheckDialog(entity.manualCheck, entity.extras);
            } else if (entity.sync != null) {
                dialogShowing = true;
                bridge.showSync(entity.sync, entity.extras);
            } else {
                // 没有其他弹窗时显示 Loading 弹窗
                bridge.showLoading(entity.loading, entity.extras);
            }

            // The bridge is reset unless loading is what was shown.
            if (entity.loading == null) {
                resetBridge();
            }

            return;
        }

        // In all other cases every present dialog is shown in turn, and the bridge is reset when
        // there is no loading.
        if (entity.agaDialog != null) {
            dialogShowing = true;
            bridge.showAgaDialog(entity.agaDialog, entity.extras);
        }
        if (entity.authDialog != null) {
            dialogShowing = true;
            bridge.showAuthDialog(entity.authDialog, entity.extras);
        }
        if (entity.manualCheck != null) {
            dialogShowing = true;
            bridge.showManualCheckDialog(entity.manualCheck, entity.extras);
        }
        if (entity.loading != null) {
            bridge.showLoading(entity.loading, entity.extras);
        } else {
            resetBridge();
        }
        if (entity.sync != null) {
            dialogShowing = true;
            bridge.showSync(entity.sync, entity.extras);
        }

        // dialogShowing can still be true from an earlier reply, since nothing here clears it. In
        // that case the pending bubble is replaced by this entity's bubble, even when that is
        // null.
        if (dialogShowing) {
            pendingBubble = entity.bubble;
        } else if (entity.bubble != null) {
            bridge.showBubble(entity.bubble, entity.extras);
        }
    }

    /**
     * 上报本地记录的时长
     */
    public final void reportDuration(int duration) {

        // Uses the same endpoint as the heartbeat but without channel, rich_text_tip or
        // device_model. The reply is ignored apart from clearing the stored local duration.
        LoginEntity user = getOperateProvider().getUserProvider().getLoginEntity();

        Request.get()
                .api(PublicSetting.get(Initializer.antiHeartbeatUrlKey, HEARTBEAT_URL))
                .params("token", token)
                .params("env", "1")
                .params("runtime", "1")
                .params("gid", TheeOperate.getOptions().getGameId())
                .params("uid", user.getUid())
                .params("duration", String.valueOf(duration)) // 注意，这里是本地累计时长
                .params("version", "2")
                .params("sdk_version", OperateProvider.getSdkVersion())
                .params("ptid", getOperateProvider().getConfigModel().antiConfig.ptid)
                .params("access_token", user.getToken())
                .execute(
                        AntiEntity.class,
                        response -> {
                            // 清理本地时长
                            AntiPref.setLocalDuration(getLastUid(), 0);
                        });
    }

    /**
     * 失败处理，如果是网络问题，则启用重连机制
     *
     */
    public final void handleFailure(final boolean fromUser, final boolean silent, int code, AlListener<AntiEntity> listener) {

        // 关闭弹窗
        final ResultErrorDialog dialog = errorDialog;
        // The old dialog is dismissed on every call, even when no retry follows.
        if (dialog != null) {
            dialog.dismiss();
            errorDialogShown = false;
        }

        final ConfigModel.Health health = OperateProvider.getInstance().getConfigModel().health;

        // 成年人以及网络正常情况下不启动重连机制
        if (code == 100
                || code == 200
                || code == 201
                || code == 202
                || code == 203
                || !health.retryEnabled
                || AdultStatusProvider.isCachedAdult()) {
            // Skips on codes 100, 200, 201, 202 and 203, or when retry is disabled, or for a
            // cached adult. Any other code, such as 3 from finishWithCode or 402, goes on to
            // scheduleRetry.
            retryCount = 0;
            return;
        }

        scheduleRetry(fromUser, silent, listener);
    }

    /**
     * 重连逻辑
     *
     */
    public final void scheduleRetry(boolean fromUser, boolean silent, AlListener<AntiEntity> listener) {
        // Only counts failures and may show the error dialog; no request is sent here.
        final ConfigModel.Health health = getOperateProvider().getConfigModel().health;

        // 重连计数
        if (retryCount < getOperateProvider().getConfigModel().health.retryTimes) {
            // With retryTimes 3, the first two failures stay quiet and the third and every later
            // one show the dialog, because the counter stays at 3. With retryTimes 0 the counter
            // stays 0, so every failure shows it.
            retryCount++;
        }

        // 每次主动访问的时候，都尝试弹窗
        if (fromUser || retryCount == health.retryTimes) {

            // The first button is the negative one and the second the positive one.
            if (health.buttons != null && health.buttons.length > 1) {
                final ConfigModel.Health.ButtonEntity left = health.buttons[0];
                final ConfigModel.Health.ButtonEntity right = health.buttons[1];
                String negative = null;
                String positive = null;
                String negativeAction = null;
                String positiveAction = null;

                if (left != null) {
                    negative = left.text;
                    negativeAction = left.action;
                }
                if (right != null) {
                    positive = right.text;
                    positiveAction = right.action;
                }

                showErrorDialog(fromUser, silent, negative, positive, negativeAction, positiveAction, listener);
            } else if (health.buttons != null && health.buttons.length > 0) {
                final ConfigModel.Health.ButtonEntity left = health.buttons[0];
                String negative = null;
                String negativeAction = null;
                if (left != null) {
                    negative = left.text;
                    negativeAction = left.action;
                }

                // With a single configured button, only the negative button is filled.
                showErrorDialog(fromUser, silent, negative, null, negativeAction, null, listener);
            } else if (health.buttons == null) {
                // An empty button array shows no dialog, while a null array shows one with no
                // button texts.
                showErrorDialog(fromUser, silent, null, null, null, null, listener);
            }
        }
    }

    public final void resetBridge() {
        bridge.reset();
    }

    /**
     * 显示防沉迷错误弹窗
     *
     */
    public final void showErrorDialog(final boolean fromUser, final boolean silent, final String negative, final String positive,
                                      final String negativeAction, final String positiveAction, final AlListener<AntiEntity> listener) {

        final ConfigModel.Health health = getOperateProvider().getConfigModel().health;

        // 防沉迷错误信息弹出之后，不再主动轮询防沉迷接口
        Retry.cancel();

        //@formatter:off
        final ResultErrorDialog dialog = new ResultErrorDialog(getOperateProvider().getActivity(), new AbsDialog.Builder()
                .layout(Res.layout("thee_ope_account_dialog_tip_layout"))
                .negativeButton(negative, (dialog2, which) ->
                        onErrorAction(fromUser, silent, negativeAction, dialog2, listener))
                .positiveButton(positive, (dialog2, which) ->
                        onErrorAction(fromUser, silent, positiveAction, dialog2, listener))
, health.message);

        // Stored before showing so handleFailure can dismiss it later; the shown flag is set only
        // when the show listener fires.
        errorDialog = dialog;
        dialog.setOnShowListener(dialog1 -> errorDialogShown = true);
        dialog.show();
        //@formatter:on

        // 显示错误弹窗之后,打点
        final OpeExpReport report = new OpeExpReport();
        // No report is sent when errorCode is null. A user action overrides the function id, and
        // the signature description is attached only for signature errors.
        if (errorCode != null) {
            report.functionId(fromUser ? "fcm.error.login" : errorCode);
            if (errorCode.equals("fcm.error.sign")) {
                report.attr("signDescription", errorDescription);
            }
            report.report();
        }
    }

    public final void onErrorAction(final boolean fromUser, final boolean silent, String action, DialogInterface dialog,
                                    final AlListener<AntiEntity> listener) {
        // The action strings come from the configured buttons, and any other value does nothing.
        switch (action) {
            case "exit_popup":
                dialog.dismiss();
                break;
            case "kill_process":
                getOperateProvider().getAntiController().stop();
                ApiMain.exit(getOperateProvider().getActivity());
                break;
            case "retry":
                // The heartbeat is resent only when Retry reports success, reusing the stored
                // withToken and the original silent and fromUser flags.
                Retry.start(response -> {
                    if (!response.success()) {
                        return;
                    }
                    sendHeartbeat(withToken, silent, fromUser, listener);
                });
                break;
        }
    }

    /**
     * Error dialog that puts the configured health message into the tip layout's content view.
     */
    public static class ResultErrorDialog extends ActionDialog {
        public final String message;

        public ResultErrorDialog(Activity activity, AbsDialog.Builder builder, String message) {
            super(activity, builder);
            this.message = message;
        }

        @Override
        public void initViews() {
            ((TextView) findViewById(Res.id("thee_ope_account_tip_id_tv_content"))).setText(message);
        }

        /**
         * Closing is delayed by 800 ms. handleFailure clears errorDialogShown right away, even
         * though the dialog is still visible until the delay ends.
         */
        @Override
        public void dismiss() {
            // 关闭弹窗时，延时 800ms 后再关闭
            new Handler().postDelayed(this::dismissDirect, 800L);
        }

        /**
         * Calls the parent dismiss directly so the delayed close does not post itself again.
         */
        private void dismissDirect() {
            super.dismiss();
        }
    }
}
