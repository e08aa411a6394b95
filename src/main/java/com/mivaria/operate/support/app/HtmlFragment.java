/*
 * A fragment that hosts a web page, either embedded in an AbsActivity or shown as a dialog through
 * the dialog support inherited from AbsFragment. onCreate reads the arguments that the nested
 * Creator writes: URL, progress style, navigation style and title. initViews builds the
 * navigation, web client and file-choosing chrome client, and onViewCreated then loads the URL
 * with this fragment as error handler. After each page load the back control is rebound to web
 * history or to closing, load errors swap in a retry view, and onDestroy destroys the native
 * WebView. Creator can start the fragment in an AbsActivity, show it as a dialog, or add or
 * replace it in the current AbsActivity.
 */
package com.mivaria.operate.support.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewStub;
import android.view.Window;
import android.webkit.WebView;

import com.mivaria.operate.support.AlContext;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.component.webview.AlWebClient;
import com.mivaria.operate.support.component.webview.AlWebView;
import com.mivaria.operate.support.component.webview.FileChooseWebChromeClient;
import com.mivaria.operate.support.component.webview.UrlErrorHandler;
import com.mivaria.operate.support.component.webview.UrlInterceptor;

/**
 * Html Fragment.
 */
public class HtmlFragment extends AbsFragment implements UrlErrorHandler {

    /**
     * Argument keys written by Creator and read by readArguments and createNavigation.
     */
    public static final String KEY_ENTRY_URL = "HtmlFragment.KEY_ENTRY_URL";
    public static final String KEY_NAVIGATION = "HtmlFragment.KEY_NAVIGATION";

    public String url;
    public AlWebView webView;
    public FileChooseWebChromeClient fileChooser;
    /**
     * 0 unless the arguments carry AlWebView.KEY_PROGRESS_STYLE; applied in setupWebView.
     */
    public int progressStyle;
    public Navigation navigation;
    public View errorView;

    @Override
    public int getLayoutId() {
        return Res.layout("thee_ope_support_fragment_html");
    }

    /**
     * Never consumes the press, so AbsActivity falls through to the default back handling.
     */
    @Override
    public boolean onBackPressed() {
        return false;
    }

    /**
     * Always returns true; with no arguments url stays null and progressStyle stays 0, while
     * arguments lacking the URL key give an empty string.
     */
    @Override
    public boolean readArguments() {
        Bundle args = getArguments();
        if (args != null) {
            progressStyle = args.getInt(AlWebView.KEY_PROGRESS_STYLE, 0);
            url = args.getString(KEY_ENTRY_URL, "");
        }
        return true;
    }

    @Override
    public void initViews() {
        setupWebView();
    }

