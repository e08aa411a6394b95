/*
 * Shows the IM companion web page full screen and wires it to native IM. When the view is created
 * it subscribes to provider changes and registers three JS bridges. It also forwards each pushed
 * message to the page's chat handler and feeds keyboard changes to the chat bridge. On finish it
 * notifies and clears the static dismiss listener, then removes the observer, the message listener
 * and the keyboard monitor. openImCompanion builds the page URL from the configured page with its
 * "#" part removed.
 */
package com.mivaria.operate.im;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.JavascriptInterface;

import com.mivaria.operate.component.HtmlFullScreenFragment;
import com.mivaria.operate.component.OperateActivity;
import com.mivaria.operate.component.web.BasicJsInterface;
import com.mivaria.operate.component.web.KeyboardMonitor;
import com.mivaria.operate.extension.index.UserCenterJsInterface;
import com.mivaria.operate.im.port.api.PushResult;
import com.mivaria.operate.im.port.spi.OnMessageReceiverListener;
import com.mivaria.operate.provider.ApiProvider;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.support.AlContext;
import com.mivaria.operate.support.App;
import com.mivaria.operate.support.app.HtmlFragment;

import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONException;
import org.json.JSONStringer;

public class ImCompanionFragment extends HtmlFullScreenFragment implements Observer {

    /**
     * Forwards the content of each pushed result, in list order, to the page's message handler. It
     * does nothing before the chat bridge exists.
     */
    public OnMessageReceiverListener messageListener = new OnMessageReceiverListener() {
        @Override
        public void onMessageReceived(List<PushResult> results) {
            if (chatJsInterface != null) {
                for (PushResult result : results) {
                    chatJsInterface.dispatchMessage(result.getContent());
                }
            }
        }
    };
    public ChatJsInterface chatJsInterface;

    public KeyboardMonitor keyboardMonitor;

    /**
     * Static, so it is shared across instances; ChatJsInterface.toggleRotate sets it before the
     * screen closes.
     */
    public static DismissListener dismissListener;

    @Override
    public void onActivityFinish() {
        super.onActivityFinish();
        // The listener is cleared after one call, so each registration fires at most once.
        if (dismissListener != null) {
            dismissListener.onDismiss();
            dismissListener = null;
        }
        OperateProvider.getInstance().removeObserver(this);
        if (messageListener != null) {
            OperateProvider.getInstance().getInstantMessage().removeMessageListener(messageListener);
            // Set to null so a repeated finish does not try to remove it again.
            messageListener = null;
        }
        if (keyboardMonitor != null) {
            keyboardMonitor.unregister();
            keyboardMonitor = null;
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        OperateProvider.getInstance().addObserver(this);

        // In this screen the sdk() answer always reports isPortrait true, along with device,
        // environment, version and user-agent data.
        BasicJsInterface basic = new BasicJsInterface(getActivity(), webView) {
            @Override
            @JavascriptInterface
            public String sdk() throws JSONException {
                return new JSONStringer().object()
                        .key("isPortrait").value(true)
                        .key("device").value(OperateProvider.getInstance().getCurrentUserInfo())
                        .key("env").value(ApiProvider.getEnv())
                        .key("versionName").value(App.versionName())
                        .key("versionCode").value(App.versionCode())
                        .key("ua").value(AlContext.options().userAgent())
                        .endObject().toString();
            }
        };
        webView.addJsInterface(basic, "basicNativeApi");

        UserCenterJsInterface userCenter = new UserCenterJsInterface(getActivity(), webView, getView());
        webView.addJsInterface(userCenter, "fabNativeApi");

        OperateProvider.getInstance().getInstantMessage().addMessageListener(messageListener);

        // Here rotating back means leaving this screen. The back press runs on the UI thread, and
        // finishing then fires the dismiss listener.
        ChatJsInterface chatJsInterface = new ChatJsInterface(webView) {
            @Override
            public
            @JavascriptInterface
            void toggleRotate(String url) {
                final Activity activity = getActivity();
                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            activity.onBackPressed();
                        }
                    });
                }
            }
        };
        this.chatJsInterface = chatJsInterface;
        webView.addJsInterface(chatJsInterface, ChatJsInterface.JS_INTERFACE_NAME);

        // With no activity or window, keyboard events are never sent to the page.
        if (getActivity() != null && getActivity().getWindow() != null) {
            keyboardMonitor = new KeyboardMonitor(getActivity().getWindow(), true);
            keyboardMonitor.setOnChangedListener(chatJsInterface);
        }

        webView.setMediaPlaybackRequiresUserGesture();
    }

    @Override
    public void update(Observable o, Object arg) {
        refresh();
    }

    public static void openImCompanion(Activity activity, String path) {
        // For a configured URL "a/b#c" and path "/d", the "#c" part is cut and the page opened is
        // "a/b/d". Without "#" the path is appended to the whole URL.
        String assignedUrl = OperateProvider.getInstance().getConfigModel().page.url;
        int index = assignedUrl.indexOf("#");
        if (index != -1) {
            assignedUrl = assignedUrl.substring(0, index);
        }

        HtmlFragment.Creator().clazz(ImCompanionFragment.class)
                .navigation(2)
                .url(assignedUrl + path)
                .orientation(1)
                .start(activity, OperateActivity.class);
    }

    public interface DismissListener {
        void onDismiss();
    }
}
