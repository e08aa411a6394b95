package com.mivaria.operate.api;

/**
 * The game-tool JavaScript bridge: registered in the WebView under {@link #name()}, called with a
 * JSON request and answering a JSON string. Implementations annotate both with
 * {@code @JavascriptInterface}.
 */
public interface IOperateNative {

    String name();

    /**
     * Takes a JSON request and returns a JSON string. This method is called on the WebView's
     * JavaScript thread, not the main thread.
     */
    String invoke(String argsJson);
}
