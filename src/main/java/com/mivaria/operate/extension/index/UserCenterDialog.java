/*
 * Shows the user-center web page in a full-width dialog and connects it to native code.
 * setupWebView installs the JS bridges and the key listener. show then registers a provider
 * observer, a close receiver, a network callback, a display listener, an optional IM listener and
 * a keyboard monitor, and dismiss releases them. The back key goes to the page's JS while
 * isBackUrl holds; otherwise it cancels the dialog. A lifecycle callback on the owner's
 * application rebuilds or unregisters the keyboard monitor on resume and pause. A load error swaps
 * the web view for an error view whose click retries the url.
 */
package com.mivaria.operate.extension.index;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.mivaria.operate.account.UserProvider;
import com.mivaria.operate.api.IOperateNative;
import com.mivaria.operate.api.TheeOperate;
import com.mivaria.operate.component.web.BasicJsInterface;
import com.mivaria.operate.component.web.KeyboardMonitor;
import com.mivaria.operate.extension.fab.FabController;
import com.mivaria.operate.im.ChatJsInterface;
import com.mivaria.operate.im.port.api.PushResult;
import com.mivaria.operate.im.port.spi.OnMessageReceiverListener;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.recharge.ApiRecharge;
import com.mivaria.operate.support.AlChecker;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.app.AbsDialog;
import com.mivaria.operate.support.app.HtmlDialog;
import com.mivaria.operate.support.component.ActivityLifecycle;
import com.mivaria.operate.support.component.webview.AlWebView;
import com.mivaria.operate.support.network.NetworkContext;

