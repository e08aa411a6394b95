/*
 * Central switch for cutout handling. It decides whether compatibility is active and, when it is,
 * applies cutout layout modes and pushes app views below the status bar. impl is null below API
 * 28, so callers check it or isCompatActive before use. refreshCutout probes the current activity:
 * it stores a measured width in cutoutWidth when the compat option is on, or only updates
 * AndroidPImpl.hasCutout otherwise, then refreshes VirtualKey's navigation state. applyWindow uses
 * the stored width and the flags to offset a title bar or web view containers by the cached status
 * bar height.
 */
package com.mivaria.operate.component.notch;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.mivaria.operate.api.TheeOperate;
import com.mivaria.operate.component.VirtualKey;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.support.AlChecker;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.Res;

public class NotchScreenCompat {
    /**
     * Initialized first during class setup through createImpl, and null below API 28.
     */
    public static final AndroidPImpl impl = createImpl();
    public static int cutoutWidth = 0;
    public static int statusBarHeight = 0;
    /**
     * With a detected cutout, forcing makes compatibility active even when the options leave it
     * off.
     */
    public static boolean forceCompat = false;

    public static void applyActivity(Activity activity) {
        if (isCompatActive()) {
            impl.applyActivity(activity);
        }
    }

    public static void applyLayoutParams(WindowManager.LayoutParams params) {
        if (isCompatActive()) {
            impl.applyLayoutParams(params);
        }
    }

    public static void applyDialog(Dialog dialog) {
        if (isCompatActive()) {
            impl.applyDialog(dialog);
        }
    }

    /**
     * Only windows whose activity the support helper's isPort accepts get offsets.
     */
    public static void applyActivityWindow(Activity activity) {
        if (com.mivaria.operate.support.app.NotchScreenCompat.isPort(activity)) {
            applyWindow(activity.getWindow());
        }
    }

    public static void applyDialogWindow(Dialog dialog) {
        if (com.mivaria.operate.support.app.NotchScreenCompat.isPort(dialog.getOwnerActivity())) {
            applyWindow(dialog.getWindow());
        }
    }

    public static void setForceCompat(boolean force) {
        NotchScreenCompat.forceCompat = force;
    }

    public static boolean hasDeviceCutout() {
        return AndroidPImpl.hasCutout;
    }

    /**
     * The probe is asynchronous, so the navigation update below runs with the previously stored
     * cutoutWidth, and the new width only lands when the listener fires. Nothing happens if the
     * provider's activity is not valid.
     */
    public void refreshCutout() {
        Activity activity = OperateProvider.getInstance().getActivity();
        if (AlChecker.isActivityValid(activity)) {
            if (isCompatEnabled()) {
                queryCutoutWidth(activity, new AlListener<Integer>() {
                    @Override
                    public void onFinished(AlResult<Integer> result) {
                        // A BAD result leaves the previous width in place.
                        if (result.success()) {
                            setCutoutWidth(result.data());
                        }
                    }
                });
            } else {
                probeCutout(activity);
            }

            //更新导航栏信息
            VirtualKey.updateNavigationState(activity);
        }
    }

    public static int setCutoutWidth(int cutoutWidth) {
        NotchScreenCompat.cutoutWidth = cutoutWidth;
        return cutoutWidth;
    }

    public static boolean isCompatEnabled() {
        return TheeOperate.getOptions().compatNotch();
    }

    /**
     * True when forced with a known cutout, or when the platform impl exists and the options
     * enable notch compat.
     */
    public static boolean isCompatActive() {
        return (NotchScreenCompat.forceCompat && AndroidPImpl.hasCutout)
                || (impl != null && isCompatEnabled());
    }

    public static int getCutoutWidth() {
        return cutoutWidth;
    }

    public final void probeCutout(Activity activity) {
        if (null != impl) {
            impl.detectCutout(activity, null, false);
        }
    }

    public static void applyWindow(Window window) {
        // The && binds tighter than the ||, so this reads as forced with a cutout, or active with
        // a nonzero measured width.
        if ((NotchScreenCompat.forceCompat && AndroidPImpl.hasCutout)
                || NotchScreenCompat.isCompatActive() && NotchScreenCompat.cutoutWidth != 0) {
            View view = window.findViewById(android.R.id.content);
            View navigationBar = view.findViewById(Res.id("thee_navigation_bar"));

            // A title bar takes the offset alone; without one, the web view parent and the error
            // view are each offset if present.
            if (null != navigationBar) {
                applyTopOffset(navigationBar, window);
            } else {
                View webViewParent = view.findViewById(Res.id("thee_webview_parent"));
                View errorParent = view.findViewById(Res.id("thee_webview_stub_error_view"));
                if (null != webViewParent) {
                    applyTopOffset(webViewParent, window);
                }
                if (null != errorParent) {
                    applyTopOffset(errorParent, window);
                }
            }
        }
    }

    /**
     * Linear and relative layout children get a top margin equal to the status bar height. A frame
     * layout child instead grows to 56 dp plus that height and gets it as top padding: with an 84
     * px status bar on a 3x screen it becomes 168 plus 84, or 252 px, leaving 168 px for content.
     * Other layout param types are left unchanged.
     */
    public static void applyTopOffset(View navigationBar, Window window) {
        if (navigationBar.getLayoutParams() instanceof LinearLayout.LayoutParams) {
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) navigationBar.getLayoutParams();
            layoutParams.setMargins(0, getStatusBarHeight(window.getContext()), 0, 0);
            navigationBar.setLayoutParams(layoutParams);
        } else if (navigationBar.getLayoutParams() instanceof FrameLayout.LayoutParams) {
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) navigationBar.getLayoutParams();
            layoutParams.height = Res.dip2px(56) + getStatusBarHeight(window.getContext());
            navigationBar.setLayoutParams(layoutParams);
            navigationBar.setPadding(0, getStatusBarHeight(window.getContext()), 0, 0);
        } else if (navigationBar.getLayoutParams() instanceof RelativeLayout.LayoutParams) {
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) navigationBar.getLayoutParams();
            layoutParams.setMargins(0, getStatusBarHeight(window.getContext()), 0, 0);
            navigationBar.setLayoutParams(layoutParams);
        }
    }

    /**
     * Below API 28 the listener is told BAD with 0 straight away.
     */
    public final void queryCutoutWidth(Activity activity, AlListener<Integer> listener) {
        if (null != impl) {
            impl.detectCutout(activity, listener, true);
        } else {
            listener.onFinished(new AlResult<>(AlResult.BAD, 0));
        }
    }

    public static int getStatusBarHeight(Context ctx) {
        // Zero is treated as not yet cached, so a zero result is looked up again on the next call.
        if (statusBarHeight != 0) return statusBarHeight;

        Resources resources = ctx.getResources();
        int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
        statusBarHeight = resources.getDimensionPixelSize(resourceId);
        return statusBarHeight;
    }

    public static boolean isAndroidPOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P;
    }


    public static AndroidPImpl createImpl() {
        if (isAndroidPOrLater()) {
            return new AndroidPImpl();
        }
        return null;
    }
}
