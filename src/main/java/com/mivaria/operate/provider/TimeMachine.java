/*
 * Tracks whether the app is in the foreground by polling on a background scheduler every period
 * seconds, and builds up an estimate of active time in seconds. Each poll posts a message to the
 * main looper. There StateRelay updates activeTime and the active flag, tells action observers
 * about foreground changes, and then ticks each time observer with the state, active time, seconds
 * since creation and period. No polls happen until start or startWatching is called. Both observer
 * lists are copy-on-write, so observers can be added or removed from other threads or during a
 * tick.
 */
package com.mivaria.operate.provider;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import com.mivaria.operate.support.App;

import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class TimeMachine {
    public enum Action {
        APP_DID_FINISH_LAUNCHING,
        APP_WILL_RESIGN_ACTIVE,
        APP_DID_BECOME_ACTIVE
    }

    public interface TimeObserver {
        void onTick(boolean active, long activeTime, long realTime, long period);
    }

    public interface ActionObserver {
        void onAction(Action action);
    }

    public abstract static class AbsoluteConditionTask implements TimeObserver {
        public final long threshold;

        public AbsoluteConditionTask(long threshold) {
            this.threshold = threshold;
        }

        /**
         * Needs the TimeMachine that OperateProvider.initFab creates; before then getTimeMachine
         * returns null.
         */
        public final void unregister() {
            OperateProvider.getInstance().getTimeMachine().removeTimeObserver(this);
        }

        @Override
        public String toString() {
            return String.format(Locale.CHINA, "AbsoluteConditionTask %d: [threshold: %d]",
                    hashCode(), threshold);
        }
    }

    public abstract static class RelativeConditionTask implements TimeObserver {
        public final long threshold;
        /**
         * Mutable and 0 by default; left for subclasses to update.
         */
        public long activeSecs;

        public RelativeConditionTask(long threshold) {
            this(threshold, 0L);
        }

        public RelativeConditionTask(long threshold, long activeSecs) {
            this.threshold = threshold;
            this.activeSecs = activeSecs;
        }

        public final void unregister() {
            OperateProvider.getInstance().getTimeMachine().removeTimeObserver(this);
        }

        @Override
        public String toString() {
            return String.format(Locale.CHINA, "RelativeConditionTask %d: [threshold: %d, activeSecs = %d]",
                    hashCode(), threshold, activeSecs);
        }
    }

    public static abstract class PeriodTask implements TimeObserver {
        public final long period;
        public long lastActive;

        public PeriodTask(long period) {
            this.period = period;
        }
    }

    public class StateRelay implements Handler.Callback {
        private StateRelay() {}

        @Override
        public boolean handleMessage(Message msg) {
            // obj is the Boolean that StateWatcher boxed from App.isForeground on the scheduler
            // thread.
            final boolean foreground = (boolean) msg.obj;
            // When the state changed during the interval, half a period is counted. Example:
            // period 60, active true, poll says background; activeTime grows by 30,
            // APP_WILL_RESIGN_ACTIVE is sent, and active becomes false.
            if (foreground != active) {
                addActiveTime(period / 2);
                notifyActionObservers(foreground ? Action.APP_DID_BECOME_ACTIVE : Action.APP_WILL_RESIGN_ACTIVE);
                // Updated after the action observers run, so during onAction isActive still
                // returns the previous state.
                active = foreground;
            } else if (foreground) {
                // Staying in the foreground adds a full period; staying in the background adds
                // nothing.
                addActiveTime(period);
            }
            notifyTimeObservers(foreground);
            return false;
        }
    }

    public final void notifyActionObservers(Action action) {
        for (ActionObserver ao : actionObservers) {
            ao.onAction(action);
        }
    }

    public class StateWatcher implements Runnable {
        private StateWatcher() {}

        @Override
        public void run() {
            // Runs on the scheduler thread; posting to the main-looper handler moves the state
            // change onto the main thread.
            handler.obtainMessage(WATCH_WHAT, App.isForeground()).sendToTarget();
        }
    }

    public static final int WATCH_WHAT = 255;

    public final long period;
    public long activeTime;
    public boolean active;

    public final CopyOnWriteArrayList<TimeObserver> timeObservers = new CopyOnWriteArrayList<>();
    public final CopyOnWriteArrayList<ActionObserver> actionObservers = new CopyOnWriteArrayList<>();

    /**
     * Captured at construction, so realTime counts from creation rather than from start.
     */
    public final long startRealtime = SystemClock.elapsedRealtime();
    public final Handler handler = new Handler(Looper.getMainLooper(), new StateRelay());
    public ScheduledFuture<?> watcherFuture;
    public boolean scheduled;

    public TimeMachine(long period) {
        this.period = period;
    }

    public void start() {
        startWatching(0L);
    }

    public boolean isActive() {
        return active;
    }

    public void addTimeObserver(TimeObserver timeObserver) {
        timeObservers.add(timeObserver);
    }

    public void removeTimeObserver(TimeObserver timeObserver) {
        timeObservers.remove(timeObserver);
    }

    public void addActionObserver(ActionObserver actionObserver) {
        actionObservers.add(actionObserver);
    }

    private void addActiveTime(long time) {
        activeTime += time;
    }

    public final void notifyTimeObservers(boolean active) {
        long realtime = (SystemClock.elapsedRealtime() - startRealtime) / 1000L;
        for (TimeObserver to : timeObservers) {
            to.onTick(active, activeTime, realtime, period);
        }
    }

    /**
     * Guarded by scheduled, so only the first call sends APP_DID_FINISH_LAUNCHING, marks the app
     * active and creates a one-thread scheduler. initialDelay and period are in seconds, and start
     * passes 0 so the first poll runs immediately.
     */
    public void startWatching(long initialDelay) {
        if (!scheduled) {
            notifyActionObservers(Action.APP_DID_FINISH_LAUNCHING);
            active = true;
            watcherFuture = Executors.newScheduledThreadPool(1)
                    .scheduleAtFixedRate(new StateWatcher(), initialDelay, period, TimeUnit.SECONDS);
            scheduled = true;
        }
    }

    /**
     * Cancels the polling with interruption. scheduled stays true, so a later startWatching call
     * does nothing.
     */
    public void stop() {
        Future<?> future = watcherFuture;
        if (future != null) {
            future.cancel(true);
        }
    }
}
