/*
 * Schedules tasks on a Handler bound to the main looper, so every task runs on the UI thread
 * whichever thread posts it.
 */
package com.mivaria.operate.anti;

import android.os.Handler;
import android.os.Looper;

final class AlTimer {

    public final Handler handler = new Handler(Looper.getMainLooper());

    public AlTimer() {
    }

    /**
     * delay仅仅在于循环多少毫秒执行一次，非首次立即执行
     */
    public void postRepeatingForever(Runnable task, long delayMs) {
        postRepeating(task, delayMs, Integer.MAX_VALUE);
    }

    /**
     * Each run schedules the next one with the limit reduced by one. The first run comes after
     * delayMs, and the task runs at most repeatLimit times. A delay of zero or less posts the task
     * once, with no repetition.
     */
    public void postRepeating(final Runnable task, final long delayMs, final int repeatLimit) {
        if (repeatLimit <= 0) {
            return;
        }
        if (delayMs <= 0) {
            this.handler.post(task);
        } else {
            handler.postDelayed(() -> {
                task.run();
                postRepeating(task, delayMs, repeatLimit - 1);
            }, delayMs);
        }
    }

    public void post(Runnable task) {
        handler.post(task);
    }

    public void postDelayed(Runnable task, long delayMs) {
        handler.postDelayed(task, delayMs);
    }

    public void cancel(Runnable delayTask) {
        handler.removeCallbacks(delayTask);
    }

    public void cancelAll() {
        try {
            handler.removeCallbacksAndMessages(null);
        } catch (Throwable ignore) {

        }
    }

    public void cancelAllDelayed() {
        // Clears the queue after 30 ms, so callbacks due within that window still run.
        handler.postDelayed(() -> handler.removeCallbacksAndMessages(null), 30);
    }
}
