package com.mivaria.operate.impl.clicker.click;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.mivaria.operate.impl.GameTool;
import com.mivaria.operate.impl.clicker.ClickerController;
import com.mivaria.operate.impl.clicker.EventClickerProvider;
import com.mivaria.operate.impl.clicker.Scheme;
import com.mivaria.operate.impl.clicker.TouchEvent;
import com.mivaria.operate.impl.support.DLLRes;
import com.mivaria.operate.impl.support.DLLToast;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.persist.SdkPreference;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * A click scheme on screen and its run: the panel (FloatingControlClick), one ClickCircleView
 * per point of the scheme, and the taps played on the points in order, round after round,
 * every scheme.interval ms, by SimulateEvent. How long it runs follows scheme.mode: until
 * stopped, for the time set (with a countdown), or for the rounds set (with a count). Only the
 * selected point, the last one placed, can be moved, and none while the scheme is locked.
 */
public class ContinuousClick {
    /** Shown, or hidden with its scheme kept: set by show, cleared by a dismiss with reset. */
    public static boolean active;

    public FloatingControlClick control;
    public final List<ClickCircleView> points = new ArrayList<>();
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final Random random = new Random();
    public Activity activity;
    public boolean executing;
    public boolean paused;
    /** The scheme in hand is stored as it is; a close needs no confirmation. */
    public boolean saved;
    public boolean locked;
    /** Index of the next point to tap. */
    public int position;
    /** Rounds left of a counted run. */
    public int remaining;
    /** Uptime at which a timed run ends, 0 when not timed. */
    public long endAt;
    /** Random spread of the taps around each point, in dp. */
    public int spread;

    public static boolean isActive() {
        return active;
    }

    public final ClickerController clicker() {
        return GameTool.getInstance().getClicker();
    }

    public final Scheme scheme() {
        return clicker().getEventProvider().getScheme();
    }

    /**
     * Settings of a continuous-click page: on or off, a description of the speed, start at once,
     * the spread level of the taps (dp) and the ms between taps.
     */
    public void applySettings(boolean isOpen, String curClickDesc, boolean isStart, int clickLocationLevel, int clickPosInterval) {
        AlLog.v("[GT] continuous click %s: %s, interval %s", isOpen, curClickDesc, clickPosInterval);
        spread = clickLocationLevel;
        // An interval of 0 or less is ignored and the current one is kept.
        if (scheme() != null && clickPosInterval > 0) {
            scheme().interval = clickPosInterval;
        }
        if (!isOpen) {
            cancel();
        } else if (isStart) {
            startExecute();
        }
    }

    /**
     * EventClickerProvider.STATE_ACTIVE runs the scheme, STATE_PAUSED pauses it, STATE_IDLE
     * ends the run.
     */
    public void onAction(int action) {
        if (action == EventClickerProvider.STATE_ACTIVE) {
            startExecute();
        } else if (action == EventClickerProvider.STATE_PAUSED) {
            pause();
        } else if (action == EventClickerProvider.STATE_IDLE) {
            cancel();
        }
    }

    /**
     * Shows the panel and a marker per point of the scheme in hand. warm: a stored scheme is
     * executed, so it counts as saved; preview: a scheme from the settings page.
     */
    public void show(Activity activity, boolean warm, boolean preview) {
        AlLog.v("[GT] show click scheme, warm %s, preview %s", warm, preview);
        this.activity = activity;
        active = true;
        saved = warm;
        locked = false;
        // Any run is stopped and the old markers are removed before the scheme's markers are built
        // again.
        stop();
        removePoints();
        List<TouchEvent> events = scheme().events;
        for (int i = 0; i < events.size(); i++) {
            addPointView(events.get(i), i + 1);
        }
        if (control == null) {
            control = new FloatingControlClick();
        }
        control.show(activity, warm);
        // The last point is selected; with no points, -1 selects none.
        selectPosition(points.size() - 1, false);
        // A new scheme starts with one point, which the guide places when it shows.
        if (events.isEmpty() && !SdkPreference.get(FloatingControlClick.guideViewKey, true)) {
            clicker().addPoint(true);
        }
    }

