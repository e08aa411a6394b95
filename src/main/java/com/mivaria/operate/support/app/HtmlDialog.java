/*
 * Shows a web page inside a dialog, with an optional navigation bar chosen by navigationStyle.
 * initViews builds the navigation and then installs a web client that, after each page load,
 * switches the back control between stepping through web history and closing the dialog. It then
 * loads the URL with this dialog acting as the error handler. On a load error, a lazily inflated
 * error view replaces the web view, offering tap-to-reload and a shortcut to system settings;
 * detaching from the window destroys the native WebView.
 */
package com.mivaria.operate.support.app;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.view.ViewStub;
import android.webkit.WebView;

import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.component.webview.AlWebClient;
import com.mivaria.operate.support.component.webview.AlWebView;
import com.mivaria.operate.support.component.webview.UrlErrorHandler;
import com.mivaria.operate.support.component.webview.UrlInterceptor;

/**
 * Html Dialog.
 */
public class HtmlDialog extends AbsDialog implements UrlErrorHandler {

    public final String url;
    /**
     * Style 0 shows a bar outside the content carrying the title, style 1 shows a bar inside with
     * no title, and any other value shows no bar and puts the title on the dialog itself.
     */
    public final int navigationStyle;

    public Navigation navigation;
    public AlWebView webView;
    /**
     * Inflated from its stub on the first error and reused afterwards.
     */
    public View errorView;

    public HtmlDialog(Activity activity, String url, int navigationStyle, Builder builder) {
        super(activity, builder);

        this.url = url;
        this.navigationStyle = navigationStyle;
    }

    @Override
    public void initViews() {
        setupWebView();
    }

    public void setupWebView() {
        // Navigation must exist before the client is installed, because onPageFinished rebinds its
        // actions.
        navigation = createNavigation();

        webView = (AlWebView) findViewById(Res.id("thee_webview_parent"));
        webView.setWebViewClient(new AlWebClient(getContext(), webView) {
            @Override
            public void onPageFinished(WebView view, String url) {
                // When the web view can go back, back steps through page history and a separate
                // close action dismisses the dialog; otherwise back itself closes the dialog.
                if (webView.allowGoBack(url)) {
                    getNavigation(HtmlDialog.this)
                            .backAction(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    webView.goBack();
                                }
                            }).closeAction(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    closeDialog();
                                }
                            });
                } else {
                    refreshBackAction(HtmlDialog.this);
                }
                super.onPageFinished(view, url);
            }
        });

        // Loading starts only after the client is set, so the first page's onPageFinished is
        // already handled.
        webView.loadUrl(url, this, getInterceptors());
    }

    /**
     * Empty by default; subclasses return interceptors that are handed to loadUrl.
     */
    public UrlInterceptor[] getInterceptors() {
        return new UrlInterceptor[]{

        };
    }

    /**
     * For styles other than 0 and 1, the builder title goes on the dialog and a Dummy navigation
     * is returned, so later backAction calls still have an object to act on; when both title and
     * titleRes are set, titleRes is applied last and wins.
     */
    public final Navigation createNavigation() {
        int style = navigationStyle;
        // styles 0 and 1 show a navigation bar, any other style uses the dialog title
        boolean hasBar = style == 0 || style == 1;
        if (!hasBar) {
            CharSequence title = builder.title;
            if (title != null) {
                setTitle(title);
            }
            if (builder.titleRes > 0) {
                setTitle(builder.titleRes);
            }
            return new Navigation.Dummy(getContext());
        }

        boolean inside = style == 1;
        ViewStub v = (ViewStub) findViewById(inside
                ? Res.id("thee_webview_stub_inside_nav")
                : Res.id("thee_webview_stub_outside_nav"));
        // A ViewStub leaves the hierarchy once inflated, so this lookup works only on the first
        // call for a given dialog.
        v.inflate();
        Navigation nav = new Navigation(findViewById(Res.id("thee_navigation_bar")));

        if (!inside) {
            CharSequence title = builder.title;
            if (title != null) {
                nav.title(title);
            }
            if (builder.titleRes > 0) {
                nav.title(builder.titleRes);
            }
        }

        return nav;
    }

    public final void bindBackAction() {
        navigation.backAction(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeDialog();
            }
        });
    }

    /**
     * Static accessors used from the anonymous web client to reach this dialog's navigation.
     */
    public static Navigation getNavigation(HtmlDialog dialog) {
        return dialog.navigation;
    }

    public static void refreshBackAction(HtmlDialog dialog) {
        dialog.bindBackAction();
    }

    public void closeDialog() {
        dismiss();
    }

    /**
     * Undoes onUrlError's swap; it relies on errorView having been inflated, which holds because
     * only the error view's click listener calls it.
     */
    public void reloadPage() {
        webView.setVisibility(View.VISIBLE);
        errorView.setVisibility(View.GONE);
        webView.reloadUrl(url);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Only the inner native WebView, found by id inside the AlWebView wrapper, is destroyed,
        // after the dialog has left the window.
        WebView webView = (WebView) this.webView.findViewById(Res.id("thee_native_webview"));
        if (webView != null) {
            webView.destroy();
        }
    }

    @Override
    public void onUrlError(String failingUrl, String errorString) {
        if (errorView == null) {
            ViewStub viewStub = (ViewStub) findViewById(Res.id("thee_webview_stub_error_view"));
            errorView = viewStub.inflate();
        }

        errorView.setVisibility(View.VISIBLE);
        webView.setVisibility(View.GONE);
        // Back is rebound to close the dialog, since the page history is hidden together with the
        // web view.
        bindBackAction();

        errorView.findViewById(Res.id("thee_webview_error_view_container"))
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        reloadPage();
                    }
                });

        errorView.findViewById(Res.id("thee_webview_error_view_header"))
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The header opens system settings, which lets the user reach connectivity
                        // options before retrying.
                        getContext().startActivity(new Intent(Settings.ACTION_SETTINGS));
                    }
                });
    }

    public void addJsInterface(Object jsInterface, String name) {
        // The view is looked up here so that a JS interface can be added even before setupWebView
        // has assigned the field.
        webView = (AlWebView) findViewById(Res.id("thee_webview_parent"));
        webView.addJsInterface(jsInterface, name);
    }
}
