/*
 * Opens a full-screen HTML feedback page in OperateActivity and closes it when the page calls
 * "dismiss" on "basicNativeApi" or when OperateProvider notifies its observers. openFeedback picks
 * the screen orientation from a string and starts the fragment. onViewCreated then registers the
 * fragment as an observer, installs the JS bridge and attaches a keyboard monitor that reports to
 * that bridge. onActivityFinish undoes each of these registrations.
 */
package com.mivaria.operate.extension.index;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.JavascriptInterface;

import com.mivaria.operate.api.TheeOperate;
import com.mivaria.operate.component.HtmlFullScreenFragment;
import com.mivaria.operate.component.OperateActivity;
import com.mivaria.operate.component.web.BasicJsInterface;
import com.mivaria.operate.component.web.KeyboardMonitor;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.app.HtmlFragment;

import java.util.Observable;
import java.util.Observer;

public class GtFeedbackFragment extends HtmlFullScreenFragment implements Observer {
    public KeyboardMonitor keyboardMonitor;

    public static void dismissFragment(GtFeedbackFragment fragment) {
        fragment.closeFragment();
    }

    /**
     * Only the exact strings "landscape" and "portrait" override the orientation from the
     * TheeOperate options, because the match is case-sensitive. Null, empty or any other value
     * such as "Landscape" keeps that default.
     */
    public static void openFeedback(Activity activity, String title, String url, String orientation) {
        int toOrientation = TheeOperate.getOptions().getOrientation();

        if (!TextUtils.isEmpty(orientation)) {
            if (orientation.equals("landscape")) {
                toOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
            } else if (orientation.equals("portrait")) {
                toOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            }
        }

        HtmlFragment.Creator()
            .clazz(GtFeedbackFragment.class)
            .orientation(toOrientation)
            .url(url)
            .title(title)
            .start(activity, OperateActivity.class);
    }

    @Override
    public void onActivityFinish() {
        super.onActivityFinish();
        // This removes the observer added in onViewCreated, so later provider notifications no
        // longer reach a finished fragment.
        OperateProvider.getInstance().removeObserver(this);

        // report window focus back to the host activity
        OperateProvider.getInstance().getActivity().onWindowFocusChanged(true);

        // The monitor exists only if onViewCreated found an activity with a window. Clearing the
        // field makes a second finish skip the unregister.
        if (null != keyboardMonitor) {
            keyboardMonitor.unregister();
            keyboardMonitor = null;
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        OperateProvider.getInstance().addObserver(this);
        // Replaces the page's "dismiss" call so it closes this fragment through closeFragment.
        BasicJsInterface basicJsInterface = new BasicJsInterface(getActivity(), webView) {
            @Override
            @JavascriptInterface
            public void dismiss() {
                dismissFragment(GtFeedbackFragment.this);
            }
        };
        // The interface is registered under the same name the page uses for its basic calls, so
        // the overridden dismiss is what the page reaches.
        webView.addJsInterface(basicJsInterface, "basicNativeApi");

        if (null != getActivity() && null != getActivity().getWindow()) {
            keyboardMonitor = new KeyboardMonitor(getActivity().getWindow(), true);
            AlLog.v("[FabKB] Gt keyboard monitor id: %s", keyboardMonitor.hashCode());
            // Keyboard show and hide changes go to the same bridge object the page talks to.
            keyboardMonitor.setOnChangedListener(basicJsInterface);
        }
    }

    /**
     * Any notification closes the fragment, whatever its argument.
     */
    @Override
    public void update(Observable observable, Object o) {
        closeFragment();
    }
}
