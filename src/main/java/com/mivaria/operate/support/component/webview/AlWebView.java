/*
 * A RelativeLayout that inflates a layout holding a WebView and progress views, configures the
 * WebView, and offers loading, JavaScript calls, cookie clearing and back navigation to callers.
 * The loadUrl variants resolve the URL through NetworkContext.recovery(), store the result as
 * entryUrl, install the error handler and interceptors on the current AlWebClient, and send the
 * configured headers. AlWebClient and BaseWebChromeClient read the public fields urlErrorHandler,
 * entryUrl, downloader and progressStyle directly, so those fields are state shared with the
 * clients. Detaching calls destruct, which swaps in plain clients, and a later attach installs
 * fresh ones.
 */
package com.mivaria.operate.support.component.webview;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.mivaria.operate.support.AlChecker;
import com.mivaria.operate.support.AlContext;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.component.progress.CircleProgressController;
import com.mivaria.operate.support.component.progress.SmoothProgressBar;
import com.mivaria.operate.support.download.WebkitDownloader;
import com.mivaria.operate.support.network.NetworkContext;

import java.util.Map;

public class AlWebView extends RelativeLayout {
    /**
     * Values for progressStyle: PROGRESS_CIRCLE hides the bar and shows a spinning image; any
     * other value drives the bar.
     */
    public  static final int    PROGRESS_BAR      = 0;
    public  static final int    PROGRESS_CIRCLE   = 1;
    public  static final String KEY_PROGRESS_STYLE= "HtmlFragment.kEY_PROGRESS_STYLE";
    /**
     * allowGoBack refuses to go back from this page.
     */
    public  static final String URL_BLANK         = "about:blank";

    public int progressStyle = PROGRESS_BAR;
    public WebView webView;
    public WebkitDownloader downloader;
    public AlWebClient       webClient;
    public UrlErrorHandler   urlErrorHandler;
    /**
     * The URL returned by the recovery lookup in the last loadUrl call, not the caller's input;
     * reloadUrl leaves it unchanged. It is used to clear history in onPageFinished, to stop back
     * navigation, and as the URL reported for error titles.
     */
    public String entryUrl;

    public AlWebView(Context context) {
        super(context);
        initView(context);
    }

    public AlWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public static WebView getWebView(AlWebView view) {
        return view.webView;
    }

    public static int getProgressStyle(AlWebView view) {
        return view.progressStyle;
    }

    /**
     * Drives the progress indicator, and turns pages whose title contains a configured error
     * keyword into urlErrorHandler calls.
     */
    public static class BaseWebChromeClient extends WebChromeClient {
        private String[] mErrorTitle;
        private final AlWebView mAlWebView;

        public BaseWebChromeClient(AlWebView alWebView) {
            this.mAlWebView = alWebView;
        }

        private String[] errorTitles() {
            // The keyword array is read from resources on the first title and cached for later
            // titles.
            if(mErrorTitle == null) {
                mErrorTitle = Res.resource().getStringArray(Res.array("thee_webview_error_titles"));
            }
            return mErrorTitle;
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // Looked up on every progress event; the layout must contain this bar, since both
            // branches use it.
            SmoothProgressBar mProgressBar = (SmoothProgressBar) mAlWebView.findViewById(Res.id("thee_smooth_progress_bar"));
            if(AlWebView.getProgressStyle(mAlWebView) == PROGRESS_CIRCLE) {
                mProgressBar.setVisibility(GONE);

                ImageView ivcpb= (ImageView) mAlWebView.findViewById(Res.id("thee_id_iv_cpb"));
                if(ivcpb != null) {
                    // The circle starts only while it is hidden and progress is under 100, so
                    // repeated events do not restart it; at 100 it is stopped and passed to the
                    // WebView's removeView.
                    if(newProgress < 100 && ivcpb.getVisibility() == GONE) {
                        ivcpb.setVisibility(VISIBLE);
                        CircleProgressController.apply(ivcpb, Res.getColor(Res.color("thee_color_progress")), CircleProgressController.STYLE_NORMAL);
                    } else if(newProgress == 100) {
                        CircleProgressController.stop(ivcpb);
                        view.removeView(ivcpb);
                    }
                }

            }
            else {
                mProgressBar.changeProgress(newProgress, true);
            }
            super.onProgressChanged(view, newProgress);
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
            AlLog.v("onReceivedTitle: %s, %s", title, mAlWebView.entryUrl);

            UrlErrorHandler handler = mAlWebView.urlErrorHandler;
            if(handler != null && title != null) {
                // Every keyword found in the title blanks the page and calls the handler, so a
                // title with two keywords reports twice. The URL passed is entryUrl, not
                // necessarily the page that produced the title.
                for(String key: errorTitles()) {
                    if(title.contains(key)) {
                        view.loadUrl("about:blank");
                        handler.onUrlError(mAlWebView.entryUrl, title);
                    }
                }
            }
        }
    }

