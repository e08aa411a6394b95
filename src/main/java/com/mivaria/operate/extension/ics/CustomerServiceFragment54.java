/*
 * Full-screen web page for the kf customer service that keeps its content above the soft keyboard
 * and the navigation bar. setupWebView adds the JavaScript bridges, the back button and a global
 * layout listener on the activity's fragment container. Each layout pass runs adjustLayout, which
 * resizes the container from the visible window frame. Back asks for confirmation, tells the page
 * to close its session, then closes the fragment; onDestroyView removes the listener.
 */
package com.mivaria.operate.extension.ics;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Rect;
import android.net.Uri;
import android.view.View;
import android.view.ViewTreeObserver;
import android.webkit.JavascriptInterface;
import android.widget.FrameLayout;

import com.mivaria.operate.api.TheeOperate;
import com.mivaria.operate.component.HtmlFullScreenBackGameFragment;
import com.mivaria.operate.component.VirtualKey;
import com.mivaria.operate.component.web.BasicJsInterface;
import com.mivaria.operate.support.AlChecker;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.app.AbsDialog;
import com.mivaria.operate.support.app.ConfirmDialog;
import com.mivaria.operate.support.app.Navigation;

public class CustomerServiceFragment54 extends HtmlFullScreenBackGameFragment {
    public View containerView;
    public FrameLayout.LayoutParams contentParams;
    /**
     * -1 means not yet measured; getVirtualKeyHeight fills it and onResume resets it.
     */
    public int virtualKeyHeight = -1;
    /**
     * Visible height at the last adjustment, so repeated layout passes with no change do nothing.
     */
    public int lastHeight;
    public ViewTreeObserver.OnGlobalLayoutListener layoutListener;

    @Override
    public boolean isBackToGameEnabled() {
        return true;
    }

    public class CustomerServiceInterface {
        private CustomerServiceInterface() {}

        @JavascriptInterface
        public void browserByIntent(String url) {
            try {
                if (!url.startsWith("http://") && !url.startsWith("https://"))
                    url = "http://" + url;
                Uri uri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            } catch (Throwable throwable) {
                AlLog.e(throwable, "this is a customer exception: %s", throwable.getMessage());
            }
        }
    }

    @Override
    public int getLayoutId() {
        return Res.layout("thee_ope_support_fragment_html");
    }

    @Override
    public void setupWebView() {
        super.setupWebView();

        // Reads the model CustomerProvider stored before launching this page; "port" locks the
        // page to portrait.
        if ("port".equals(CustomerProvider.getInstance().getModel().orientation)) {
            setOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        webView.addJsInterface(new CustomerServiceInterface(), "customerService");
        webView.addJsInterface(new BasicJsInterface(getActivity(), webView), "basicNativeApi");

        View navigation = findViewById(Res.id("thee_navigation_bar"));
        if (null != navigation) {
            // The bar's back button goes through onBackPressed, so it also asks for confirmation.
            new Navigation(navigation).backAction(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
        }

        observeLayout();
    }

    public void observeLayout() {
        if (!AlChecker.isActivityValid(getActivity())) {
            return;
        }

        // The container belongs to the activity, not to this fragment's view; the cast below needs
        // its layout params to be FrameLayout params.
        containerView = getActivity().findViewById(Res.id("thee_ope_fragment_container"));
        if (containerView != null) {
            containerView.getViewTreeObserver()
                    .addOnGlobalLayoutListener(layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            adjustLayout();
                        }
                    });

            contentParams = (FrameLayout.LayoutParams) containerView.getLayoutParams();
        }
    }

    public final int getVirtualKeyHeight() {
        if (virtualKeyHeight == -1) {
            virtualKeyHeight = VirtualKey.getNavigationBarHeight(false, getContext());
        }
        return virtualKeyHeight;
    }

    public final void adjustLayout() {
        Rect rect = new Rect();
        containerView.getWindowVisibleDisplayFrame(rect);
        // Visible height of the window, which shrinks when the soft keyboard covers part of it.
        int newHeight = rect.bottom - rect.top;
        if (newHeight == lastHeight) {
            return;
        }

        int rootHeight = containerView.getRootView().getHeight();
        int heightDiff = rootHeight - newHeight;
        // A loss of more than a quarter of the root height is taken as the keyboard. Example: root
        // 1920 and visible 1000 give a difference of 920, above 480, so the container gets height
        // 1000; visible 1800 gives 120 and takes the other branch.
        if (heightDiff > rootHeight / 4) {
            // Visible height is smaller,the keyboard is shown.
            contentParams.height = rootHeight - heightDiff;
        } else if (AlChecker.isActivityValid(getActivity())) {
            // Visible height is bigger,the keyboard is hidden.
            if (getActivity().findViewById(android.R.id.navigationBarBackground) != null
                    && getActivity().getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                    && (getActivity().getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_BEHIND
                    || TheeOperate.getOptions().isPortrait())) {
                // The navigation bar height is subtracted only when its background view exists,
                // the requested orientation is not landscape, and it is not behind unless the
                // options ask for portrait; otherwise the container takes the full root height.
                contentParams.height = rootHeight - getVirtualKeyHeight();
            } else {
                contentParams.height = rootHeight;
            }
        }

        // Also runs when the activity is no longer valid; the height is then left unchanged, but
        // lastHeight still takes the new value.
        containerView.requestLayout();
        lastHeight = newHeight;
    }

    @Override
    public boolean onBackPressed() {
        // Back is always consumed: confirm runs the page's closeByWindow script and then closes
        // the fragment, while cancel only dismisses the dialog.
        AbsDialog dialog = new ConfirmDialog(getActivity(), new AbsDialog.Builder()
                .positiveButton(Res.string("thee_action_confirm"),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                webView.loadUrl("javascript:window.IM.SDKServer.closeByWindow()");
                                closeFragment();
                            }
                        })
                .title(Res.string("thee_ope_customer_54_return_title"))
                .negativeButton(Res.string("thee_action_cancel"),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
        );
        dialog.show();
        return true;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The container is the activity's: its listener goes with this page's view.
        if (containerView != null) {
            containerView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
        }
    }

    @Override
    public void onResume() {
        // Recompute the virtual key height on the next layout.
        virtualKeyHeight = -1;

        // The new layout pass reaches adjustLayout, which still returns early unless the visible
        // height changed.
        if (containerView != null) {
            containerView.requestLayout();
        }
        super.onResume();
    }
}
