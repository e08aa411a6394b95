package com.mivaria.operate.impl.clicker;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;

import com.mivaria.operate.impl.GameTool;
import com.mivaria.operate.impl.clicker.record.EventHandler;

import java.util.List;

/**
 * Touches played into the game activity as if they came from the screen: the taps of a click
 * scheme and the replay of a recording. Each one carries META_STATE, so the record overlay tells
 * it from a real touch.
 */
public class SimulateEvent {
    /** A meta state no real touch carries. */
    public static final int META_STATE = 0x10000000;
    /** True while a replay dispatches the first event of a round. */
    public static boolean restartIndex;

    public final Handler handler = new Handler(Looper.getMainLooper());
    /** The next step of the replay running, null when none runs. */
    public Runnable next;

    public void tap(Activity activity, float x, float y) {
        long now = SystemClock.uptimeMillis();
        dispatch(activity, null, now, MotionEvent.ACTION_DOWN, x, y);
        dispatch(activity, null, now, MotionEvent.ACTION_UP, x, y);
    }

    /**
     * Plays the events with their recorded gaps, shortened by the speedup's time scale, round
     * after round with interval ms between rounds; rounds 0 repeats until stopped. The target
     * (the record overlay) sees each event before the game. done runs after the last round.
     */
    public void replay(Activity activity, EventHandler target, List<TouchEvent> events, int rounds, int interval, Runnable done) {
        // Any replay still running is stopped first, so only one chain of steps is ever posted.
        stop();
        // With no events, done runs at once; step would fail on events.get(0).
        if (events.isEmpty()) {
            done.run();
            return;
        }
        step(activity, target, events, 0, rounds, interval, done, SystemClock.uptimeMillis());
    }

    public final void step(Activity activity, EventHandler target, List<TouchEvent> events, int index,
                           int rounds, int interval, Runnable done, long downTime) {
        TouchEvent event = events.get(index);
        // A down starts a new gesture with its own down time; every later event of that gesture
        // reuses it, passed on to the next step.
        long down = event.action == MotionEvent.ACTION_DOWN ? SystemClock.uptimeMillis() : downTime;
        // Only the primary pointer is recorded, so other pointers' downs and ups are left out.
        if (event.action <= MotionEvent.ACTION_CANCEL) {
            // Set only for the length of this dispatch, so the target can see which event begins a
            // round.
            restartIndex = index == 0;
            dispatch(activity, target, down, event.action, event.x, event.y);
            restartIndex = false;
        }
        int nextIndex = index + 1;
        int nextRounds = rounds;
        long delay;
        if (nextIndex < events.size()) {
            // A recorded gap of 300 ms with a time scale of 2 waits 150 ms.
            delay = (long) ((events.get(nextIndex).time - event.time) / GameTool.getInstance().getSpeedup().getTimeScale());
        } else if (rounds == 1) {
            next = null;
            done.run();
            return;
        } else {
            nextIndex = 0;
            // Rounds 0 stays 0, so the replay repeats until stop.
            nextRounds = rounds == 0 ? 0 : rounds - 1;
            delay = interval;
        }
        final int index2 = nextIndex;
        final int rounds2 = nextRounds;
        next = () -> step(activity, target, events, index2, rounds2, interval, done, down);
        // A negative gap or interval is posted as no delay.
        handler.postDelayed(next, Math.max(0, delay));
    }

    public void stop() {
        if (next != null) {
            handler.removeCallbacks(next);
            next = null;
        }
    }

    public final void dispatch(Activity activity, EventHandler target, long downTime, int action, float x, float y) {
        // The event time is now, not the recorded time; only the down time ties the events of one
        // gesture together.
        MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, META_STATE);
        event.setSource(InputDevice.SOURCE_TOUCHSCREEN);
        if (target != null) {
            // The target sees the event before the game does. The event is recycled right after,
            // so neither may hold on to it.
            target.handleTouch(event);
        }
        activity.dispatchTouchEvent(event);
        event.recycle();
    }
}
