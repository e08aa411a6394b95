package com.mivaria.operate.anti;

import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.Device;

/**
 * The "retry" of the anti error dialog: the listener gets OK as soon as a network is available
 * (at once, or at one of the checks every CHECK_DELAY_MS), and BAD after MAX_CHECKS checks without
 * one. Only one retry waits at a time.
 */
class Retry {
    public static final long CHECK_DELAY_MS = 3000L;
    public static final int MAX_CHECKS = 10;
    public static final AlTimer timer = new AlTimer();

    public static void start(final AlListener<Void> listener) {
        // Pending checks are dropped first, so a second start never leaves two chains of delayed
        // checks running.
        cancel();
        check(listener, MAX_CHECKS);
    }

    public static void check(final AlListener<Void> listener, final int checksLeft) {
        if (!Device.noAvailableNetwork()) {
            listener.onFinished(AlResult.OK);
        } else if (checksLeft <= 1) {
            listener.onFinished(AlResult.BAD);
        } else {
            timer.postDelayed(() -> check(listener, checksLeft - 1), CHECK_DELAY_MS);
        }
    }

    public static void cancel() {
        timer.cancelAll();
    }
}
