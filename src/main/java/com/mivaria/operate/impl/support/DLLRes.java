package com.mivaria.operate.impl.support;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;

import com.mivaria.operate.dll.DLLImplApk;

/**
 * Resources of the game-tool implementation: the host's in builtin mode, the plug-in APK's in
 * external mode (through DLLImplApk).
 */
public final class DLLRes {

    private DLLRes() {
    }

    public static Resources resource() {
        return DLLImplApk.singleton().getResources();
    }

    /**
     * With format arguments the string is used as a format.
     */
    public static String getString(int id, Object... fmtArgs) {
        // With no arguments the one-argument getString is used, so a literal '%' in the text is
        // not read as a format specifier.
        return fmtArgs.length == 0 ? resource().getString(id) : resource().getString(id, fmtArgs);
    }

    public static int dip2px(float dp) {
        // Rounds to the nearest pixel. For example, 10dp at density 2.625 is 26.25, plus 0.5 gives
        // 26.75, and the int cast gives 26.
        return (int) (dp * resource().getDisplayMetrics().density + 0.5f);
    }

    @SuppressWarnings("deprecation")
    public static int getColor(int id) {
        return resource().getColor(id);
    }

    public static Drawable getDrawable(int id) {
        return resource().getDrawable(id, null);
    }

    /**
     * Inflates without a parent. In external mode the views are built over the plug-in
     * resources, on the activity's theme and window.
     */
    public static View inflate(Activity activity, int layout) {
        Context context = activity;
        if (DLLImplApk.singleton().isExternalMode()) {
            // Overriding getResources and getAssets makes the inflater resolve layout, string and
            // drawable ids against the plug-in APK. The activity stays the base context for
            // everything else.
            context = new ContextThemeWrapper(activity, 0) {
                @Override
                public Resources getResources() {
                    return resource();
                }

                @Override
                public AssetManager getAssets() {
                    return resource().getAssets();
                }
            };
        }
        // With a null parent the root's layout params from the XML are dropped, so the caller must
        // attach the view and give it params.
        return LayoutInflater.from(context).inflate(layout, null);
    }
}
