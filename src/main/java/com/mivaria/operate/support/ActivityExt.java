package com.mivaria.operate.support;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * Toasts and activity starts that callers may use from any thread or without an activity.
 */
public final class ActivityExt {

    /**
     * This is bound to the main looper, so what is posted here runs on the UI thread whoever
     * calls.
     */
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());

    private ActivityExt() {
    }

    public static void toast(int resId) {
        toast(Res.getString(resId));
    }

    /**
     * Shows a short toast on the main thread, using the application context.
     */
    public static void toast(final String msg) {
        mainHandler.post(() -> Toast.makeText(AlContext.appContext(), msg, Toast.LENGTH_SHORT).show());
    }

    /**
     * Starts the intent from the application context in a new task; false when no app handles it.
     */
    public static boolean start(Intent intent) {
        try {
            // The application context has no task of its own, so NEW_TASK is needed to start an
            // activity from it. The flag is added to the caller's intent itself.
            AlContext.appContext().startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            return true;
        } catch (ActivityNotFoundException e) {
            AlLog.e("No activity for %s", intent);
            return false;
        }
    }

    /**
     * Starts the intent from the activity with the SDK's start animations; false when no app
     * handles it.
     */
    public static boolean start(Activity activity, Intent intent) {
        try {
            activity.startActivity(intent);
            AlContext.Options op = AlContext.options();
            // Applied only after a successful start. This needs AlContext.init to have run, since
            // options is null before.
            activity.overridePendingTransition(op.startInAnim, op.startOutAnim);
            return true;
        } catch (ActivityNotFoundException e) {
            AlLog.e("No activity for %s", intent);
            return false;
        }
    }
}
