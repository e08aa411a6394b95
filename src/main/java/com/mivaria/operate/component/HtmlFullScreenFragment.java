package com.mivaria.operate.component;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.mivaria.operate.component.notch.NotchScreenCompat;
import com.mivaria.operate.support.app.HtmlFragment;

/**
 * An HTML page filling the SDK activity; on a notched screen its bar moves below the cutout.
 */
public class HtmlFullScreenFragment extends HtmlFragment {

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // This is posted so it runs once the view is attached. The fragment may be detached by
        // then, hence the null check.
        view.post(new Runnable() {
            @Override
            public void run() {
                Activity activity = getActivity();
                if (activity != null) {
                    NotchScreenCompat.applyActivityWindow(activity);
                }
            }
        });
    }

    /**
     * Sets the requested orientation of the hosting activity (an ActivityInfo constant).
     */
    public void setOrientation(int orientation) {
        Activity activity = getActivity();
        if (activity != null) {
            activity.setRequestedOrientation(orientation);
        }
    }

    /**
     * Loads the entry page again.
     */
    public void refresh() {
        // This reloads the url the fragment was opened with, not the page the user navigated to.
        webView.reloadUrl(url);
    }
}
