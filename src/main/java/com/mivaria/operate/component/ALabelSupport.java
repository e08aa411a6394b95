package com.mivaria.operate.component;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.mivaria.operate.support.ActivityExt;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.app.HtmlFragment;

/**
 * Opens the href of a label tapped in an {@link AlignTextView}: web links as a full-screen page
 * in the SDK, any other link (tel:, mailto:, market:, ...) with the app that handles it.
 */
public class ALabelSupport {

    public static void handleLabelClick(Activity activity, String href) {
        AlLog.v("[Label] click: %s", href);
        // A null or empty href does nothing after it is logged.
        if (TextUtils.isEmpty(href)) {
            return;
        }
        if (href.startsWith("http://") || href.startsWith("https://")) {
            HtmlFragment.Creator()
                    .clazz(HtmlJsFullScreenFragment.class)
                    .url(href)
                    .navigation(1)
                    .start(activity, OperateActivity.class);
            return;
        }
        // Every other scheme is handed to the system as ACTION_VIEW.
        ActivityExt.start(activity, new Intent(Intent.ACTION_VIEW, Uri.parse(href)));
    }
}
