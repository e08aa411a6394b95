/*
 * Routes a WebView's navigation, load errors and certificate errors for one AlWebView. Links with
 * sms, tel and mailto schemes go to system intents, and URLs ending in .apk go to a downloader.
 * Caller-supplied UrlInterceptor objects may take over any other URL. Each page start arms a
 * 45-second TimeoutWatcher on the main looper, and each page finish disarms it by clearing its
 * pending URL, so a timeout fires only if the same URL is still the one loading. Main-frame errors
 * that are not filtered out blank the page and go to the owner's urlErrorHandler, and failures are
 * reported to NetworkContext.recovery().
 */
package com.mivaria.operate.support.component.webview;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.mivaria.operate.support.ActivityExt;
import com.mivaria.operate.support.AlChecker;
import com.mivaria.operate.support.AlContext;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.Device;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.download.WebkitDownloader;
import com.mivaria.operate.support.network.NetworkContext;

public class AlWebClient extends WebViewClient {
    /**
     * Milliseconds a page may spend between onPageStarted and onPageFinished before TimeoutWatcher
     * reports a timeout, that is 45 s.
     */
    private static final long TIMEOUT_LOADING_DEFAULT = 45000;

    private Context mContext;
    private AlWebView mWebView;
    /**
     * URL of the most recent onPageStarted; TimeoutWatcher.run compares against it, so a check for
     * a page that a newer load replaced stays silent.
     */
    private String mLoadingUrl;
    /**
     * Set together with mInterceptorConsumed by addUrlInterceptor; once an interceptor's intercept
     * returns true, the flag stays true and tryMoreUrl offers no URL to any interceptor until
     * addUrlInterceptor is called again.
     */
    private UrlInterceptor[] mInterceptors;
    private boolean mInterceptorConsumed;
    /**
     * Becomes null for the life of this client once an interceptor claims a URL or destruct runs,
     * and from then on no page is timed.
     */
    private TimeoutWatcher mTimeoutWatcher;
    /**
     * When true, ignoreError swallows the listed network error descriptions; AlWebView's loadUrl
     * overload with an ignoreReceivedError argument overwrites it, and the value then holds for
     * later loads.
     */
    boolean mIgnoreReceivedError = true;

    public AlWebClient(Context context, AlWebView ownerWebView) {
        this.mWebView = ownerWebView;
        this.mContext = context;
        this.mTimeoutWatcher = new TimeoutWatcher();
    }

    /**
     * Exact, case-sensitive match against seven net error strings; any other text is not ignored,
     * and no text is ignored when mIgnoreReceivedError is false. description must not be null.
     */
    private boolean ignoreError(String description) {
        return mIgnoreReceivedError && (description.equals("net::ERR_FAILED")
            || description.equals("net::ERR_NAME_NOT_RESOLVED")
            || description.equals("net::ERR_CONNECTION_ABORTED")
            || description.equals("net::ERR_TIMED_OUT")
            || description.equals("net::ERR_CONNECTION_CLOSED")
            || description.equals("net::ERR_UNKNOWN_URL_SCHEME")
            || description.equals("net::ERR_TUNNEL_CONNECTION_FAILED"));
    }

    /**
     * Picks one of three user messages. No connection is chosen when AlChecker reports no valid
     * network or the text contains INTERNET_DISCONNECTED, timeout when it contains TIMED_OUT, and
     * the generic message otherwise. Because the text is upper-cased first, net::err_timed_out
     * also counts as a timeout.
     */
    private String interpretError(String description) {
        if(!AlChecker.isNetworkValid()) {
            return Res.getString(Res.string("thee_network_error_no_connection"));
        }

        String string = description.toUpperCase();
        if(string.contains("INTERNET_DISCONNECTED")) {
            return Res.getString(Res.string("thee_network_error_no_connection"));
        } else if(string.contains("TIMED_OUT")) {
            return Res.getString(Res.string("thee_network_error_timeout"));
        } else {
            return Res.getString(Res.string("thee_network_error_normal"));
        }
    }

    /**
     * Case-sensitive suffix test on the whole URL, so a link such as file.apk?v=2 does not match.
     * Loading is stopped before the download starts; the owner's downloader is preferred, and a
     * fresh WebkitDownloader is used when none was set.
     */
    private boolean tryApkUrl(WebView view, String url) {
        if(url.endsWith(".apk")) {
            view.stopLoading();
            WebkitDownloader downloader = mWebView.downloader;
            if(downloader != null) {
                downloader.startDownload(url);
            } else {
                new WebkitDownloader().startDownload(url);
            }
            return true;
        }
        return false;
    }

    private boolean tryMailScheme(String url) {
        if(url.startsWith("mailto") && url.split(":").length >= 2) {
            Intent mailIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
            if(!ActivityExt.start(mailIntent)) {
                ActivityExt.toast(Res.string("thee_webview_unsupported_scheme"));
            }
            return true;
        }
        return false;
    }