    public void setupWebView() {
        // Navigation is created first because the client's onPageFinished rebinds its actions.
        navigation = createNavigation();

        webView = (AlWebView) findViewById(Res.id("thee_webview_parent"));
        webView.setProgressStyle(progressStyle);

        webView.setWebViewClient(new AlWebClient(getContext(), webView) {
            @Override
            public void onPageFinished(WebView view, String u) {
                // When history allows going back, back navigates the page and a close action
                // closes the fragment; otherwise back closes it.
                if (webView.allowGoBack(u)) {
                    navigation.backAction(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            webView.goBack();
                        }
                    }).closeAction(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            closeFragment();
                        }
                    });
                } else {
                    refreshBackAction(HtmlFragment.this);
                }
                super.onPageFinished(view, u);
            }
        });

        // The chooser doubles as the chrome client, and onActivityResult forwards picker results
        // to it.
        fileChooser = new FileChooseWebChromeClient(this, webView);
        webView.setWebChromeClient(fileChooser);
    }

    /**
     * Empty by default; subclasses supply interceptors used in onViewCreated.
     */
    public UrlInterceptor[] getInterceptors() {
        return new UrlInterceptor[]{

        };
    }

    public final Navigation createNavigation() {
        Bundle args = getArguments();
        // With no arguments at all the style is 2, meaning no bar, but with arguments that lack
        // the key it defaults to 0, an outside bar with a title.
        int style = args != null
                ? getArguments().getInt(KEY_NAVIGATION, 0)
                : 2;
        // styles 0 and 1 show a navigation bar, any other style has none
        boolean hasBar = style == 0 || style == 1;
        if (!hasBar) {
            return new Navigation.Dummy(getContext());
        }

        boolean inside = style == 1;
        ViewStub v = (ViewStub) findViewById(inside
                ? Res.id("thee_webview_stub_inside_nav")
                : Res.id("thee_webview_stub_outside_nav"));
        v.inflate();
        // The navigation wraps rootView rather than the inflated bar, so it can reach the bar's
        // views wherever the stub placed them.
        Navigation nav = new Navigation(rootView);

        String title = getFragmentTitle();
        // Only style 0 shows a title; style 1's inner bar never does, and an empty title is
        // skipped.
        if (style == 0 && !TextUtils.isEmpty(title)) {
            nav.title(title);
        }
        return nav;
    }

    public final void bindBackAction() {
        navigation.backAction(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeFragment();
            }
        });
    }

    public static void refreshBackAction(HtmlFragment f) {
        f.bindBackAction();
    }

    /**
     * In dialog mode the dialog is dismissed; when embedded, finishFragment runs instead.
     */
    public void closeFragment() {
        if (getDialog() != null) {
            this.dismiss();
        } else {
            finishFragment();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Requires setupWebView to have created fileChooser before any result arrives.
        fileChooser.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Arguments are read before the view exists so url and progressStyle are ready for
        // setupWebView; the style call themes the dialog when the fragment is shown as one.
        readArguments();
        setStyle(DialogFragment.STYLE_NORMAL, AlContext.activityTheme());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Not cancelable, so back and outside touches do not dismiss the dialog; only the
        // navigation actions close it.
        dialog.setCancelable(false);

        Window window = dialog.getWindow();
        if (window != null) {
            window.setWindowAnimations(AlContext.options().dialogAnim);
        }

        return dialog;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (webView != null) {
            // Only the inner native WebView inside the AlWebView wrapper is destroyed.
            WebView webView = (WebView) this.webView.findViewById(Res.id("thee_native_webview"));
            if (webView != null) {
                webView.destroy();
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cleared so that a recreated view inflates a fresh error view from its own stub instead
        // of keeping the old hierarchy's view.
        errorView = null;
    }

    @Override
    public void onUrlError(String failingUrl, String description) {
        // Inflated once per view and reused for repeated errors.
        if (errorView == null) {
            ViewStub viewStub = (ViewStub) findViewById(Res.id("thee_webview_stub_error_view"));
            errorView = viewStub.inflate();
        }

        errorView.setVisibility(View.VISIBLE);
        webView.setVisibility(View.GONE);
        // Back is rebound to closing, since page history is hidden along with the web view.
        bindBackAction();

        errorView.findViewById(Res.id("thee_webview_error_view_container"))
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Retry restores the web view and reloads the original entry URL, not the
                        // page that failed.
                        webView.setVisibility(View.VISIBLE);
                        errorView.setVisibility(View.GONE);
                        webView.reloadUrl(url);
                    }
                });

        errorView.findViewById(Res.id("thee_webview_error_view_header"))
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startActivity(new Intent(Settings.ACTION_SETTINGS));
                    }
                });
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Relies on setupWebView having already assigned webView during initViews.
        webView.loadUrl(url, this, getInterceptors());
    }

    /**
     * Replaces the client installed in setupWebView with one that repeats its back and close logic
     * and also reports every page start to the listener with AlResult.OK; it does nothing if the
     * web view is not built yet or the listener is null.
     */
    public void setPageStartedListener(final AlListener<Void> listener) {
        if (webView != null && listener != null) {
            webView.setWebViewClient(new AlWebClient(getContext(), webView) {
                @Override
                public void onPageFinished(WebView view, String url) {
                    if (webView.allowGoBack(url)) {
                        navigation.backAction(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                webView.goBack();
                            }
                        }).closeAction(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                closeFragment();
                            }
                        });
                    } else {
                        HtmlFragment.refreshBackAction(HtmlFragment.this);
                    }
                    super.onPageFinished(view, url);
                }

                @Override
                public void onPageStarted(WebView wv, String u, Bitmap favicon) {
                    super.onPageStarted(wv, u, favicon);
                    listener.onFinished(AlResult.OK);
                }
            });
        }
    }

    /**
     * Fluent creator.
     */
    public static Creator Creator() {
        return new Creator();
    }

    public static class Creator {

        /**
         * Defaults to HtmlFragment; clazz() lets a subclass receive the same arguments.
         */
        public Class<? extends HtmlFragment> fragmentClass;
        public final Bundle args;
        public int orientation;

        public Creator() {
            // -1 matches AbsActivity's sentinel for leaving the orientation unchanged.
            this.orientation = -1;
            this.fragmentClass = HtmlFragment.class;
            this.args = new Bundle();
        }

        public Creator clazz(Class<? extends HtmlFragment> cls) {
            this.fragmentClass = cls;
            return this;
        }

        public Creator title(String s) {
            // The String and Integer overloads share one key, so whichever is called last wins.
            args.putString("AbsFragment.KEY_FRAGMENT_TITLE", s);
            return this;
        }

        public Creator title(Integer id) {
            args.putInt("AbsFragment.KEY_FRAGMENT_TITLE", id);
            return this;
        }

        public Creator orientation(int o) {
            this.orientation = o;
            return this;
        }

        public Creator url(String s) {
            args.putString(KEY_ENTRY_URL, s);
            return this;
        }

        public Creator progress(int style) {
            args.putInt(AlWebView.KEY_PROGRESS_STYLE, style);
            return this;
        }

        public Creator navigation(int style) {
            args.putInt(KEY_NAVIGATION, style);
            return this;
        }

        public AbsFragment create() {
            return AbsFragment.create(this.fragmentClass, this.args);
        }

        public void start(Activity activity, Class<? extends AbsActivity> cls) {
            start(activity, AlContext.activityTheme(), cls);
        }

        /**
         * The same bundle is handed to the Launcher, which passes it through to AbsActivity, which
         * then creates fragmentClass by name and sets the bundle as its arguments.
         */
        public void start(Activity activity, int theme, Class<? extends AbsActivity> cls) {
            AbsActivity.Launcher(activity, cls)
                    .fragment(fragmentClass)
                    .theme(theme)
                    .orientation(orientation)
                    .args(args)
                    .start();
        }

        /**
         * Shows a new instance as a dialog, tagged with the fragment class name.
         */
        public void show(FragmentActivity a) {
            create().show(a.getSupportFragmentManager(), fragmentClass.getName());
        }

        /**
         * Does nothing unless the activity is an AbsActivity; the same holds for replace.
         */
        public void add(FragmentActivity a) {
            if (a instanceof AbsActivity) {
                ((AbsActivity) a).addFragment(create());
            }
        }

        public void replace(FragmentActivity a, boolean add) {
            if (a instanceof AbsActivity) {
                ((AbsActivity) a).replaceFragment(create(), add);
            }
        }
    }
}
