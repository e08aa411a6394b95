package com.mivaria.operate.impl.floater;

import android.opengl.GLSurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * The game's render view on its way between its own parent and the floating window (null when
 * none was found).
 */
public class ProxyView {
    /** The layout params a view had in the game, kept while it floats (per view, not per proxy). */
    public static final Map<View, ViewGroup.LayoutParams> gameParams = new WeakHashMap<>();

    public final View view;

    public ProxyView(View view) {
        this.view = view;
    }

    public View getView() {
        return view;
    }

    /**
     * Runs before each move: on the way out it keeps the view's layout params, on the way back
     * it puts them back, so the game's parent lays the view out as before.
     */
    public void prepareMove() {
        // Alternates by presence: the first call for a view stores its params, the next one
        // restores and drops them. Calls must therefore pair up, out and then back. The weak keys
        // let the entry of a discarded view go.
        if (gameParams.containsKey(view)) {
            view.setLayoutParams(gameParams.remove(view));
        } else {
            gameParams.put(view, view.getLayoutParams());
        }
    }

    /**
     * Active: the engine's view is resumed, since the stopped game activity paused it. Inactive
     * (closed in the background): it is paused again; the game resumes it with the activity. A
     * WebView is only ever resumed, as games do not all resume it themselves. Needs the hook.
     */
    public void setActive(boolean active) {
        // Without the hook, the engine is neither resumed nor paused.
        if (!HookUtil.getInstance().hooked) {
            return;
        }
        try {
            if (view instanceof GLSurfaceView) {
                if (active) {
                    ((GLSurfaceView) view).onResume();
                } else {
                    ((GLSurfaceView) view).onPause();
                }
            } else if (view instanceof WebView) {
                if (active) {
                    ((WebView) view).onResume();
                }
            } else if ("com.unity3d.player.UnityPlayer".equals(view.getClass().getName())) {
                // UnityPlayer is matched by class name, so no Unity dependency is needed;
                // getMethod finds only public methods, and a missing one ends up in the catch
                // below.
                view.getClass().getMethod(active ? "resume" : "pause").invoke(view);
            }
        } catch (Throwable e) {
            ExceptionHandlerDelegate.handle(e);
        }
    }
}
