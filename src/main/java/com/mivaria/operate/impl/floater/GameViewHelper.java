/*
 * Finds the view a game renders into by searching the current activity's view tree depth-first
 * from the decor view, and wraps it in a ProxyView. The search stops at the first match, checked
 * in this order: SurfaceView, the Unity player class, a WebView of either known class, then a
 * RelativeLayout in the demo package only. So at most one kind is recorded per scan. Results are
 * cached per activity: the same activity reuses the last match, while a new activity clears the
 * state and rescans. A matched surface may get a fixed buffer size, so later layout changes scale
 * the picture instead of changing the buffer.
 */
package com.mivaria.operate.impl.floater;

import android.app.Activity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.mivaria.operate.dll.DLLImplApk;
import com.mivaria.operate.impl.GameTool;
import com.mivaria.operate.support.AlLog;

class GameViewHelper {
    public final boolean isDemo;
    public boolean hasSurfaceView;
    public SurfaceView surfaceView;
    public Activity activity;
    public boolean hasUnityView;
    public View unityView;
    public boolean hasWebView;
    public View webView;
    public boolean hasOverlayLayout;
    public View overlayView;

    public GameViewHelper(boolean isDemo) {
        this.isDemo = isDemo;
    }

    public ProxyView resolveProxy(Activity activity) {
        // For the same activity, the cached result is reused without rescanning.
        if (activity == this.activity) {
            return new ProxyView(getTargetView());
        } else {
            reset();
            this.activity = activity;
            scanChildren(activity.getWindow().getDecorView());
            return new ProxyView(getTargetView());
        }
    }

    public final void reset() {
        hasSurfaceView = false;
        hasUnityView = false;
        hasWebView = false;
        hasOverlayLayout = false;
        surfaceView = null;
        unityView = null;
        webView = null;
        overlayView = null;
    }

    public final boolean tryUnityView(View view) {
        if ("com.unity3d.player.UnityPlayer"
                .equals(view.getClass().getName())) {
            unityView = view;
            hasUnityView = true;
            // The player view is cast to FrameLayout. If its first child is a SurfaceView, that
            // buffer is fixed at its current size; the callback only logs surface events.
            FrameLayout unityPlayerView = (FrameLayout) view;
            View surface = unityPlayerView.getChildAt(0);
            if (surface instanceof SurfaceView) {
                SurfaceView sv = (SurfaceView) surface;
                sv.getHolder().addCallback(new SurfaceHolder.Callback() {
                    @Override
                    public void surfaceCreated(SurfaceHolder holder) {
                        AlLog.e("[GT] floater onCreate");
                    }

                    @Override
                    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                        AlLog.e("[GT] floater onChange " + width + " " + height);
                    }

                    @Override
                    public void surfaceDestroyed(SurfaceHolder holder) {
                        AlLog.e("[GT] floater onDestroy");
                    }
                });
                sv.getHolder().setFixedSize(sv.getWidth(), sv.getHeight());
            }
            return true;
        }
        return false;
    }

    public final boolean tryCandidate(View view) {
        return trySurfaceView(view)
                || tryUnityView(view)
                || tryWebView(view)
                || tryTencentWebView(view)
                || tryOverlayLayout(view);
    }

    public final boolean tryWebView(View view) {
        if (view instanceof WebView) {
            webView = view;
            hasWebView = true;
            return true;
        }
        return false;
    }

    public final boolean tryTencentWebView(View view) {
        if ("com.tencent.smtt.sdk.WebView"
                .equals(view.getClass().getName())) {
            webView = view;
            hasWebView = true;
            return true;
        }
        return false;
    }

    public final void scanChildren(View view) {
        // A leaf view ends the search, and so does a match found earlier in the scan.
        if (!(hasSurfaceView || hasUnityView
                || hasWebView || hasOverlayLayout
                || view instanceof ViewGroup)) {
            return;
        }
        if (hasSurfaceView || hasUnityView
                || hasOverlayLayout || hasWebView) {
            return;
        }
        ViewGroup vg = (ViewGroup) view;
        int count = vg.getChildCount();
        // The loop condition also checks the flags, so once a recursive call finds a match, the
        // remaining siblings are skipped.
        for (int i = 0;
             i < count && !hasSurfaceView && !hasUnityView
             && !hasWebView && !hasOverlayLayout; i++) {
            View child = vg.getChildAt(i);
            // A matching child is not searched any further.
            if (tryCandidate(child)) {
                return;
            }
            scanChildren(child);
        }
    }

    public final boolean trySurfaceView(View view) {
        if (view instanceof SurfaceView) {
            surfaceView = (SurfaceView) view;
            hasSurfaceView = true;
            surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
                @Override
                public void surfaceCreated(SurfaceHolder holder) {
                    AlLog.e("[GT] cocos floater onCreate");
                }

                @Override
                public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                    AlLog.e("[GT] cocos floater onChange " + width + " " + height);
                }

                @Override
                public void surfaceDestroyed(SurfaceHolder holder) {
                    AlLog.e("[GT] cocos floater onDestroy");
                }
            });
            FloaterConfig cfg = GameTool.getInstance().getProvider().getConf().floaterConfig;
            AlLog.e("[GT] cocos floater has FixSize config: " + cfg.hasFixSize);
            // The size is fixed when the config sets cocos_fix_size true, or when the key is
            // absent and the game is in landscape. An explicit false never fixes it.
            if ((cfg.hasFixSize && cfg.fixSize)
                    || (!cfg.hasFixSize && !DLLImplApk.singleton().getProvider().isPortrait())) {
                fixSurfaceSize(surfaceView);
            }
            return true;
        }
        return false;
    }

    /**
     * Priority is surface, Unity, overlay, then web. With nothing found, webView is null and the
     * ProxyView wraps null.
     */
    public final View getTargetView() {
        if (hasSurfaceView)
            return surfaceView;
        if (hasUnityView)
            return unityView;
        return hasOverlayLayout ? overlayView : webView;
    }

    public final void fixSurfaceSize(SurfaceView sv) {
        sv.getHolder().setFixedSize(sv.getWidth(), sv.getHeight());
    }

    /**
     * Only in the demo package does a RelativeLayout count as the game view.
     */
    public final boolean tryOverlayLayout(View view) {
        if (view instanceof RelativeLayout && isDemo) {
            overlayView = view;
            hasOverlayLayout = true;
            return true;
        }
        return false;
    }
}