    /**
     * Records the client so that loadUrl and destruct can reach it.
     */
    public void setWebViewClient(AlWebClient client) {
        this.webClient = client;
        this.webView.setWebViewClient(client);
    }

    public void setWebChromeClient(WebChromeClient client) {
        this.webView.setWebChromeClient(client);
    }

    public void setProgressStyle(int progressstyle) {
        this.progressStyle = progressstyle;
    }

    /**
     * The same object serves as the WebView download listener and as the downloader AlWebClient
     * uses for .apk links.
     */
    public void setDownloader(WebkitDownloader downloader) {
        this.webView.setDownloadListener(downloader);
        this.downloader = downloader;
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Runs on every detach, so the handler and interceptors set by loadUrl are dropped and
        // must be set again after reattaching.
        destruct();
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // put back after a detach, the view gets the clients destruct took away
        if(webClient == null) {
            // A non-null webClient means destruct has not run since initWebView, and the existing
            // clients are kept.
            setWebViewClient(new AlWebClient(getContext(), this));
            setWebChromeClient(new BaseWebChromeClient(this));
        }
    }

    public String getUrl() {
        return webView.getUrl();
    }

    /**
     * Besides cookies, this also clears history, form data and the cache, including disk files.
     * Cookie acceptance is switched on before removal and stays on afterwards.
     */
    public void clearCookie() {
        webView.clearHistory();
        webView.clearFormData();
        webView.clearCache(true);

        CookieManager cmanager = CookieManager.getInstance();
        cmanager.setAcceptCookie(true);
        cmanager.removeSessionCookie();
        cmanager.removeAllCookie();
    }

    public void stopLoading() {
        webView.stopLoading();
    }

    public void addJsInterface(Object object, String name) {
        webView.addJavascriptInterface(object, name);
    }

    /**
     * Takes no argument and always turns the user-gesture requirement off, so media may start
     * without a tap.
     */
    public void setMediaPlaybackRequiresUserGesture() {
        webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
    }

    public void setTransparent() {
        // 0 is fully transparent in ARGB, so whatever is behind the view shows through.
        webView.setBackgroundColor(0);
    }

    public boolean canGoBack() {
        return webView.canGoBack();
    }

    public boolean allowGoBack(String url) {
        // False on about:blank and on the entry page even when WebView history exists; url must
        // not be null.
        return !url.equals(URL_BLANK) && !url.equals(entryUrl) && webView.canGoBack();
    }

    public void goBack() {
        webView.goBack();
    }

    public String getEntryUrl() {
        return entryUrl;
    }

    public String getUserAgent() {
        return webView.getSettings().getUserAgentString();
    }

    /**
     * Appends to the current agent with a space: a current agent A and an argument B give "A B".
     * An empty argument changes nothing, and each call appends again, so two calls add the suffix
     * twice.
     */
    public void appendUserAgent(String userAgent) {
        if(!TextUtils.isEmpty(userAgent)) {
            String sysUserAgent = webView.getSettings().getUserAgentString();
            if(!TextUtils.isEmpty(sysUserAgent)) {
                userAgent = sysUserAgent + " " + userAgent;
            }
            webView.getSettings().setUserAgentString(userAgent);
        }
    }

    public void onPause() {
        webView.onPause();
    }

    public void onResume() {
        webView.onResume();
    }

    /**
     * Plain clients are installed first, so WebView callbacks that arrive later no longer reach
     * this view's clients, which are then released.
     */
    public void destruct() {
        webView.setWebChromeClient(new WebChromeClient());
        webView.setWebViewClient(new WebViewClient());

        if(webClient != null) {
            webClient.destruct();
            webClient = null;
        }
        urlErrorHandler = null;
    }

    public void loadUrl(String url) {
        // The value returned by the lookup, not url itself, is both loaded and stored.
        entryUrl = NetworkContext.recovery().lookup(url);
        webView.loadUrl(entryUrl, AlContext.options().headers);
    }

    /**
     * Loads url as given, with no lookup and without changing entryUrl or the handler. History is
     * cleared a second later so that the reloaded page becomes the first item.
     */
    public void reloadUrl(String url) {
        webView.loadUrl(url, AlContext.options().headers);
        // 延迟清除历史记录
        webView.postDelayed(new Runnable() {
            @Override
            public void run() {
                getWebView(AlWebView.this).clearHistory();
            }
        }, 1000L);
    }

    public void loadUrl(String url, UrlErrorHandler handler, UrlInterceptor... interceptors) {
        // Needs an installed webClient, which is null between a detach and the next attach.
        urlErrorHandler = handler;
        webClient.addUrlInterceptor(interceptors);

        entryUrl = NetworkContext.recovery().lookup(url);
        webView.loadUrl(entryUrl, AlContext.options().headers);
    }