    /**
     * With reset the panel and markers go; without, they are hidden and the scheme is kept.
     */
    public void dismiss(Activity activity, boolean reset) {
        stop();
        if (control != null) {
            control.dismiss(reset);
        }
        if (reset) {
            removePoints();
            active = false;
            locked = false;
        } else {
            // Hidden markers keep their windows and points, so a later show rebuilds them from the
            // scheme.
            for (ClickCircleView point : points) {
                point.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Ends a run and puts the panel back to idle.
     */
    public void cancel() {
        stop();
        if (control != null && !FloatingControlClick.isFinished()) {
            control.reset();
        }
    }

    public void pause() {
        if (executing) {
            paused = true;
            // endAt is not moved, so a timed run's clock keeps going while paused.
            handler.removeCallbacks(tick);
        }
    }

    public void resume() {
        if (executing && paused) {
            paused = false;
            handler.post(tick);
        }
    }

    public void startExecute() {
        startAt(0);
    }

    /**
     * Runs the scheme from the point at index; the panel switches to its running state if it
     * is not there yet.
     */
    public void startAt(int index) {
        Scheme scheme = scheme();
        if (scheme == null || points.isEmpty()) {
            return;
        }
        // A run after a finish first brings the panel back from its finished state.
        if (control != null && FloatingControlClick.isFinished()) {
            control.refreshViews();
            FloatingControlClick.finished = false;
        }
        // 1 h 2 min 3 s gives 3,723,000 ms.
        long duration = (scheme.hour * 3600L + scheme.minute * 60L + scheme.second) * 1000L;
        // endAt 0 means the run is not timed.
        endAt = control != null && control.isTimingScheme() && duration > 0 ? SystemClock.uptimeMillis() + duration : 0;
        // Only mode 3 counts rounds; otherwise remaining stays 0 and the rounds are not limited.
        remaining = scheme.mode == 3 ? scheme.times : 0;
        // The start index is clamped into the points, for example 5 with 3 points starts at index
        // 2.
        position = Math.max(0, Math.min(index, points.size() - 1));
        executing = true;
        paused = false;
        // While running, no marker can be dragged and none is touchable.
        ClickCircleView.running = true;
        for (ClickCircleView point : points) {
            point.setTouchable(false);
        }
        // Removing first keeps a single tick chain even if startAt is called during a run.
        handler.removeCallbacks(tick);
        handler.post(tick);
    }

    public void stop() {
        executing = false;
        paused = false;
        ClickCircleView.running = false;
        handler.removeCallbacks(tick);
    }

    public boolean isExecuting() {
        return executing;
    }

    /**
     * One tap, then the next after scheme.interval ms; a round ends at the last point.
     */
    public final Runnable tick = new Runnable() {
        @Override
        public void run() {
            Scheme scheme = scheme();
            if (!executing || scheme == null || points.isEmpty()) {
                return;
            }
            long now = SystemClock.uptimeMillis();
            // The time is checked before the tap, so no tap lands after the end.
            if (endAt > 0 && now >= endAt) {
                finish();
                return;
            }
            // The min keeps the index inside the list if points shrank during the run.
            TouchEvent point = points.get(Math.min(position, points.size() - 1)).event;
            // Each axis gets a uniform offset in [-range, range); spread 0 taps the point exactly.
            float range = DLLRes.dip2px(spread);
            clicker().simulateEvent.tap(activity,
                    point.x + (random.nextFloat() * 2 - 1) * range,
                    point.y + (random.nextFloat() * 2 - 1) * range);
            position++;
            if (position >= points.size()) {
                position = 0;
                // remaining drops at the end of each round. With times 3, the run finishes after
                // the third round's last tap.
                if (remaining > 0 && --remaining == 0) {
                    finish();
                    return;
                }
            }
            if (control != null) {
                // The countdown is computed from this tick's time, before the next interval.
                control.updateCountdown(endAt > 0, countdown(endAt - now),
                        scheme.mode == 3, scheme.times, remaining);
            }
            handler.postDelayed(this, scheme.interval);
        }
    };

    /**
     * The run reached its time or its rounds.
     */
    public final void finish() {
        cancel();
        DLLToast.show(Res.string("thee_ope_clicker_click_finish_tip"));
    }

    public static String countdown(long ms) {
        // 3,723,000 ms shows "01:02:03"; a negative time shows "00:00:00".
        long seconds = Math.max(0, ms) / 1000;
        return String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
    }

    /**
     * Adds a point after the last one, a little to its right (the middle of the game for the
     * first), and selects it. The panel comes back first if the guide took it away.
     */
    public void addPoint(Activity activity) {
        this.activity = activity;
        if (control != null && control.floatingView == null) {
            control.show(activity, false);
        }
        Scheme scheme = scheme();
        EventClickerProvider provider = clicker().getEventProvider();
        float x = provider.getContentWidth() / 2f;
        float y = provider.getContentHeight() / 2f;
        if (!scheme.events.isEmpty()) {
            TouchEvent last = scheme.events.get(scheme.events.size() - 1);
            // The new point goes 48 dp right of the last one, capped at the content width minus
            // the ring radius.
            x = Math.min(last.x + DLLRes.dip2px(48), provider.getContentWidth() - DLLRes.dip2px(scheme.outerRadius));
            y = last.y;
        }
        long now = SystemClock.uptimeMillis();
        // The MotionEvent only serves to build the TouchEvent, whose fields are copied in its
        // constructor, so it is recycled at once.
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0);
        TouchEvent event = new TouchEvent(down);
        down.recycle();
        scheme.events.add(event);
        scheme.multiPoint = scheme.events.size() > 1;
        addPointView(event, scheme.events.size());
        selectPosition(scheme.events.size() - 1, false);
    }

    /**
     * Takes the marker away; the point itself has left the scheme already.
     */
    public void removePoint(Activity activity, int index) {
        if (index < 0 || index >= points.size()) {
            return;
        }
        // points is kept at the same indexes as scheme.events, which no longer holds the removed
        // point.
        removeWindow(points.remove(index));
        scheme().multiPoint = points.size() > 1;
    }

    /**
     * Selects the point: it alone can be moved, unless locked or running. After a removal the
     * markers are numbered again.
     */
    public void selectPosition(int position, boolean isRemove) {
        for (int i = 0; i < points.size(); i++) {
            if (isRemove) {
                points.get(i).setNumber(i + 1);
            }
            // Only the selected point becomes touchable, and only when the scheme is neither
            // locked nor running.
            points.get(i).setTouchable(i == position && !locked && !executing);
        }
    }

    public void setPointTouchable(int index, boolean touchable) {
        if (index >= 0 && index < points.size()) {
            points.get(index).setTouchable(touchable);
        }
    }

    /**
     * A locked scheme (a stored one, until "edit") has no movable point.
     */
    public void setLocked(boolean locked) {
        this.locked = locked;
        // Unlocking makes nothing touchable again; a later selectPosition does.
        if (locked) {
            for (ClickCircleView point : points) {
                point.setTouchable(false);
            }
        }
    }

    public final void addPointView(TouchEvent event, int number) {
        ClickCircleView view = new ClickCircleView(activity, event, number);
        points.add(view);
        // A marker whose window failed to add still stays in points, so the indexes keep matching
        // scheme.events.
        try {
            view.windowManager.addView(view, view.params);
        } catch (Throwable e) {
            AlLog.e(e, "[GT] add click point: %s", e.getMessage());
        }
    }

    public final void removePoints() {
        for (ClickCircleView point : points) {
            removeWindow(point);
        }
        points.clear();
    }

    public final void removeWindow(ClickCircleView point) {
        // A failed removal is only logged, so one bad marker does not stop removePoints from
        // clearing the rest.
        try {
            point.windowManager.removeView(point);
        } catch (Throwable e) {
            AlLog.e(e, "[GT] remove click point: %s", e.getMessage());
        }
    }
}
