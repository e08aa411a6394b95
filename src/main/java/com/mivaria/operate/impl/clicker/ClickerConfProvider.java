/*
 * Fetches or returns the clicker configuration and reports it to JavaScript. When "refresh" is
 * true, loadConfig posts a tool-conf request carrying the device body, token and tool type. On
 * success it replaces the clicker config in the shared GameTool config and then notifies the
 * callback. Otherwise it reports the held config at once. refreshConfig takes the network path
 * with no callback, so it only updates the stored config.
 */
package com.mivaria.operate.impl.clicker;

import com.mivaria.operate.api.IOperate;
import com.mivaria.operate.dll.DLLImplApk;
import com.mivaria.operate.impl.GameTool;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.network.Request;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ClickerConfProvider {

    /**
     * Built once, when the class is loaded, from the host provider's API base plus "tool-conf".
     */
    public static final String toolConfUrl = DLLImplApk.singleton().getProvider().apiStk() + "tool-conf";

    /**
     * Sends {"methodName": name, "args": [params]} with params as one string; any failure,
     * including one from the callback, is logged and not rethrown.
     */
    public final void invokeCallback(IOperate.Callback callback, String methodName, String params) {
        try {
            JSONObject requestParams = new JSONObject();
            requestParams.put("methodName", methodName);
            JSONArray jsonArray = new JSONArray();
            jsonArray.put(params);
            requestParams.put("args", jsonArray);
            callback.onResult(requestParams);
        } catch (Throwable th) {
            AlLog.e(th, "this is a clicker callback exception: %s", th.getMessage());
        }
    }

    public void loadConfig(JSONObject args, JSONObject callbackObject, IOperate.Callback mCallback) {
        // optBoolean defaults to false, so a missing flag reports the held config without a
        // request.
        boolean refresh = args.optBoolean("refresh");
        if (refresh) {
            HashMap body = DLLImplApk.singleton().getProvider().devBody();
            body.put("token", DLLImplApk.singleton().getProvider().getToken());
            body.put("tool_type", "clicker");
            Request.post().api(toolConfUrl)
                .body(body)
                .execute(ClickerConfig.class, result -> {
                    // A failed response changes nothing and sends no callback.
                    if (result.success()) {
                        GameTool.getInstance().getProvider().getConf().clickerConfig = result.data();
                        // On the refreshConfig path there is no callback, so the fetched config is
                        // only stored.
                        if (mCallback != null) {
                            invokeCallback(mCallback, callbackObject.optString("onSuccess"), GameTool.getInstance().getProvider().getConf().clickerConfig.toString());
                        }
                    }
                });
        } else {
            // The config is sent as its toString form.
            invokeCallback(mCallback, callbackObject.optString("onSuccess"), GameTool.getInstance().getProvider().getConf().clickerConfig.toString());
        }
    }

    public void refreshConfig() {
        try {
            JSONObject args = new JSONObject();
            args.put("refresh", true);
            loadConfig(args, null, null);
        } catch (JSONException e) {
            AlLog.e(e, "this is a clicker refresh exception: %s", e.getMessage());
        }
    }
}