    public void loadUrl(String url, Map<String, String> extraHeaders, UrlErrorHandler handler, UrlInterceptor... interceptors) {
        this.entryUrl = NetworkContext.recovery().lookup(url);
        this.urlErrorHandler = handler;
        this.webClient.addUrlInterceptor(interceptors);

        // The configured headers are copied into the caller's map, changing it, and replace any
        // caller entries with the same name.
        extraHeaders.putAll(AlContext.options().headers);
        this.webView.loadUrl(entryUrl, extraHeaders);
    }

    public void loadUrl(String url, Map<String, String> extraHeaders, boolean ignoreReceivedError, UrlErrorHandler handler, UrlInterceptor... interceptors) {
        this.entryUrl = NetworkContext.recovery().lookup(url);
        this.urlErrorHandler = handler;
        this.webClient.addUrlInterceptor(interceptors);
        // Overrides the client's ignore flag; the flag keeps this value for later loads until it
        // is set again.
        this.webClient.mIgnoreReceivedError = ignoreReceivedError;

        extraHeaders.putAll(AlContext.options().headers);
        this.webView.loadUrl(entryUrl, extraHeaders);
    }

    /**
     * Builds a javascript: URL that calls window.<method> with the arguments as literals. null
     * becomes undefined, strings are single-quoted and escaped, and other objects use toString:
     * invokeJsMethod("cb", "it's", 3, null) gives javascript:window.cb('it\'s',3,undefined);. The
     * method name is inserted as is.
     */
    public void invokeJsMethod(String method, Object... args) {
        StringBuilder params = new StringBuilder();
        String js;

        if(args != null && args.length > 0) {
            for(Object arg: args) {
                if(arg == null) {
                    arg = "undefined";
                }
                else if(arg instanceof String) {
                    // escaped, so quotes, backslashes and line breaks stay inside the string
                    arg = "'" + ((String) arg).replace("\\", "\\\\").replace("'", "\\'")
                            .replace("\n", "\\n").replace("\r", "\\r") + "'";
                }

                if(params.length() > 0) {
                    params.append(",").append(arg);
                } else {
                    params.append(arg);
                }
            }
            js = String.format("javascript:window.%s(%s);", method, params);
        } else {
            js = String.format("javascript:window.%s();", method);
        }

        // shorten long scripts in the log
        int length = js.length();
        String logJs = js;
        // Scripts over 500 characters are logged as their first 300 and last 200 characters joined
        // by "...", so a 1200-character script logs 503 characters.
        if(length > 500) {
            String head = js.substring(0, 300);
            String foot = js.substring(length - 200);
            logJs = head + "..." + foot;
        }
        AlLog.v("invoke js method: %s", logJs);

        // invoke javascript method
        webView.evaluateJavascript(js, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
            }
        });
    }

    public void evaluateJavascript(String js, ValueCallback<String> callback) {
        webView.evaluateJavascript(js, callback);
    }

    public final void initView(Context context) {
        // Inflates into this view before wiring; the layout must contain thee_native_webview and
        // the progress views that the chrome client looks up.
        LayoutInflater.from(context).inflate(Res.layout("thee_ope_support_webview_layout"), this);
        initWebView();
    }

    public final void initWebView() {
        webView = (WebView) findViewById(Res.id("thee_native_webview"));

        webView.setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Back goes back in history only while AlChecker reports a valid network;
                // otherwise, or on the first page, the event is left to the rest of the view
                // hierarchy.
                if(event.getAction() == KeyEvent.ACTION_DOWN
                        && keyCode == KeyEvent.KEYCODE_BACK
                        && getWebView(AlWebView.this).canGoBack()
                        && AlChecker.isNetworkValid()) {
                    getWebView(AlWebView.this).goBack();
                    return true;
                }
                return false;
            }
        });
        webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        // loadUrl passes interceptors to the client created here.
        webClient = new AlWebClient(getContext(), this);
        webView.setWebViewClient(webClient);
        webView.setWebChromeClient(new BaseWebChromeClient(this));

        configureSettings();
    }

    public final void configureSettings() {
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setSupportZoom(false);
        // Zoom controls are enabled, but zoom support is off.
        settings.setBuiltInZoomControls(true);
        settings.setDomStorageEnabled(true);
        settings.setUseWideViewPort(true);
        // Pages are always loaded from the network rather than from the cache.
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setSavePassword(false);
        settings.setSaveFormData(false);
        settings.setAllowFileAccess(true);
        // HTTPS pages may not load HTTP subresources.
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setLoadsImagesAutomatically(true);

        // append user agent
        appendUserAgent(AlContext.options().userAgent());
    }
}