import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class UserCenterDialog extends HtmlDialog implements Observer {

    public BroadcastReceiver receiver;
    public BasicJsInterface basicJsInterface;
    public ChatJsInterface chatJsInterface;
    /**
     * This stays true until the first progress update, so the placeholder is shown exactly once
     * per dialog.
     */
    public boolean loadPending = true;
    public KeyboardMonitor keyboardMonitor;
    public UserCenterNewHandler.CustomDisplayListener displayListener;
    public OnMessageReceiverListener imListener;
    /**
     * This is set true in setupWebView and false in onUrlError or through setPageLoaded. isBackUrl
     * requires it, so after a load error the back key no longer goes to the page.
     */
    public boolean pageLoaded;

    public UserCenterDialog(Activity ownerActivity, String url) {
        super(ownerActivity, url, 2, new AbsDialog.Builder()
                .layout(Res.layout("thee_ope_uc_dialog"))
                .width(WindowManager.LayoutParams.MATCH_PARENT)
                .transition(Res.style("thee.Operate.Anim.New.UserCenterDialog"))
                .theme(Res.style("thee.Operate.UserCenterDialog.Theme"))
                .cancelable(true));
        // The owner activity is read back through getOwnerActivity for every registration and
        // unregistration in this class.
        setOwnerActivity(ownerActivity);
    }

    @Override
    public void dismiss() {
        // Each listener registered in show, and the lifecycle callback of setupWebView, is released
        // here. The keyboard monitor is unregistered, but the field is kept.
        OperateProvider.getInstance().removeObserver(this);
        if (imListener != null) {
            OperateProvider.getInstance().getInstantMessage().removeMessageListener(imListener);
        }
        if (getOwnerActivity() != null) {
            getOwnerActivity().getApplication().unregisterActivityLifecycleCallbacks(lifecycleCallback);
        }
        UserCenterNewHandler.unregisterCloseReceiver(getOwnerActivity(), receiver);
        super.dismiss();
        // Network and display listeners are released after super.dismiss, using the same owner
        // activity they were registered with.
        NetworkChange.unregister(getOwnerActivity());
        UserCenterNewHandler.unregisterDisplayListener(getOwnerActivity(), displayListener);

        // A later show replaces this monitor through initKeyboardMonitor.
        if(null != keyboardMonitor) {
            keyboardMonitor.unregister();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        if (window != null) {
            UserCenterNewHandler.applyFullscreenFlags(window);
            // The dialog window is forced to hardware acceleration.
            window.setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                    WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Dialog dispatch hands the key to the listener set in setupWebView first. That listener
        // consumes ACTION_DOWN when isBackUrl is true, so the page branch here runs only if that
        // check changes in between. Both branches return true, so default dialog back handling
        // never runs.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (isBackUrl()) {
                // let the page handle the back press
                webView.invokeJsMethod("fabJsApi.onBackPressed");
            } else {
                cancel();
                // Closing by back also drops USER_CENTER from the FAB controller's show sources.
                OperateProvider.getInstance().getFabController().removeShowSource(FabController.ShowSource.USER_CENTER);
            }

            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The web view's resume and pause follow the dialog's start and stop.
        webView.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
        webView.onPause();
    }

    @Override
    public void onUrlError(String url, String error) {
        super.onUrlError(url, error);
        final View container = findViewById(Res.id("thee_ope_id_container"));
        // The error container replaces the web view and placeholder. pageLoaded is cleared so back
        // presses cancel the dialog instead of going to the page.
        container.setVisibility(View.VISIBLE);
        webView.setVisibility(View.GONE);
        UserCenterNewHandler.setPlaceholderVisibility(UserCenterDialog.this, View.GONE);
        pageLoaded = false;

        errorView.findViewById(Res.id("thee_webview_error_view_container"))
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Without a valid network the click does nothing, and the error view stays
                        // visible.
                        if (!AlChecker.isNetworkValid()) {
                            return;
                        }

                        UserCenterNewHandler.setPlaceholderVisibility(UserCenterDialog.this, View.VISIBLE);
                        webView.setVisibility(View.VISIBLE);
                        errorView.setVisibility(View.GONE);
                        container.setVisibility(View.GONE);
                        // The retry reloads the dialog's own url, not the last entry url of the
                        // web view.
                        webView.reloadUrl(UserCenterDialog.this.url);
                    }
                });
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if(hasFocus) {
            // The width stretch applies only when the game runs in landscape.
            if (TheeOperate.getOptions().isPortrait()) {
                return;
            }
            // stretch the web view to full width in landscape
            webView.post(new Runnable() {
                @Override
                public void run() {
                    // The cast requires the web view's parent to be a RelativeLayout; any other
                    // parent would throw ClassCastException.
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) webView.getLayoutParams();
                    params.width = RelativeLayout.LayoutParams.MATCH_PARENT;
                    webView.setLayoutParams(params);
                }
            });
        }
    }

    @Override
    public void setupWebView() {
        super.setupWebView();

        webView.setTransparent();
        Activity activity = getOwnerActivity();
        // The bridge is kept in a field because every keyboard monitor created later uses it as
        // its change listener.
        this.basicJsInterface = new BasicJsInterface(activity, webView);
        webView.addJsInterface(this.basicJsInterface, "basicNativeApi");

        if (activity != null) {
            // The callback is registered on the whole application and removed in dismiss.
            activity.getApplication().registerActivityLifecycleCallbacks(lifecycleCallback);
        }

        // The chat bridge exists only when IM is enabled. The IM listener from show checks it for
        // null before dispatching.
        if (OperateProvider.getInstance().getConfigModel().imConfig.isEnabled()) {
            this.chatJsInterface = new ChatJsInterface(webView);
            webView.addJsInterface(chatJsInterface, "ssbq_chat");
        }

        Window window = getWindow();
        if (window != null) {
            AlWebView alWebView = this.webView;
            // The user-center bridge is given the window's decor view.
            UserCenterJsInterface jsInterface = new UserCenterJsInterface(activity, alWebView, window.getDecorView());
            alWebView.addJsInterface(jsInterface, "fabNativeApi");
        }
        IOperateNative thee_operate_jsb = OperateProvider.getInstance().getDllHelper().newImplNative(webView);
        // The bridge is registered under the name the object itself reports.
        webView.addJsInterface(thee_operate_jsb, thee_operate_jsb.name());

        webView.setWebChromeClient(new AlWebView.BaseWebChromeClient(webView) {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // show the placeholder once, on the first progress update
                if (loadPending) {
                    UserCenterNewHandler.setPlaceholderVisibility(UserCenterDialog.this, View.VISIBLE);
                    loadPending = false;
                }
            }
        });

        webView.setMediaPlaybackRequiresUserGesture();

        // The flag is set at setup time, before any page has finished loading.
        pageLoaded = true;

        setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Only ACTION_DOWN is checked, so the matching ACTION_UP returns false.
                if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
                        && event.getAction() == KeyEvent.ACTION_DOWN) {
                    AlLog.v("### intercept back key pressed event");
                    if (isBackUrl()) {
                        // let the page's js handle the back key

                        webView.invokeJsMethod("fabJsApi.onBackKeyEvent");
                        // consume back key event,
                        AlLog.v("### consume this event on js/html this time");
                        return true;
                    }
                }
                return false;
            }
        });
    }

    @Override
    public void show() {
        super.show();
        UserCenterNewHandler.layoutDialog(this);
        OperateProvider.getInstance().addObserver(this);
        // The receiver is stored so dismiss can unregister this same instance.
        receiver = UserCenterNewHandler.registerCloseReceiver(getOwnerActivity(), this);
        NetworkChange.register(getOwnerActivity(), new NetworkChange.NetStateChangeObserver() {
            @Override
            public void onNetStateChanged(String mobileNetworkType) {
                if (webView != null) {
                    // The network type string is passed as the argument of the JS call.
                    webView.invokeJsMethod("fabJsApi.networkChange", mobileNetworkType);
                }
            }
        });
        UserCenterNewHandler.applyNotchLayout(getWindow());
        UserCenterNewHandler.registerDisplayListener(getOwnerActivity(),
                displayListener = new UserCenterNewHandler.CustomDisplayListener() {
                    @Override
                    public void onDisplayChanged(int displayId) {
                        super.onDisplayChanged(displayId);

                        // The layout is reapplied only while the owner activity is still valid.
                        if (AlChecker.isActivityValid(getOwnerActivity())) {
                            UserCenterNewHandler.applyNotchLayout(getWindow());
                        }
                    }
                });

        if (webView != null) {
            // A recorded payment is reported to the page once, then reset, so a later show does
            // not report it again.
            if (ApiRecharge.getInstance().isPaid()) {
                webView.invokeJsMethod("fabJsApi.onRecharge");
                ApiRecharge.getInstance().resetPaid();
            }
        }
        if (OperateProvider.getInstance().getConfigModel().imConfig.isEnabled()) {
            imListener = new OnMessageReceiverListener() {
                @Override
                public void onMessageReceived(List<PushResult> results) {
                    if (chatJsInterface != null) {
                        // Each message's content goes to the chat bridge in list order; an empty
                        // list sends nothing.
                        for (PushResult msg : results) {
                            chatJsInterface.dispatchMessage(msg.getContent());
                        }
                    }
                }
            };
            // The IM listener added on show is removed in dismiss.
            OperateProvider.getInstance().getInstantMessage().addMessageListener(imListener);
        }
        initKeyboardMonitor();
    }

    public final void initKeyboardMonitor() {
        // No monitor is created while the dialog has no window. Each call replaces the field with
        // a new monitor.
        if (null != getWindow()) {
            keyboardMonitor = new KeyboardMonitor(getWindow(), false);
            keyboardMonitor.setOnChangedListener(basicJsInterface);
        }
    }
    @Override
    public void update(Observable o, Object arg) {
        // Only LoginStatus arguments are handled. onLogin first notifies the page, and every
        // LoginStatus value hides the user center.
        if (arg instanceof UserProvider.LoginStatus) {
            UserProvider.LoginStatus loginStatus = (UserProvider.LoginStatus) arg;
            if (webView != null && loginStatus == UserProvider.LoginStatus.onLogin) {
                webView.invokeJsMethod("fabJsApi.onUserChange");
            }
            UserCenterNewHandler.hideUserCenter(getOwnerActivity());
        }
    }

    /**
     * This callback receives events for every activity of the application. The portrait branch
     * acts only for the owner activity, while the landscape branch and onActivityPaused act for
     * any activity.
     */
    public final ActivityLifecycle lifecycleCallback = new ActivityLifecycle() {
        @Override
        public void onActivityResumed(Activity activity) {
            super.onActivityResumed(activity);
            Window window = getWindow();
            if(TheeOperate.getOptions().isPortrait()) {
                if (activity == getOwnerActivity() && window != null
                    && null != keyboardMonitor
                    && keyboardMonitor.isKeyboardVisible()) {
                    AlLog.v("[IMM] %s, %s", keyboardMonitor.isKeyboardVisible(), keyboardMonitor.getBaseHeight());
                    keyboardMonitor.unregister();
                    // getBaseHeight is read from the old monitor before the field is reassigned,
                    // so the new monitor keeps the previous baseline height.
                    keyboardMonitor = new KeyboardMonitor(window, keyboardMonitor.getBaseHeight());
                    keyboardMonitor.setOnChangedListener(basicJsInterface);
                }
            } else {
                initKeyboardMonitor();
            }

            // The notch layout is reapplied on every activity resume.
            UserCenterNewHandler.applyNotchLayout(getWindow());
        }
        @Override
        public void onActivityPaused(Activity activity) {
            super.onActivityPaused(activity);
            if(null != keyboardMonitor) {
                keyboardMonitor.unregister();
            }
        }
    };

    /**
     * super is not called, so the parent's detach handling never runs for this dialog.
     */
    @Override
    public void onDetachedFromWindow() {
        // intentionally does nothing
    }

    public void loadBlank() {
        if (webView != null) {
            // This replaces the current page with an empty one without closing the dialog.
            webView.loadUrl("about:blank");
        }
    }

    public boolean isBackUrl() {
        if (webView == null) {
            return false;
        }
        // The dialog url is mapped through the recovery lookup and compared with the web view's
        // entry url. For example, if the lookup gives X, the entry url is X and pageLoaded is
        // true, the result is true and the back key goes to the page's JS.
        String bkUrl = NetworkContext.recovery().lookup(url);
        String prevUrl = webView.getEntryUrl();
        AlLog.v("******: bkUrl: %s, prevUrl: %s", bkUrl, prevUrl);

        return prevUrl.equals(bkUrl)
                // pageLoaded is cleared when the page fails to load
                && pageLoaded;
    }

    public void setPageLoaded(boolean pageLoaded) {
        this.pageLoaded = pageLoaded;
    }
}
