package com.mivaria.operate.support;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Process;

/**
 * Boolean checks on activities, network, permissions and installed apps.
 */
public final class AlChecker {

    public static final String VENDING_APP_PACKAGE = "com.ssbq.vending";

    private AlChecker() {
    }

    /**
     * Non-null, not finishing and not destroyed.
     */
    public static boolean isActivityValid(Activity activity) {
        // isDestroyed needs API 17 or later.
        return activity != null && !activity.isFinishing() && !activity.isDestroyed();
    }

    public static boolean isNetworkValid() {
        return !Device.noAvailableNetwork();
    }

    public static boolean isVendingAppInstalled() {
        return isAppInstalled(VENDING_APP_PACKAGE);
    }

    public static boolean isPermissionGranted(String permission) {
        // The check uses this process's own pid and uid, so the answer is for this app.
        return AlContext.appContext().checkPermission(permission, Process.myPid(), Process.myUid())
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Whether some installed activity handles the intent.
     */
    public static boolean isIntentSupported(Intent intent) {
        // Flag 0 counts every matching activity, not only those in the default category.
        return !AlContext.appContext().getPackageManager().queryIntentActivities(intent, 0).isEmpty();
    }

    public static boolean isAppInstalled(String pkg) {
        return App.packageInfo(pkg, 0) != null;
    }

    /**
     * Whether the app pkg has an activity for the action.
     */
    public static boolean isActionSupported(String action, String pkg) {
        // The intent is limited to pkg, so only that app's activities count.
        return isIntentSupported(new Intent(action).setPackage(pkg));
    }
}
