/*
 * Every 5 seconds, starting one interval after start, tells the bridge whether the shared
 * TimeMachine is running. This continues until stop clears this timer's queue.
 */
package com.mivaria.operate.anti;

import com.mivaria.operate.provider.OperateProvider;

import java.util.concurrent.TimeUnit;

class AntiForegroundTask {

    public final AlTimer timer = new AlTimer();
    public final AntiBridge bridge;

    public AntiForegroundTask(AntiBridge bridge) {
        this.bridge = bridge;
    }

    public static final int CHECK_INTERVAL_SEC = 5;

    public final Runnable checkTask = new Runnable() {
        @Override
        public void run() {
            bridge.onForegroundCheck(!OperateProvider.getInstance().isTimeMachineStopped());
        }
    };

    public void start() {
        timer.postRepeatingForever(checkTask, TimeUnit.SECONDS.toMillis(CHECK_INTERVAL_SEC));
    }

    public void stop() {
        timer.cancelAll();
    }
}
