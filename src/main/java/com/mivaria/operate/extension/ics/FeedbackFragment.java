/*
 * Full-screen web page for feedback that lets its JavaScript close the page and change the title,
 * and locks to portrait when the stored customer model asks for it.
 */
package com.mivaria.operate.extension.ics;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.JavascriptInterface;

import com.mivaria.operate.component.HtmlFullScreenFragment;
import com.mivaria.operate.component.web.BasicJsInterface;

public class FeedbackFragment extends HtmlFullScreenFragment {

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        webView.addJsInterface(new BasicJsInterface(getActivity(), webView), "basicNativeApi");
        webView.addJsInterface(new FeedbackJsInterface(), "feedbackNativeApi");
        // Reads the model CustomerProvider stored before launching this page.
        if ("port".equals(CustomerProvider.getInstance().getModel().orientation)) {
            setOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    public class FeedbackJsInterface {
        private FeedbackJsInterface() {}

        @JavascriptInterface
        public void closeWindow() {
            // JavaScript bridge methods run off the main thread, so the close is posted to the
            // main looper.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    closeFragment();
                }
            });
        }

        @JavascriptInterface
        public void refreshNavigation(final String title) {
            // Posted to the main looper like closeWindow; the page's text replaces the navigation
            // bar title.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    navigation.title(title);
                }
            });
        }
    }
}
