package com.mivaria.operate.component;

import com.mivaria.operate.component.web.BasicJsInterface;

/**
 * A full-screen page that can call the SDK through {@code basicNativeApi}.
 */
public class HtmlJsFullScreenFragment extends HtmlFullScreenFragment {

    @Override
    public void setupWebView() {
        super.setupWebView();
        // Page scripts call the SDK by this name, so renaming it breaks the pages that use it.
        webView.addJsInterface(new BasicJsInterface(getActivity(), webView), "basicNativeApi");
    }
}
