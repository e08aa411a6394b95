/*
 * Keeps one shared red-dot state for the floating assistant view. loadRedDot fetches the notice
 * model and decides whether the dot shows the notice text, the chat text or nothing. Pushed
 * messages reach messageListener, and parseMessage sets the mention flag when the logged-in user
 * is a mention target, which can switch the dot to chat text. updateType and showDialog react to
 * what the user opened: they clear the dot and call markRead, which posts the read notice and sets
 * readReported. All these paths share the public fields; model and assistView stay null until the
 * first successful load.
 */
package com.mivaria.operate.extension.fab;

import android.app.Activity;
import android.text.TextUtils;

import com.mivaria.operate.extension.index.UserCenterDialog;
import com.mivaria.operate.extension.index.UserCenterNewHandler;
import com.mivaria.operate.im.port.api.PushResult;
import com.mivaria.operate.im.port.spi.OnMessageReceiverListener;
import com.mivaria.operate.provider.ApiProvider;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.report.EventId;
import com.mivaria.operate.report.EventReport;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.network.Request;
import com.mivaria.operate.support.network.ResponseModel;
import com.mivaria.operate.support.network.toolbox.JSONLint;

import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RedDotProvider {
    public static final String REDDOT_API = ApiProvider.baseUrl + "notice-reddot";
    public static final String READ_API = ApiProvider.baseUrl + "notice-read";
    public static final RedDotProvider INSTANCE = new RedDotProvider();

    /**
     * Last successful answer of loadRedDot, null until then; while it is null, showDialog returns
     * false, updateType skips its read branch and parseMessage only records the mention.
     */
    public RedDotModel model;
    public AssistScrollerView assistView;
    /**
     * Set by parseMessage when the user is mentioned, and cleared when loadRedDot starts, by
     * updateType("chat") and by showDialog.
     */
    public boolean mentioned;
    /**
     * Type the user is viewing, as passed to updateType; "chat" stops message parsing, and a match
     * with model.type makes loadRedDot mark the notice read instead of showing it.
     */
    public String showType;
    /**
     * Once true, showDialog returns false and updateType skips markRead; only setReadReported
     * clears it.
     */
    public boolean readReported;

    public static class RedDotModel implements ResponseModel {
        public String text, enterUrl, type;
        public int order, chatOrder;
        public boolean chatEnabled;
        public String chatText, chatEnterUrl;

        @Override
        public boolean isSuccess(int code, JSONObject json) {
            // The answer is accepted only when JSONLint passes it against a code of 0 and a
            // non-empty result.
            return new JSONLint().same(0, "code").notEmpty("result").on(json);
        }

        @Override
        public void parse(JSONObject json) {
            text = json.optString("text");
            enterUrl = json.optString("enter_url");
            // A missing order becomes 100, which loadRedDot treats as no ordered notice when the
            // chat outranks it; a missing chat order becomes 0 through optInt.
            order = json.optInt("order", 100);
            type = json.optString("type");
            JSONObject chatSwitch = json.optJSONObject("chat_switch");
            // Without chat_switch the chat fields keep false, null and 0, so loadRedDot takes its
            // chat-disabled branch.
            if (chatSwitch != null) {
                chatEnabled = 1 == chatSwitch.optInt("switch", 0);
                chatEnterUrl = chatSwitch.optString("enter_url");
                chatOrder = chatSwitch.optInt("order");
                chatText = chatSwitch.optString("text");
            }
        }
    }

    public static RedDotProvider getInstance() {
        return INSTANCE;
    }

    public void updateType(String type) {
        showType = type;
        // Opening chat answers any mention, so the flag is cleared and the dot hidden; opening the
        // notice's own type marks it read once, guarded by readReported.
        if (Objects.equals(type, "chat")) {
            mentioned = false;

            if (assistView != null) {
                assistView.updateRedDot(true, "");
            }
        } else if (model != null && Objects.equals(type, model.type)) {
            if(!readReported && !TextUtils.isEmpty(type))
                markRead();

            if (assistView != null) {
                assistView.updateRedDot(true, "");
            }
        }
    }

    public void registerListener() {
        OperateProvider.getInstance().getInstantMessage().addMessageListener(messageListener);
    }

    public void loadRedDot(final AssistScrollerView scrollerView) {
        // The dot and mention are cleared before the request, so only a mention that arrives while
        // the request runs, or later, can show the chat text.
        scrollerView.updateRedDot(true, "");
        mentioned = false;
        HashMap<String, String> deviceParams = OperateProvider.getInstance().getDeviceParams();
        deviceParams.put("token", OperateProvider.getInstance().getUserProvider().getUserInfo().getToken());
        Request.post().api(REDDOT_API)
                .header("mtoken", OperateProvider.getInstance().getUserProvider().getLoginEntity().getToken())
                .body(deviceParams)
                .execute(RedDotModel.class, new AlListener<RedDotModel>() {
                    @Override
                    public void onFinished(AlResult<RedDotModel> result) {
                        if (result.success()) {
                            model = result.data();
                            assistView = scrollerView;
                            // Lower order wins. When chatOrder is below order, a pending mention
                            // shows the chat text; otherwise only a notice whose order differs
                            // from the default 100 is shown, or marked read if its type is already
                            // being viewed. Example: order 5, chatOrder 3, no mention shows the
                            // notice text; order 100, chatOrder 3 shows nothing.
                            if (model.chatEnabled) {
                                EventId.EventAttribute.redDotText = model.text;
                                if (model.chatOrder < model.order) {
                                    if (mentioned) {
                                        scrollerView.updateRedDot(false, model.chatText);
                                        EventId.EventAttribute.redDotText = model.chatText;
                                    } else if (model.order != 100) {
                                        if (Objects.equals(showType, model.type)) {
                                            markRead();
                                        } else {
                                            scrollerView.updateRedDot(false, model.text);
                                        }
                                    }
                                } else {
                                    if (Objects.equals(showType, model.type)) {
                                        markRead();
                                    } else {
                                        scrollerView.updateRedDot(false, model.text);
                                    }
                                }
                            } else {
                                // With chat disabled no dot is shown and mentions are no longer
                                // listened for; registerListener adds the listener again.
                                OperateProvider.getInstance().getInstantMessage()
                                        .removeMessageListener(messageListener);
                            }
                        }
                        // Reported whether or not the request succeeded.
                        EventReport.reportRedDot();
                    }
                });
    }

    public final void markRead() {
        HashMap<String, String> deviceParams = OperateProvider.getInstance().getDeviceParams();
        deviceParams.put("token", OperateProvider.getInstance().getUserProvider().getUserInfo().getToken());
        deviceParams.put("type", String.valueOf(model.type));
        Request.post().api(READ_API)
                .header("mtoken", OperateProvider.getInstance().getUserProvider().getLoginEntity().getToken())
                .body(deviceParams).commit();

        // Set as soon as the post is sent; commit takes no listener, so the server's answer does
        // not change it.
        readReported = true;
    }

    public void setReadReported(boolean readReported) {
        this.readReported = readReported;
    }

    public final OnMessageReceiverListener messageListener = new OnMessageReceiverListener() {
        @Override
        public void onMessageReceived(List<PushResult> list) {
            for (PushResult result : list) {
                // Stops at the first message once a mention is recorded or the chat is open, since
                // neither state needs more parsing.
                if (mentioned || Objects.equals(showType, "chat")) {
                    break;
                }

                parseMessage(result.getContent());
            }
        }
    };

    /**
     * A message counts only when exts has event_type 11, is_mention true and target_uids holding
     * the logged-in uid; any missing piece returns quietly. Only the JSONObject constructor can
     * throw here, so unparseable text is logged and ignored.
     */
    public final void parseMessage(String raw) {
        try {
            JSONObject root = new JSONObject(raw);
            JSONObject exts = root.optJSONObject("exts");
            if (exts == null) return;
            int eventType = exts.optInt("event_type");
            if (eventType != 11) return;
            if (!exts.optBoolean("is_mention")) return;

            String uid = OperateProvider.getInstance().getUserProvider().getLoginEntity().getUid();
            JSONArray targetUids = exts.optJSONArray("target_uids");
            if (targetUids == null) return;

            for (int i = 0; i < targetUids.length(); i++) {
                if (Objects.equals(targetUids.optString(i), uid)) {
                    mentioned = true;
                    // Until loadRedDot's answer sets assistView and model, the mention is only
                    // recorded.
                    if (assistView != null && model != null) {
                        assistView.updateRedDot(false, model.chatText);
                    }
                    break;
                }
            }
        } catch (JSONException e) {
            AlLog.e(e, "this is a ball parse exception: %s", e.getMessage());
        }
    }

    public boolean showDialog(Activity activity) {
        // No model, or a notice already read, leaves nothing to open.
        if (model == null || readReported)
            return false;

        String url = model.enterUrl;
        // The chat page is chosen under the same rule loadRedDot uses to show the chat text: chat
        // enabled, mentioned, and chatOrder below order.
        if (model.chatEnabled && mentioned && model.chatOrder < model.order)
            url = model.chatEnterUrl;

        if (TextUtils.isEmpty(url))
            return false;

        // assistView is non-null here because loadRedDot sets it together with model; opening the
        // page counts as seeing it, so dot, mention and viewed type are reset.
        assistView.updateRedDot(true, "");
        mentioned = false;
        showType = "";

        UserCenterNewHandler.hideUserCenter(activity);

        // While visible, the dialog is registered with the fab controller as the USER_CENTER show
        // source, and cancel removes it.
        UserCenterDialog dialog = new UserCenterDialog(activity, url) {
            @Override
            public void cancel() {
                super.cancel();
                OperateProvider.getInstance().getFabController()
                        .removeShowSource(FabController.ShowSource.USER_CENTER);
            }

            @Override
            public void show() {
                super.show();
                OperateProvider.getInstance().getFabController()
                        .addShowSource(FabController.ShowSource.USER_CENTER);
            }
        };
        dialog.show();

        // Marked read after showing, so later calls return false at the first check.
        markRead();
        return true;
    }
}
