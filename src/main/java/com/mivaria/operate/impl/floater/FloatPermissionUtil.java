package com.mivaria.operate.impl.floater;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

/**
 * The "display over other apps" permission the floating window needs. Before Android 6 it is
 * granted at install.
 */
public class FloatPermissionUtil {
    public static final FloatPermissionUtil INSTANCE = new FloatPermissionUtil();

    public boolean hasPermission(Context context) {
        // API 23 is Android 6; canDrawOverlays only exists from there, and the short-circuit keeps
        // it from being called earlier.
        return Build.VERSION.SDK_INT < 23 || Settings.canDrawOverlays(context);
    }

    /**
     * True when granted; otherwise opens the system page where the user grants it and answers
     * false.
     */
    public boolean checkAndRequest(Context context) {
        if (hasPermission(context)) {
            return true;
        }
        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + context.getPackageName()));
        // Starting an activity from a context other than an Activity needs a new task.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        // If no settings page can handle the intent, the failure is passed on and the caller still
        // gets false.
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            ExceptionHandlerDelegate.handle(e);
        }
        return false;
    }
}
