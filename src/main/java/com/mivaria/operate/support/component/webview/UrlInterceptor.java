package com.mivaria.operate.support.component.webview;

import android.webkit.WebView;

/**
 * Takes over loading of the URLs it accepts.
 */
public interface UrlInterceptor {

    /**
     * True when this interceptor handles the URL.
     */
    boolean test(String url);

    /**
     * Handles the URL; true when it is consumed, so later URLs are no longer offered to the
     * interceptors.
     */
    boolean intercept(WebView view, String url);
}
