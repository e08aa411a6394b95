package com.mivaria.operate.main.startup;

import android.app.Activity;

import com.mivaria.operate.coupon.CouponProvider;
import com.mivaria.operate.support.AlLog;

/**
 * What the SDK shows once a player is logged in: the coupon popup. A login that ends while init
 * is still starting is held until init is done. After a login, {@link #resume()} runs the steps
 * again once a page opened over them is closed; the coupon request skips a token it has asked for.
 */
public class Startup {
    /**
     * True from process start until init has finished starting the SDK.
     */
    public static boolean starting = true;
    public static boolean pending;
    public static boolean started;

    public static void start(Activity activity) {
        AlLog.v("[Startup] start after login, init starting: %s", starting);
        // Set even when the login is held, so that resume() can run the steps once init has
        // finished.
        started = true;
        if (starting) {
            pending = true;
            return;
        }
        run();
    }

    public static void setStarting(boolean value) {
        starting = value;
        // Runs only when a login arrived while init was still starting.
        if (!starting && pending) {
            run();
        }
    }

    public static void resume() {
        if (started && !starting) {
            run();
        }
    }

    public static void run() {
        // Cleared first, so a later setStarting(false) does not run the same held login a second
        // time.
        pending = false;
        CouponProvider.getInstance().requestCoupon();
    }
}