    private boolean tryMoreUrl(WebView view, String url) {
        // Interceptors are tried in array order, null entries are skipped, and the first whose
        // test matches wins. The watcher is reset and dropped before the handover, so the
        // intercepted load is never reported as timed out.
        if(mInterceptors != null && mInterceptors.length>0  && !mInterceptorConsumed) {
            for(UrlInterceptor interceptor: mInterceptors) {
                if(interceptor != null && interceptor.test(url)) {
                    view.stopLoading();
                    if(mTimeoutWatcher != null) {
                        mTimeoutWatcher.reset();
                        mTimeoutWatcher = null;
                    }
                    // The method returns true whatever intercept returns; that result only decides
                    // whether later URLs are still offered to the interceptors.
                    mInterceptorConsumed = interceptor.intercept(view, url);
                    return true;
                }
            }
        }
        return false;
    }

    private boolean trySmsScheme(String url) {
        // Only the text between the first and second colon is kept: sms:123 becomes smsto:123, and
        // anything after a second colon is dropped. Unlike the mail case, a failed start returns
        // false and leaves the URL to the WebView.
        if(url.startsWith("sms") && url.split(":").length >= 2) {
            String number = url.split(":")[1];
            Intent smsIntent = new Intent(Intent.ACTION_SENDTO);
            smsIntent.setData(Uri.parse("smsto:" + number));
            return ActivityExt.start(smsIntent);
        }
        return false;
    }

    private boolean tryTelScheme(String url) {
        // Opens the dialer with the number filled in rather than placing a call; returns false
        // when start fails, so the WebView handles the link.
        if(url.startsWith("tel") && url.split(":").length >= 2) {
            return ActivityExt.start(new Intent(Intent.ACTION_DIAL, Uri.parse(url)));
        }
        return false;
    }

    /**
     * Replaces, rather than adds to, the whole interceptor set and re-arms it after an earlier
     * interception. A call with no arguments gives an empty array, which tryMoreUrl treats as no
     * interceptors.
     */
    public void addUrlInterceptor(UrlInterceptor... interceptors) {
        this.mInterceptors = interceptors;
        this.mInterceptorConsumed = false;
    }

    /**
     * The watcher is reset before its reference is dropped, so its pending timeout is removed from
     * the main looper.
     */
    public void destruct() {
        mInterceptors = null;
        if(mTimeoutWatcher != null) {
            mTimeoutWatcher.reset();
            mTimeoutWatcher = null;
        }
        mWebView = null;
        mContext = null;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        AlLog.v("++++++  onPageFinished: %s", url);
        // 在页面结束后再加载图片
        if(!view.getSettings().getLoadsImagesAutomatically()) {
            view.getSettings().setLoadsImagesAutomatically(true);
        }

        // 取消计时器
        if(mTimeoutWatcher != null) {
            // Only the pending URL is cleared; the posted runnable still runs at its deadline but
            // finds an empty URL and does nothing.
            mTimeoutWatcher.setPendingUrl("");
        }

        view.requestFocus();
        // Clearing history once the entry URL finishes makes it the first history item, so
        // canGoBack is false on it.
        if(url.equals(mWebView.entryUrl)) {
            view.clearHistory();
        }
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        AlLog.v(">>>>>>  onPageStarted : %s", url);

        // 记录
        mLoadingUrl = url;

        // URL拦截
        if(tryMoreUrl(view, url)) {
            return;
        }

        // 开启计时器
        if(mTimeoutWatcher != null) {
            // start cancels the check from any earlier page start, so only the latest started page
            // is timed.
            mTimeoutWatcher.start(url);
        }
    }

