package com.mivaria.operate.impl.speedup;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.mivaria.operate.api.IOperate;
import com.mivaria.operate.dll.DLLImplApk;
import com.mivaria.operate.dll.WebClient.WebEngineConf;
import com.mivaria.operate.impl.GameTool;
import com.mivaria.operate.impl.report.ImplEventId;
import com.mivaria.operate.impl.report.ImplEventReport;
import com.mivaria.operate.impl.support.DLLRes;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.Res;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Speedup of the game's clock. The plug-in build drives a native speed engine; there is none
 * here, so this is the Java part of it:
 * <ul>
 * <li>the state (running, rate, direction, minimal mode) lives in the loaded {@link SpeedupConfig},
 * which the JS bridge reads back;</li>
 * <li>web games: the Gear script of {@link WebEngineConf} (timers, animation frames and Date run
 * on a scaled clock) goes into the HTML of the pages the game's WebView loads, before
 * {@code </body>} (and into the page shown), and {@code changewebspeed(scale)} sets the scale;</li>
 * <li>{@link #getTimeScale()} is the scale the tools read: a record replay follows the game's
 * sped-up clock.</li>
 * </ul>
 * The JS bridge calls in on its own thread, so the work is posted to the game's UI thread.
 */
public class Speedup {
    /** The small rate badge of minimal mode; a tap on it starts or stops the speedup. */
    public TextView minimalView;

    /**
     * Assumes a loaded conf; only destroy checks for one.
     */
    public SpeedupConfig config() {
        return GameTool.getInstance().getProvider().getConf().speedupConfig;
    }

    /**
     * Plain Java, so nothing can fail to load, unlike the native engine of the plug-in build.
     */
    public boolean isAvailable() {
        return true;
    }

    /**
     * Any game: the scale is kept and the tools' timing follows it; a web game's page runs on it
     * too.
     */
    public boolean canSpeedup(Activity activity) {
        return isAvailable();
    }

    /**
     * The factor the game's clock runs at: the rate (or its inverse when slowing down) while
     * running, 1 otherwise.
     */
    public float getTimeScale() {
        // Example: rate 2 gives 2 when speeding up and 0.5 when slowing down; when not running it
        // is 1, whatever the rate.
        SpeedupConfig config = config();
        if (!config.running) {
            return 1f;
        }
        return config.isSpeedUp ? config.speedupRate : 1f / config.speedupRate;
    }

    /**
     * Applies the running state the conf arrived with (login).
     */
    public void autoStart(Activity activity) {
        // Does not set the action attribute, so the report carries whatever was set last.
        apply(activity);
        ImplEventReport.reportSpeedup(getTimeScale());
    }

    public void startSpeedup(Activity activity, JSONObject callbacks, JSONObject args, IOperate.Callback callback) {
        // The WebView and the window manager must be used on the UI thread, and the callback is
        // answered from it.
        activity.runOnUiThread(() -> {
            // The failure leaves the config untouched.
            if (!canSpeedup(activity)) {
                invoke(callback, callbacks, "onFail");
                return;
            }
            // The rate is read before running is set and applied, so the first scale applied
            // already uses it.
            readRate(args);
            config().running = true;
            apply(activity);
            report(Res.string("thee_ope_event_str_start"));
            invoke(callback, callbacks, "onSuccess");
        });
    }

    public void stopSpeedup(Activity activity, JSONObject callbacks, IOperate.Callback callback) {
        activity.runOnUiThread(() -> {
            config().running = false;
            apply(activity);
            report(Res.string("thee_ope_event_str_stop"));
            invoke(callback, callbacks, "onSuccess");
        });
    }

    public void setSpeedupRate(Activity activity, JSONObject callbacks, JSONObject args, IOperate.Callback callback) {
        activity.runOnUiThread(() -> {
            readRate(args);
            apply(activity);
            report(Res.string("thee_ope_event_str_rate"));
            invoke(callback, callbacks, "onSuccess");
        });
    }

    public void enterMinimalMode(Activity activity, JSONObject callbacks, IOperate.Callback callback) {
        activity.runOnUiThread(() -> {
            config().minimalMode = true;
            showMinimalView(activity);
            invoke(callback, callbacks, "onSuccess");
        });
    }

    public void exitMinimalMode(Activity activity, JSONObject callbacks, IOperate.Callback callback) {
        activity.runOnUiThread(() -> {
            config().minimalMode = false;
            removeMinimalView(activity);
            invoke(callback, callbacks, "onSuccess");
        });
    }

    /**
     * Logout: the game runs at normal speed again and the badge goes. Nothing to undo when no
     * conf was loaded.
     */
    public void destroy(Activity activity) {
        // config() dereferences the conf, so this check has to come first.
        if (GameTool.getInstance().getProvider().getConf() == null) {
            return;
        }
        // Cleared at once on the caller's thread; the apply posted below then reads a scale of 1.
        config().running = false;
        config().minimalMode = false;
        activity.runOnUiThread(() -> {
            apply(activity);
            removeMinimalView(activity);
        });
    }

    /**
     * Reads "SpeedupRate" and "isSpeedUp" (the keys getSpeedupRate answers with), kept within
     * the caps of the conf.
     */
    public final void readRate(JSONObject args) {
        if (args == null) {
            return;
        }
        SpeedupConfig config = config();
        // Direction is read first, since the cap depends on it. Keys that are missing keep their
        // current values.
        config.isSpeedUp = args.optBoolean("isSpeedUp", config.isSpeedUp);
        // At least 1: slowing down is set by isSpeedUp false, not by a rate below 1, so 0.5
        // becomes 1. A cap of 0 or less means no cap. Example: 8 with a speedup cap of 4 gives 4.
        float rate = Math.max(1f, (float) args.optDouble("SpeedupRate", config.speedupRate));
        float cap = config.isSpeedUp ? config.speedup : config.speedDown;
        config.speedupRate = cap > 0 ? Math.min(rate, cap) : rate;
    }

    /**
     * Sets the web game's clock to the current scale: the pages it loads from now on get the Gear
     * script in their HTML ({@link GearClient}), and the page shown gets it at once when it has
     * none.
     */
    public final void apply(Activity activity) {
        float scale = getTimeScale();
        WebView webView = findWebView(activity.getWindow().getDecorView());
        WebEngineConf webConf = WebEngineConf.getInstance();
        AlLog.v("[GT] speedup scale %s, web view: %s", scale, webView);
        if (webView != null && webConf.getIsWebSpeedUp()) {
            // Wrapped only once; without this check a second apply would wrap the GearClient in
            // another.
            if (!(webView.getWebViewClient() instanceof GearClient)) {
                webConf.setWebClient(new GearClient(webView.getWebViewClient()));
                webView.setWebViewClient(webConf.getWebClient());
            }
            // The guard keeps the script from running again on a page that already got it from its
            // HTML or an earlier apply. The scale is pasted in as Java prints a float, e.g. "0.5".
            webView.evaluateJavascript("if(typeof Gear=='undefined'){" + webConf.getJsgear() + "}changewebspeed(" + scale + ");", null);
        }
        if (minimalView != null) {
            minimalView.setText(DLLRes.getString(Res.string("thee_ope_speedup_rate"), scale));
        }
    }

    public final void report(int actionRes) {
        // Set right before the report, since reportSpeedup reads this static.
        ImplEventId.EventAttribute.action = DLLRes.getString(actionRes);
        ImplEventReport.reportSpeedup(getTimeScale());
    }

    /**
     * Answers the JS callback named under key with the state, in the keys of getSpeedupRate.
     */
    public final void invoke(IOperate.Callback callback, JSONObject callbacks, String key) {
        // Without a callbacks object there is no one to answer.
        if (callbacks == null) {
            return;
        }
        JSONObject state = new JSONObject();
        try {
            SpeedupConfig config = config();
            state.put("SpeedupRate", config.speedupRate);
            state.put("Speedup", config.speedup);
            state.put("SpeedDown", config.speedDown);
            state.put("isSpeedUp", config.isSpeedUp);
            state.put("isSpeedupRunning", config.running);
            state.put("isSpeedupMinimalMode", config.minimalMode);
        } catch (JSONException e) {
            AlLog.e(e, "[GT] speedup state: %s", e.getMessage());
        }
        // A missing key gives an empty callback name.
        GameTool.getInstance().getClicker().configProvider.invokeCallback(callback, callbacks.optString(key), state.toString());
    }

    public final void showMinimalView(Activity activity) {
        // At most one badge.
        if (minimalView != null) {
            return;
        }
        minimalView = (TextView) DLLRes.inflate(activity, Res.layout("thee_ope_speedup_minimal_view"));
        // A tap toggles running and reports the new state.
        minimalView.setOnClickListener(v -> {
            config().running = !config().running;
            apply(activity);
            report(Res.string(config().running ? "thee_ope_event_str_start" : "thee_ope_event_str_stop"));
        });
        WindowManager.LayoutParams params = DLLImplApk.singleton().getProvider().getLayoutParams();
        params.gravity = Gravity.TOP | Gravity.START;
        params.x = DLLRes.dip2px(8);
        params.y = DLLRes.dip2px(80);
        try {
            activity.getWindowManager().addView(minimalView, params);
        } catch (Throwable e) {
            AlLog.e(e, "[GT] speedup minimal view: %s", e.getMessage());
            // Nulled so a later show tries again and a remove never targets a view that was never
            // added.
            minimalView = null;
            return;
        }
        minimalView.setText(DLLRes.getString(Res.string("thee_ope_speedup_rate"), getTimeScale()));
    }

    public final void removeMinimalView(Activity activity) {
        if (minimalView == null) {
            return;
        }
        try {
            activity.getWindowManager().removeView(minimalView);
        } catch (Throwable e) {
            AlLog.e(e, "[GT] speedup minimal view: %s", e.getMessage());
        }
        // Nulled even when removeView fails, so the next show adds a fresh badge.
        minimalView = null;
    }

    /**
     * The client of a web game's WebView while it is sped up. Each page it loads in a response of
     * the mime type of {@link WebEngineConf#getFilename()} gets the Gear script in its HTML (the
     * change word, {@code </body>}, becomes the replace word with the script in it), and runs at
     * the current scale once loaded. Everything else is the game's own client's.
     */
    public static class GearClient extends WebViewClient {
        public final WebViewClient game;

        public GearClient(WebViewClient game) {
            // A missing game client becomes a default one, so the delegation below never hits
            // null.
            this.game = game != null ? game : new WebViewClient();
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            WebResourceResponse own = game.shouldInterceptRequest(view, request);
            // The game's own interception wins. Only GETs over http or https are fetched here;
            // everything else is loaded by the WebView. String.valueOf turns a null scheme into
            // "null", which does not match.
            if (own != null || !"GET".equals(request.getMethod()) || !String.valueOf(request.getUrl().getScheme()).startsWith("http")) {
                return own;
            }
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(request.getUrl().toString()).openConnection();
                for (Map.Entry<String, String> header : request.getRequestHeaders().entrySet()) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
                int status = connection.getResponseCode();
                String type = connection.getContentType() == null ? "" : connection.getContentType();
                // Example: "text/html; charset=UTF-8" gives "text/html" and "UTF-8"; without a
                // charset, utf-8 is used.
                String mime = type.split(";")[0].trim();
                String charset = type.contains("charset=") ? type.substring(type.indexOf("charset=") + 8).trim() : "utf-8";
                // From 400 on, the body is the error stream.
                InputStream body = status < 400 ? connection.getInputStream() : connection.getErrorStream();
                WebEngineConf conf = WebEngineConf.getInstance();
                // After its "#mimeType=" prefix is dropped, the filename is a regular expression
                // that must match the whole mime type.
                if (mime.matches(conf.getFilename().replace("#mimeType=", ""))) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] buffer = new byte[8192];
                    for (int n; (n = body.read(buffer)) > 0; ) {
                        out.write(buffer, 0, n);
                    }
                    // Every occurrence of the change word is replaced, and "#jsgearJs" in the
                    // replace word becomes the script.
                    String html = out.toString(charset).replace(conf.getChangeword(),
                            conf.getReplaceword().replace("#jsgearJs", conf.getJsgear()));
                    body = new ByteArrayInputStream(html.getBytes(charset));
                }
                Map<String, String> headers = new HashMap<>();
                for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
                    // Content-Length is dropped because a rewritten body differs in length. The
                    // null key is the status line. Only the first value of each header is kept.
                    if (header.getKey() != null && !header.getKey().equalsIgnoreCase("Content-Length")) {
                        headers.put(header.getKey(), header.getValue().get(0));
                    }
                }
                String reason = connection.getResponseMessage();
                // WebResourceResponse rejects an empty reason phrase, hence "OK" as the fallback.
                return new WebResourceResponse(mime, charset, status, reason == null || reason.isEmpty() ? "OK" : reason, headers, body);
            } catch (IOException e) {
                AlLog.e(e, "[GT] speedup page %s: %s", request.getUrl(), e.getMessage());
                // null lets the WebView load the request itself.
                return null;
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return game.shouldOverrideUrlLoading(view, request);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            game.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            game.onPageFinished(view, url);
            // Read at each page end, so a rate change since the last apply is picked up; pages
            // without the script are left alone.
            view.evaluateJavascript("if(typeof changewebspeed=='function'){changewebspeed(" + GameTool.getInstance().getSpeedup().getTimeScale() + ");}", null);
        }
    }

    /**
     * The first WebView in the tree, depth first; null when the game renders otherwise.
     */
    public static WebView findWebView(View view) {
        // Depth first: the first WebView found in child order is returned.
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                WebView found = findWebView(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
