package com.mivaria.operate.support.component.webview;

/**
 * Told when a page fails to load or shows an error title.
 */
public interface UrlErrorHandler {

    /**
     * description is either the load error or the page's error title.
     */
    void onUrlError(String failingUrl, String description);
}
