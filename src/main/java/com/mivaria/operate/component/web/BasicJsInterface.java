/*
 * Bridge object whose annotated methods a web page calls to read device, game, SDK, user and store
 * data, and to trigger native actions. Page requests arrive as JSON strings that name callback
 * functions. Results come back by calling those functions through AlWebView.invokeJsMethod, either
 * directly or from network, upload or media-chooser listeners. Bridge calls run off the UI thread,
 * so methods that touch UI hop there with runOnUiThread. The events map lets the page register one
 * handler per native event name, and the keyboard callback feeds into it through handleEvent.
 */
package com.mivaria.operate.component.web;

import android.app.Activity;
import android.os.Build;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;

import com.mivaria.operate.account.ApiAccount;
import com.mivaria.operate.account.LoginEntity;
import com.mivaria.operate.account.PlatformUserInfoEntity;
import com.mivaria.operate.account.UserInfoEntity;
import com.mivaria.operate.account.UserProvider;
import com.mivaria.operate.action.OperateActionImpl;
import com.mivaria.operate.api.TheeOperate;
import com.mivaria.operate.component.OperateActivity;
import com.mivaria.operate.dll.DLLImplApk;
import com.mivaria.operate.extension.ics.CustomerProvider;
import com.mivaria.operate.provider.ApiProvider;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.report.EventId;
import com.mivaria.operate.report.EventReport;
import com.mivaria.operate.support.ActivityExt;
import com.mivaria.operate.support.AlChecker;
import com.mivaria.operate.support.AlContext;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.AlText;
import com.mivaria.operate.support.App;
import com.mivaria.operate.support.Device;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.app.AbsActivity;
import com.mivaria.operate.support.component.webview.AlWebView;
import com.mivaria.operate.support.network.Request;
import com.mivaria.operate.support.network.Response;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

public class BasicJsInterface implements KeyboardMonitor.OnChangedListener {
    /**
     * Event name under which the page registers a handler to receive keyboard changes.
     */
    private static final String E_KEYBOARD_CHANGED = "e_keyboard_changed";

    public final static String exposedName = "basicNativeApi";
    public final Activity activity;
    /**
     * Maps native event names to page function names; registerEvent fills it and handleEvent reads
     * it.
     */
    private final Map<String, String> events = new HashMap<>();
    public final AlWebView webView;

    public BasicJsInterface(Activity activity, AlWebView webView) {
        this.webView = webView;
        this.activity = activity;
    }

    @JavascriptInterface
    public void copyText(String text) {
        AlText.writeClipboard(text);
    }

    /**
     * Returns a JSON object string with model, system version, API level and network type name.
     */
    @JavascriptInterface
    public String device() throws JSONException {
        return new JSONStringer()
                .object()
                .key("model").value(Build.MODEL)
                .key("version").value(Device.SystemVersion)
                .key("api").value(Build.VERSION.SDK_INT)
                .key("network").value(Device.networkType().name)
                .endObject()
                .toString();
    }

    @JavascriptInterface
    public void dismiss() {
    }

    /**
     * Returns game identity and orientation as a JSON string, read from global options and the
     * provider's config model.
     */
    @JavascriptInterface
    public String game() throws JSONException {
        return new JSONStringer()
                .object()
                .key("key").value(TheeOperate.getOptions().getGameId())
                .key("gameName").value(OperateProvider.getInstance().getConfigModel().game.name)
                .key("pkgName").value(AlContext.appContext().getPackageName())
                .key("clientId").value(OperateProvider.getInstance().getConfigModel().game.clientId)
                .key("mtagId").value(OperateProvider.getInstance().getConfigModel().mtag.id)
                .key("orientation").value(TheeOperate.getOptions().getOrientation())
                .endObject()
                .toString();
    }

    /**
     * An unregistered event gives a null handler and is skipped, as is an empty handler name, so
     * native code can raise events the page never asked for.
     */
    public void handleEvent(String event, Object... args) {
        String handler = events.get(event);
        AlLog.v("[BasicJsInterface] ========>> '%s <--> %s'", event, handler);
        if (!TextUtils.isEmpty(handler)) {
            webView.invokeJsMethod(handler, args);
        }
    }

