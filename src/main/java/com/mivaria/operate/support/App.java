package com.mivaria.operate.support;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Process;
import android.os.SystemClock;

import java.io.File;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;

/**
 * Facts about the host app and the store app (com.ssbq.vending), and app-level actions.
 */
public final class App {

    /**
     * Holds "" rather than null when the store app is missing, so null only means no look-up has
     * happened yet.
     */
    public static String vendingVersionNameCache;

    /**
     * Seconds an isForeground answer is reused; 0 looks it up on every call.
     */
    public static long foregroundTick;
    /**
     * -1 marks that no look-up has been made, which forces the first call to query.
     */
    public static long foregroundCheckedAt = -1;
    public static boolean foreground;

    private App() {
    }

    public static String packageName() {
        return AlContext.appContext().getPackageName();
    }

    public static String versionName() {
        PackageInfo info = packageInfo(packageName(), 0);
        return info == null ? null : info.versionName;
    }

    @SuppressWarnings("deprecation")
    public static int versionCode() {
        PackageInfo info = packageInfo(packageName(), 0);
        return info == null ? 0 : info.versionCode;
    }

    /**
     * Null when the store app is not installed. Each look-up refreshes vendingAppVersionNameCache.
     */
    public static String vendingAppVersionName() {
        PackageInfo info = packageInfo(AlChecker.VENDING_APP_PACKAGE, 0);
        vendingVersionNameCache = info == null ? "" : info.versionName;
        return info == null ? null : info.versionName;
    }

    /**
     * 0 when the store app is not installed.
     */
    @SuppressWarnings("deprecation")
    public static int vendingAppVersionCode() {
        PackageInfo info = packageInfo(AlChecker.VENDING_APP_PACKAGE, 0);
        return info == null ? 0 : info.versionCode;
    }

    /**
     * The store app version name from the last look-up ("" when it was not installed); looks it up
     * once if it never was.
     */
    public static String vendingAppVersionNameCache() {
        if (vendingVersionNameCache == null) {
            vendingAppVersionName();
        }
        return vendingVersionNameCache;
    }

    /**
     * The Java runtime the app runs on, e.g. "ART 2.1.0".
     */
    public static String runtime() {
        String version = System.getProperty("java.vm.version", "");
        // Dalvik reports a 1.x VM version; any other version is taken as ART.
        return (version.startsWith("1.") ? "Dalvik " : "ART ") + version;
    }

    /**
     * MD5 (upper-case hex) of the host app's first signing certificate; "" when it has none.
     */
    @SuppressWarnings("deprecation")
    public static String certMd5() {
        PackageInfo info = packageInfo(packageName(), PackageManager.GET_SIGNATURES);
        if (info == null || info.signatures == null || info.signatures.length == 0) {
            return "";
        }
        Signature signature = info.signatures[0];
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(signature.toByteArray())) {
                // Two upper-case hex digits per byte, so the 16-byte MD5 always gives 32
                // characters.
                hex.append(String.format("%02X", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            AlLog.e(e);
            return "";
        }
    }

    /**
     * Opens the package installer on the APK; false when nothing can open it.
     */
    public static boolean install(String apkPath) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(new File(apkPath)), "application/vnd.android.package-archive");
        // Grants the app that handles the intent read access to the APK URI.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return ActivityExt.start(intent);
    }

    /**
     * Starts the launcher activity of the app pkg, if it has one.
     */
    public static void launch(Activity activity, String pkg) {
        Intent intent = activity.getPackageManager().getLaunchIntentForPackage(pkg);
        if (intent != null) {
            ActivityExt.start(activity, intent);
        }
    }

    /**
     * Finishes the activity's task stack, when there is an activity, and kills the process.
     */
    public static void forceQuit(Activity activity) {
        AlLog.i("force quit");
        if (activity != null) {
            // Closes every activity of this task before the process is killed.
            activity.finishAffinity();
        }
        Process.killProcess(Process.myPid());
    }

    public static void foregroundTick(long seconds) {
        foregroundTick = seconds;
    }

    /**
     * Whether this process is the foreground app; the answer is reused for foregroundTick seconds.
     */
    public static boolean isForeground() {
        long now = SystemClock.elapsedRealtime();
        // elapsedRealtime is monotonic, so wall-clock changes neither extend nor cut the reuse
        // period. With foregroundTick 0 the difference is always >= 0, so every call queries.
        if (foregroundCheckedAt < 0 || now - foregroundCheckedAt >= foregroundTick * 1000) {
            foreground = lookUpForeground();
            foregroundCheckedAt = now;
        }
        return foreground;
    }

    private static boolean lookUpForeground() {
        Context context = AlContext.appContext();
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        String process = context.getApplicationInfo().processName;
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        // getRunningAppProcesses can return null; that counts as not foreground.
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo info : processes) {
                // Matches by process name, so other processes of the same app do not count as this
                // one.
                if (info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                        && info.processName.equals(process)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Null when the package is not installed; callers map that to null, 0 or "".
     */
    static PackageInfo packageInfo(String pkg, int flags) {
        try {
            return AlContext.appContext().getPackageManager().getPackageInfo(pkg, flags);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