    /**
     * Handles API 23 and above, while the deprecated four-argument overload handles older
     * versions, so each main-frame error is processed once. Errors in images, scripts and other
     * subresources are skipped.
     */
    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        // 只处理主页面的错误，图片、脚本等子资源失败不替换页面
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && request.isForMainFrame()) {
            String url = request.getUrl().toString();
            String description = error.getDescription().toString();
            int errorCode = error.getErrorCode();

            AlLog.v("======  onReceivedError: %s, %s, %d", description, url, errorCode);

            // URL拦截
            if(tryMoreUrl(view, url)) {
                // An interceptor took the failing URL, so the page is not blanked and nothing is
                // reported.
                return;
            }

            // 判断是否需要忽略该错误
            if(ignoreError(description)) {
                // An ignored error leaves the WebView's own error page in place and is not
                // reported either.
                return;
            }

            // 回调错误信息
            if(mWebView.urlErrorHandler != null) {
                // The page is blanked only when a handler exists; without one the error is still
                // reported, but the page is left as it is.
                view.loadUrl("about:blank");
                mWebView.urlErrorHandler.onUrlError(
                    url,
                    interpretError(description)
                );
            }
            // 上报错误
            NetworkContext.recovery().reportWebView(url, errorCode);
        }
    }

    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
        // HTTP status errors are reported for every request, including subresources, because there
        // is no main-frame filter here; nothing is shown to the user.
        String url = request.getUrl().toString();
        int errorCode = errorResponse.getStatusCode();

        AlLog.v("======  onReceivedHttpError: %s, %s, %s", url, request.getRequestHeaders(), errorCode);

        // 上报错误
        NetworkContext.recovery().reportHttp(url, errorCode);

        super.onReceivedHttpError(view, request, errorResponse);
    }

    @Override
    public void onReceivedSslError(WebView view, final SslErrorHandler sslHandler, SslError error) {
        // 证书错误一律取消加载，配置为忽略SSL错误时也不继续
        if(AlContext.options().ignoreSslError) {
            sslHandler.cancel();
        }
        // 否则弹出框告知
        else {
            // AlertDialog needs a context that can host a window, such as an Activity. The request
            // stays pending until a button is pressed, and both buttons cancel it.
            new AlertDialog.Builder(mContext)
                .setTitle(Res.string("thee_webview_ssl_error_title"))
                .setMessage(Res.string("thee_webview_ssl_error_message"))
                .setPositiveButton(Res.string("thee_action_confirm"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        sslHandler.cancel();
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(Res.string("thee_action_cancel"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        sslHandler.cancel();
                        dialog.dismiss();
                    }
                })
                .create()
                .show();
        }
    }

    /**
     * Checks run in the fixed order sms, tel, mailto, apk, interceptors, so an interceptor never
     * sees a URL an earlier check claimed. Returning true stops the WebView from loading the URL.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        AlLog.v("******  shouldOverrideUrlLoading: %s", url);

        // 短信
        if(trySmsScheme(url)) {
            return true;
        }
        // 拨打电话
        if(tryTelScheme(url)) {
            return true;
        }
        // 邮件
        if(tryMailScheme(url)) {
            return true;
        }
        // APK下载
        if(tryApkUrl(view, url)) {
            return true;
        }
        // 自定义
        if(tryMoreUrl(view, url)) {
            return true;
        }
        return super.shouldOverrideUrlLoading(view, url);
    }

    /**
     * Runs the same checks in the same order on the request URL; below Lollipop it defers straight
     * to the default.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        if(Device.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            String url = request.getUrl().toString();
            AlLog.v("++++++  shouldOverrideUrlLoading: %s", url);

            // 短信
            if(trySmsScheme(url)) {
                return true;
            }
            // 拨打电话
            if(tryTelScheme(url)) {
                return true;
            }
            // 邮件
            if(tryMailScheme(url)) {
                return true;
            }
            // APK下载
            if(tryApkUrl(view, url)) {
                return true;
            }
            // 自定义
            if(tryMoreUrl(view, url)) {
                return true;
            }
            return super.shouldOverrideUrlLoading(view, request);
        }
        return super.shouldOverrideUrlLoading(view, request);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        // Runs only below API 23. Unlike the newer path, the error is reported before the handler
        // callback.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            AlLog.v("-----  onReceivedError: %s, %s, %d", description, failingUrl, errorCode);

            // URL拦截
            if(tryMoreUrl(view, failingUrl)) {
                return;
            }

            // 判断是否需要忽略该错误
            if(ignoreError(description)) {
                return;
            }

            // 上报错误
            NetworkContext.recovery().reportWebView(failingUrl, errorCode);

            // 回调错误信息
            if(mWebView.urlErrorHandler != null) {
                view.loadUrl("about:blank");
                mWebView.urlErrorHandler.onUrlError(failingUrl, interpretError(description));
            }
        }
    }

    /**
     * A single runnable posted on the main looper for each page start; pendingUrl holds the URL
     * being timed, and an empty value disarms it.
     */
    public class TimeoutWatcher implements Runnable {
        public final Handler handler = new Handler(Looper.getMainLooper());
        public String pendingUrl;

        private TimeoutWatcher() {}

        void setPendingUrl(String url) {
            pendingUrl = url;
        }

        @Override
        public void run() {
            // Reports a timeout only if the timed URL is still the one loading and a handler is
            // set. It stops the load but does not blank the page, unlike error handling.
            if(!TextUtils.isEmpty(pendingUrl)) {
                if(pendingUrl.equals(mLoadingUrl) && mWebView.urlErrorHandler != null) {
                    mWebView.stopLoading();
                    mWebView.urlErrorHandler.onUrlError(
                        pendingUrl,
                        Res.getString(Res.string("thee_network_error_timeout"))
                    );
                }
            }
        }

        /**
         * Removes every pending message on this handler, whereas start removes only this runnable.
         */
        public void reset() {
            pendingUrl = "";
            handler.removeCallbacksAndMessages(null);
        }

        public void start(String url) {
            // Called through the mTimeoutWatcher field, which is this same instance. Removing the
            // earlier post first keeps one check pending: two starts 10 s apart time out 45 s
            // after the second.
            handler.removeCallbacks(mTimeoutWatcher);
            mTimeoutWatcher.pendingUrl = url;
            handler.postDelayed(mTimeoutWatcher, TIMEOUT_LOADING_DEFAULT);
        }
    }
}
