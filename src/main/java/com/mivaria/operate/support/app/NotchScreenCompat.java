/*
 * Sets the cutout mode of an activity's or dialog's window to short edges, so content may lay out
 * under a notch on the short sides; isPort is a separate orientation check.
 */
package com.mivaria.operate.support.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.Configuration;
import android.view.Window;
import android.view.WindowManager;

/**
 * Lets windows lay out into the display cutout (notch) on the short edges.
 */
public final class NotchScreenCompat {

    private NotchScreenCompat() {
    }

    public static void supportActivity(Activity activity) {
        supportWindow(activity.getWindow());
    }

    public static void supportDialog(Dialog dialog) {
        supportWindow(dialog.getWindow());
    }

    /**
     * False for a null activity.
     */
    public static boolean isPort(Activity activity) {
        return activity != null
                && activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    private static void supportWindow(Window window) {
        WindowManager.LayoutParams params = window.getAttributes();
        // LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES is a window attribute from Android 9 (API 28).
        params.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        // The changed params take effect only once they are written back through setAttributes.
        window.setAttributes(params);
    }
}
