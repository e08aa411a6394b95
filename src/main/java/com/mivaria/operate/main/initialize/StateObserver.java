/*
 * Runs the periodic background work that starts after SDK startup. start runs once per process,
 * guarded by a static flag. It registers an action observer that posts each TimeMachine action,
 * plus a heartbeat task and a KickCheckTask. All three share config.report.interval as their
 * period. The heartbeat period is also kept in the static heartbeatDuration, which is attached to
 * every action post, so createHeartbeatTask sets it before any heartbeat is sent.
 */
package com.mivaria.operate.main.initialize;

import com.mivaria.operate.provider.ConfigModel;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.provider.TimeMachine;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.network.Request;

import java.util.HashMap;

class StateObserver {

    /**
     * Static, so creating a new StateObserver on a later startup does not register the observers
     * and tasks a second time.
     */
    public static boolean started = false;
    public static int heartbeatDuration = 0;

    public StateObserver() {}

    public void start() {
        if (!started) {
            started = true;

            // start time machine for report
            TimeMachine timeMachine = getProvider().getTimeMachine();

            timeMachine.addActionObserver(createActionObserver());

            ConfigModel config = getProvider().getConfigModel();
            timeMachine.addTimeObserver(createHeartbeatTask(config.report.interval));
            // Both tasks get the same report interval. The heartbeat counts only foreground time,
            // while the kick check counts all ticks.
            timeMachine.addTimeObserver(createKickCheckTask(config.report.interval));

            timeMachine.start();
        }
    }

    public final OperateProvider getProvider() {
        return OperateProvider.getInstance();
    }

    public final TimeMachine.ActionObserver createActionObserver() {
        return new TimeMachine.ActionObserver() {
            @Override
            public void onAction(TimeMachine.Action action) {
                sendAction(action.name());
            }
        };
    }

    public static void sendAction(String action) { // send normal action.
        postAction(action);
    }

    public static void postAction(String action) { // send action immediately.
        HashMap<String, String> params = OperateProvider.getInstance().getDeviceParams();
        // Each action, whether user action or heartbeat, carries the heartbeat period in seconds
        // as heartbeat_duration, together with the device parameters and the action name.
        params.put("heartbeat_duration", String.valueOf(heartbeatDuration));
        params.put("action", action);
        Request.post()
                .api(OperateProvider.getInstance().getConfigModel().report.actionApi)
                .body(params)
                .commit();
    }

    public final TimeMachine.PeriodTask createHeartbeatTask(final int period) {
        // Setting this before returning the task ensures the value attached to actions always
        // matches the heartbeat period.
        heartbeatDuration = period;
        return new TimeMachine.PeriodTask(period) {
            public static final String HEARTBEAT_ACTION = "APP_HEARTBEAT";
            public long lastHeartbeat; // timestamp of last heartbeat, milliseconds.

            @Override
            public void onTick(boolean inForeground, long totalActiveInterval, long totalRealInterval, long periodInterval) {
                // Background ticks are ignored, so heartbeats only reflect time the app spends in
                // the foreground.
                if (inForeground) {
                    lastActive += periodInterval;
                    if (lastActive >= period) {
                        lastActive -= period;

                        long now = System.currentTimeMillis();
                        // As in KickCheckTask, the counter must reach the period and the
                        // wall-clock gap must be at least (period - 1) seconds. Example: period 30
                        // needs 29000 ms; a shorter gap clears lastActive instead of sending.
                        if (now - lastHeartbeat >= (period - 1) * 1000) { // error range: 1 second.
                            sendAction(HEARTBEAT_ACTION);
                            lastHeartbeat = now;
                            AlLog.v("******> My heart beating...");

                        } else {
                            lastActive = 0;
                            AlLog.v("======> heartbeat condition: %s - %s < %s(secs)", now, lastHeartbeat, period);
                        }
                    }

                }
            }
        };
    }

    public final TimeMachine.PeriodTask createKickCheckTask(int period) {
        return new KickCheckTask(this, period);
    }
}