    @JavascriptInterface
    public void kickOut(final String message) throws JSONException {
        // The account reset and toast run on the UI thread because bridge calls arrive on a
        // background thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ApiAccount.reset();
                ActivityExt.toast(message);
            }
        });
    }

    @Override
    public void onKeyboardChanged(boolean keyboardVisible, int keyboardHeight) {
        // Sends one string argument such as {"keyboardVisible":true,"keyboardHeight":840}; if
        // building it throws, no event is sent.
        JSONStringer stringer = new JSONStringer();
        try {
            stringer.object()
                    .key("keyboardVisible").value(keyboardVisible)
                    .key("keyboardHeight").value(keyboardHeight)
                    .endObject();
            AlLog.v("[FAB-KB] ========>> onKeyboardChanged: %s, %s", keyboardHeight, keyboardVisible);
            handleEvent(E_KEYBOARD_CHANGED, stringer.toString());
        } catch (JSONException e) {
        }
    }

    @JavascriptInterface
    public void openPhotoAlbum(String str) throws JSONException {
        // Malformed JSON throws back to the bridge before anything is launched, and a missing
        // photoMaxNum means one photo.
        JSONObject jsonObject = new JSONObject(str);
        //最大选择个数
        final int photoMaxNum = jsonObject.optInt("photoMaxNum", 1);
        //成功回调
        final String successFuncName = jsonObject.optString("successFuncName");

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Activity currentActivity = OperateProvider.getInstance().getActivity();
                AbsActivity.Launcher(currentActivity, OperateActivity.class)
                        .fragment(MediaChooser.class)
                        .arg("MediaChooser.KEY_MAX_NUM_CHOSEN", photoMaxNum)
                        .theme(Res.style("thee.Operate.Theme.Activity.Translucent"))
                        .start();
                // The chooser reports through this static listener, so a later call replaces an
                // earlier call's callback; an empty successFuncName drops the result.
                MediaChooser.onChosenListener = new MediaChooser.OnChosenListener() {
                    @Override
                    public void onChosen(String result) {
                        if (!TextUtils.isEmpty(successFuncName)) {
                            webView.invokeJsMethod(successFuncName, result);
                        }
                    }
                };
            }
        });
    }

    @JavascriptInterface
    public void performAction(String action) throws JSONException {
        AlLog.v("[BasicJsInterface] perform action： %s", action);
        JSONObject object = new JSONObject(action);
        OperateActionImpl.ProtocolSupportModel model = new OperateActionImpl.ProtocolSupportModel();
        model.parse(object);
        EventId.EventAttribute.from = model.from;
        OperateActionImpl.handleProtocol(this.activity, model);
    }

    @JavascriptInterface
    public void registerEvent(String event, String handler) {
        AlLog.v("[BasicJsInterface] ======>> register event and handler: %s, %s", event, handler);
        // A second registration for the same event replaces the earlier handler.
        events.put(event, handler);
    }


    @JavascriptInterface
    public void reportEvent(String str) throws JSONException {
        // Missing keys become empty strings through optString before being reported.
        JSONObject jsonObject = new JSONObject(str);
        //上报ID
        String reportId = jsonObject.optString("reportId");
        //其它信息
        String extend = jsonObject.optString("extend");
        EventReport.reportEventWithParams(reportId, extend);
    }

    @JavascriptInterface
    public void requestData(String str) throws JSONException {
        JSONObject jsonObject = new JSONObject(str);
        // net url
        String path = ApiProvider.baseUrl + jsonObject.optString("url");
        //替换版本号
        path = path.replaceAll("/v[1|2]\\.0/", String.format("/v%s/", ApiProvider.apiVersion));
        //param
        JSONObject params = jsonObject.optJSONObject("params");
        Map<String, String> paramsMap = new HashMap<>();
        if (params != null) {
            for (Iterator<String> keys = params.keys(); keys.hasNext(); ) {
                String key = keys.next();
                paramsMap.put(key, params.optString(key));
            }
        }

        // net method 默认get
        boolean isGet = jsonObject.optString("method", "get").equalsIgnoreCase("get");
        // success callback
        final String successFuncName = jsonObject.optString("successFuncName");
        // fail callback
        final String failFuncName = jsonObject.optString("failFuncName");

        Request request = isGet ? Request.get() : Request.post();
        //获取token
        LoginEntity loginEntity = OperateProvider.getInstance().getUserProvider().getLoginEntity();
        // A GET sends the flattened params as query parameters and a POST sends them as the body,
        // with nested values turned into strings by optString. Without a login entity the mtoken
        // header is empty.
        request.params(isGet ? paramsMap : null)
                .body(isGet ? null : paramsMap)
                .api(path)
                .header("mtoken", loginEntity == null ? "" : loginEntity.getToken())
                .execute(new AlListener<Response>() {
                    @Override
                    public void onFinished(AlResult<Response> data) {
                        if (data.success()) {
                            webView.invokeJsMethod(successFuncName, data.data().json());
                        } else {
                            // A failure passes the response JSON when a response exists, and
                            // otherwise the result message.
                            webView.invokeJsMethod(failFuncName, null != data.data() ? data.data().json() : data.message());
                        }
                    }
                });
    }

    @JavascriptInterface
    public String sdk() throws JSONException {
        String versionName = "1.4.0".replace("-SNAPSHOT", "");
        // versionName and vName, and versionCode and vCode, carry the same values under two key
        // names.
        return new JSONStringer()
                .object()
                .key("isPortrait").value(TheeOperate.getOptions().isPortrait())
                .key("device").value(OperateProvider.getInstance().getCurrentUserInfo())
                .key("env").value(ApiProvider.getEnv())
                .key("versionName").value(versionName)
                .key("versionCode").value(183L)
                .key("vName").value(versionName)
                .key("vCode").value(183L)
                .key("implVersionCode").value(DLLImplApk.singleton().getVersionSymbol())
                .key("ua").value(AlContext.options().userAgent())
                .endObject()
                .toString();
    }

    @JavascriptInterface
    public void serviceClick() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                CustomerProvider.getInstance().openService(BasicJsInterface.this.activity);
            }
        });
    }

    @JavascriptInterface
    public void toast(final String message) {
        // Shown on the UI thread, since the bridge call arrives off it.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ActivityExt.toast(message);
            }
        });
    }

    @JavascriptInterface
    public void uploadFile(String str) throws JSONException {
        JSONObject jsonObject = new JSONObject(str);
        //文件路径
        String filePath = jsonObject.optString("filePath");
        //成功回调
        final String successFuncName = jsonObject.optString("successFuncName");
        //失败回调
        final String failFuncName = jsonObject.optString("failFuncName");
        //客户端凭证
        String clientId = jsonObject.optString("clientId");
        String clientSecret = jsonObject.optString("clientSecret");

        // The uploader calls back with one success flag, and the same result string goes to either
        // the success or the fail function.
        FileUploader fileUploader = new FileUploader();
        fileUploader.upload(clientId, clientSecret, filePath, new FileUploader.Listener() {
            @Override
            public void onResult(boolean success, String result) {
                if (success) {
                    webView.invokeJsMethod(successFuncName, result);
                } else {
                    webView.invokeJsMethod(failFuncName, result);
                }
            }
        });
    }

    @JavascriptInterface
    public String user() throws JSONException {
        UserProvider userProvider = OperateProvider.getInstance().getUserProvider();
        LoginEntity loginEntity = userProvider.getLoginEntity();
        PlatformUserInfoEntity platformUserInfoEntity = userProvider.getPlatformUserInfo();
        UserInfoEntity userInfoEntity = userProvider.getUserInfo();
        // Combines the login, platform profile and account entities from the user provider into
        // one JSON string.
        return new JSONStringer()
                .object()
                .key("uid").value(loginEntity.getUid())
                .key("token").value(loginEntity.getToken())
                .key("register").value(loginEntity.isRegister())
                .key("avatar").value(platformUserInfoEntity.getAvatar())
                .key("nick").value(platformUserInfoEntity.getNick())
                .key("account").value(userInfoEntity.getAccount())
                .key("alt_token").value(userInfoEntity.getToken())
                .endObject()
                .toString();
    }

    @JavascriptInterface
    public String vending() throws JSONException {
        // The fixed store-app keys come first, then each entry of the vending ID map is added as
        // its own key.
        Map<String, String> vending = OperateProvider.getInstance().getVendingIdsMap();
        JSONStringer jsonStringer = new JSONStringer()
                .object()
                .key("installed").value(AlChecker.isVendingAppInstalled())
                .key("versionName").value(App.vendingAppVersionName())
                .key("versionCode").value(App.vendingAppVersionCode());
        for (Map.Entry<String, String> entry : vending.entrySet()) {
            jsonStringer.key(entry.getKey()).value(entry.getValue());
        }
        return jsonStringer.endObject().toString();
    }
}
