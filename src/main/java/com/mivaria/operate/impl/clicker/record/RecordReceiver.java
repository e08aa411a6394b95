package com.mivaria.operate.impl.clicker.record;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.mivaria.operate.dll.DLLImplApk;
import com.mivaria.operate.impl.GameTool;
import com.mivaria.operate.impl.clicker.Scheme;
import com.mivaria.operate.support.AlLog;

/**
 * A recording on screen: the overlay over the game window (RecordReceiverLayout) that draws and
 * records every touch and passes it on to the game, its panel, and the replay of the scheme's
 * events, scheme.times rounds (0: until stopped) scheme.interval ms apart.
 */
public class RecordReceiver {
    public Activity activity;
    public RecordReceiverLayout layout;
    public FloatingControlRecord control;
    /** The scheme in hand is stored as it is; a close needs no confirmation. */
    public boolean saved;
    /** A replay is set up and waits for "run". */
    public boolean prepared;

    /**
     * Read afresh on each call, so callers see whatever scheme the provider holds now; callers
     * treat null as nothing to do.
     */
    public final Scheme scheme() {
        return GameTool.getInstance().getClicker().getEventProvider().getScheme();
    }

    /**
     * warm: a stored scheme is run, so real touches are not recorded.
     */
    public void show(Activity activity, boolean warm) {
        this.activity = activity;
        if (layout == null) {
            control = new FloatingControlRecord(this);
            layout = new RecordReceiverLayout(activity, control);
            // Each touch is drawn and recorded by the overlay first and then handed to the game;
            // returning true keeps it from going on by any other path.
            layout.setOnTouchListener((v, event) -> {
                layout.handleTouch(event);
                // A copy is dispatched because the original belongs to the overlay's dispatch; the
                // copy is ours and is recycled once the synchronous dispatch returns.
                MotionEvent copy = MotionEvent.obtain(event);
                activity.dispatchTouchEvent(copy);
                copy.recycle();
                return true;
            });
            WindowManager.LayoutParams params = DLLImplApk.singleton().getProvider().getLayoutParams();
            params.width = WindowManager.LayoutParams.MATCH_PARENT;
            params.height = WindowManager.LayoutParams.MATCH_PARENT;
            // A failed addView is only logged; layout and control stay set, so a later show only
            // makes the overlay visible.
            try {
                activity.getWindowManager().addView(layout, params);
            } catch (Throwable e) {
                AlLog.e(e, "[GT] add record layout: %s", e.getMessage());
            }
        } else {
            layout.setVisibility(View.VISIBLE);
        }
        layout.clearStrokes();
        FloatingControlRecord.recording = true;
        // A warm start locks the overlay, so the stored scheme is replayed but not added to.
        FloatingControlRecord.locked = warm;
        FloatingControlRecord.paused = false;
        FloatingControlRecord.replaying = false;
        prepared = false;
        control.show(activity);
    }

    public void setSaved(boolean saved) {
        this.saved = saved;
    }

    public boolean isSaved() {
        return saved;
    }

    public void prepare() {
        prepared = true;
        control.refresh();
    }

    public boolean isBeforeExecuting() {
        // Becomes false once execute clears prepared, or when a replay is already running.
        return prepared && !FloatingControlRecord.replaying;
    }

    /**
     * Settings of a record page: take touches or not, a key naming the event, start a new
     * recording, ms between rounds and the rounds (0: until stopped).
     */
    public void applySettings(boolean isRegisterListener, String eventKey, boolean isCreate, int interval, int total) {
        AlLog.v("[GT] record settings %s: listen %s, create %s", eventKey, isRegisterListener, isCreate);
        Scheme scheme = scheme();
        if (scheme != null) {
            scheme.interval = interval;
            scheme.times = total;
            if (isCreate) {
                scheme.events.clear();
            }
        }
        // A new recording unlocks the overlay even after a warm show or finishRecording, so
        // touches are recorded again.
        if (isCreate && layout != null) {
            layout.clearStrokes();
            FloatingControlRecord.locked = false;
        }
        // Nothing can be recorded without an overlay, whatever the page asks.
        FloatingControlRecord.recording = isRegisterListener && layout != null;
    }

    /**
     * Replays the scheme's events into the game and the overlay, which draws them again.
     */
    public void execute() {
        Scheme scheme = scheme();
        if (scheme == null || layout == null) {
            return;
        }
        // The state is set before the replay starts so the refresh below shows a running replay;
        // the callback clears it when the rounds end.
        prepared = false;
        FloatingControlRecord.locked = true;
        FloatingControlRecord.replaying = true;
        layout.clearStrokes();
        GameTool.getInstance().getClicker().simulateEvent.replay(activity, layout, scheme.events, scheme.times,
                scheme.interval, () -> {
                    FloatingControlRecord.replaying = false;
                    control.refresh();
                });
        control.refresh();
    }

    /**
     * After the replay was stopped.
     */
    public void stop() {
        FloatingControlRecord.replaying = false;
        prepared = false;
        // control is null after a dismiss with reset.
        if (control != null) {
            control.refresh();
        }
    }

    public void pause() {
        FloatingControlRecord.paused = true;
        control.refresh();
    }

    public void resume() {
        FloatingControlRecord.paused = false;
        control.refresh();
    }

    /**
     * The recording is complete: further touches go to the game only.
     */
    public void finishRecording() {
        FloatingControlRecord.locked = true;
        FloatingControlRecord.paused = false;
        control.refresh();
    }

    /**
     * With reset the overlay and panel go; without, they are hidden.
     */
    public void dismiss(Activity activity, boolean reset) {
        // The replay is stopped even when no overlay was ever shown.
        GameTool.getInstance().getClicker().simulateEvent.stop();
        FloatingControlRecord.recording = false;
        FloatingControlRecord.replaying = false;
        prepared = false;
        if (layout == null) {
            return;
        }
        control.dismiss(reset);
        // Hidden only: layout and control are kept, and the next show reuses them.
        if (!reset) {
            layout.setVisibility(View.GONE);
            return;
        }
        try {
            activity.getWindowManager().removeView(layout);
        } catch (Throwable e) {
            AlLog.e(e, "[GT] remove record layout: %s", e.getMessage());
        }
        // Nulled so the next show builds and adds a new overlay.
        layout = null;
        control = null;
    }

    public boolean isExecuting() {
        return FloatingControlRecord.isReplaying();
    }
}
