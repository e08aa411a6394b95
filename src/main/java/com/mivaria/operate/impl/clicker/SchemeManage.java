package com.mivaria.operate.impl.clicker;

import com.mivaria.operate.api.IOperate;
import com.mivaria.operate.dll.DLLImplApk;
import com.mivaria.operate.dll.ProviderExt;
import com.mivaria.operate.impl.GameTool;
import com.mivaria.operate.impl.support.DLLToast;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.network.Request;
import com.mivaria.operate.support.network.toolbox.JSONModel;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

/**
 * Stores and deletes the user's schemes on the server ("tool-scheme-save", "tool-scheme-delete"
 * under the tools API), and keeps the cached clicker config in step.
 */
public class SchemeManage {

    /**
     * POSTs the scheme as JSON (null: the scheme in hand); a scheme with an id replaces the
     * stored one. The server answers the scheme as stored, and the scheme takes its id and name.
     * Executing a stored scheme saves it too, so the server keeps it as the latest used.
     *
     * @param callbacks the JS callback names, onSuccess (scheme JSON) and onFail (message); may be null
     * @param notify    toast the outcome
     * @param refresh   reload the clicker config afterwards, so its scheme list holds the change
     */
    public static void save(JSONObject callbacks, IOperate.Callback callback, Scheme scheme, boolean notify, boolean refresh) {
        ClickerController clicker = GameTool.getInstance().getClicker();
        // With no scheme given and none in hand, nothing is sent: no toast and no callback.
        Scheme target = scheme != null ? scheme : clicker.getEventProvider().getScheme();
        if (target == null) {
            return;
        }
        HashMap<String, String> body = body();
        // The whole scheme is sent with its id; an id of 0 stores it as new.
        body.put("scheme", target.toString());
        Request.post().api(DLLImplApk.singleton().getProvider().apiStk() + "tool-scheme-save")
                .body(body)
                .execute(Scheme.class, result -> {
                    AlLog.v("[GT] save scheme %s: %s", target.id, result);
                    if (result.success()) {
                        // Only the id and name are taken from the reply; the other local fields
                        // stay as they are.
                        target.id = result.data().id;
                        target.name = result.data().name;
                        // Marks the clicker state as saved in all three places, click and record
                        // alike.
                        clicker.setModifyClicker(false);
                        clicker.continuousClick.saved = true;
                        clicker.recordReceiver.setSaved(true);
                        if (refresh) {
                            // Reloads the clicker config so its scheme list holds the saved
                            // scheme.
                            clicker.refreshConfig();
                        }
                        if (notify) {
                            DLLToast.show(Res.string("thee_ope_clicker_save_success"));
                        }
                        invoke(callback, callbacks, "onSuccess", target.toString());
                    } else {
                        if (notify) {
                            DLLToast.show(Res.string("thee_ope_clicker_save_fail"));
                        }
                        invoke(callback, callbacks, "onFail", result.message());
                    }
                });
    }

    /**
     * On success the scheme also leaves the cached clicker config.
     */
    public static void delete(int schemeId, JSONObject callbacks, IOperate.Callback callback) {
        HashMap<String, String> body = body();
        body.put("scheme_id", String.valueOf(schemeId));
        Request.post().api(DLLImplApk.singleton().getProvider().apiStk() + "tool-scheme-delete")
                .body(body)
                .execute(JSONModel.class, result -> {
                    AlLog.v("[GT] delete scheme %s: %s", schemeId, result);
                    // Needs both the request's success and a code of 0 in the body.
                    if (result.success() && result.code() == 0) {
                        // Every cached scheme with that id is dropped. Removing through the
                        // iterator avoids a ConcurrentModificationException.
                        Iterator<Scheme> it = GameTool.getInstance().getProvider().getConf().clickerConfig.schemes.iterator();
                        while (it.hasNext()) {
                            if (it.next().id == schemeId) {
                                it.remove();
                            }
                        }
                        invoke(callback, callbacks, "onSuccess", String.valueOf(schemeId));
                    } else {
                        invoke(callback, callbacks, "onFail", result.message());
                    }
                });
    }

    /**
     * Device params, the user's token and the tool type.
     */
    public static HashMap<String, String> body() {
        ProviderExt provider = DLLImplApk.singleton().getProvider();
        HashMap<String, String> body = provider.devBody();
        body.put("token", provider.getToken());
        body.put("tool_type", "clicker");
        return body;
    }

    /**
     * Does nothing when callbacks is null, even with a callback. A missing key passes an empty
     * name.
     */
    public static void invoke(IOperate.Callback callback, JSONObject callbacks, String key, String value) {
        if (callbacks != null) {
            GameTool.getInstance().getClicker().configProvider.invokeCallback(callback, callbacks.optString(key), value);
        }
    }
}
