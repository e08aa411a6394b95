/*
 * Builds the recording panel once, the first time it is shown, as a window at the top centre, and
 * reuses it afterwards. Its buttons pass the user's choices to ClickerController or to the
 * RecordReceiver, and each one also reports an event. The static flags are shared with the record
 * overlay, and refresh turns them into the panel's labels and visibility. onFocusChanged sets
 * paused when the focus is lost. dismiss without reset only hides the panel; with reset it removes
 * the window, so the next show inflates a new one.
 */
package com.mivaria.operate.impl.clicker.record;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.mivaria.operate.dll.DLLImplApk;
import com.mivaria.operate.impl.GameTool;
import com.mivaria.operate.impl.clicker.ClickerController;
import com.mivaria.operate.impl.clicker.SaveSchemeProvider;
import com.mivaria.operate.impl.report.ImplEventReport;
import com.mivaria.operate.impl.support.DLLRes;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.Res;

/**
 * The panel of a recording: pause or go on, finish, run or stop the replay, save, close. Its
 * flags say what the record overlay takes: recording (the overlay is live), locked (real touches
 * are not recorded: the recording is finished, or a stored one is run), paused (not recorded
 * for now) and replaying.
 */
public class FloatingControlRecord {
    /**
     * Static and shared with the record overlay; within this class only onFocusChanged writes one
     * of them, paused.
     */
    public static boolean recording;
    public static boolean locked;
    public static boolean paused;
    public static boolean replaying;

    public final RecordReceiver receiver;
    public View panel;
    public WindowManager windowManager;
    public TextView pauseText;
    public TextView finishText;
    public TextView executeText;
    /**
     * The last focus state seen, so that only a loss of focus after a gain counts.
     */
    public boolean focused;

    public FloatingControlRecord(RecordReceiver receiver) {
        this.receiver = receiver;
    }

    public static boolean isRecording() {
        return recording;
    }

    public static boolean isLocked() {
        return locked;
    }

    public static boolean isPaused() {
        return paused;
    }

    public static boolean isReplaying() {
        return replaying;
    }

    public void show(Activity activity) {
        // A panel hidden by dismiss(false) is shown again as it was, with its labels brought up to
        // date.
        if (panel != null) {
            panel.setVisibility(View.VISIBLE);
            refresh();
            return;
        }
        ClickerController clicker = GameTool.getInstance().getClicker();
        windowManager = activity.getWindowManager();
        panel = DLLRes.inflate(activity, Res.layout("thee_ope_clicker_record_view"));
        pauseText = panel.findViewById(Res.id("thee_ope_record_pause"));
        finishText = panel.findViewById(Res.id("thee_ope_record_finish"));
        executeText = panel.findViewById(Res.id("thee_ope_record_execute"));
        // Resuming goes through the receiver and pausing through the controller.
        pauseText.setOnClickListener(v -> {
            if (paused) {
                receiver.resume();
            } else {
                clicker.pauseRecording();
            }
            ImplEventReport.report(Res.string("thee_ope_event_record_str_pause"));
        });
        finishText.setOnClickListener(v -> {
            clicker.stopRecording();
            ImplEventReport.report(Res.string("thee_ope_event_record_str_finish"));
        });
        // While replaying, the same button stops both the replay and the recording; otherwise the
        // receiver starts the replay.
        executeText.setOnClickListener(v -> {
            if (replaying) {
                clicker.stopSimulateAndRecord();
            } else {
                receiver.execute();
            }
            ImplEventReport.report(Res.string("thee_ope_event_record_str_execute"));
        });
        panel.findViewById(Res.id("thee_ope_record_save")).setOnClickListener(v -> {
            new SaveSchemeProvider().save(false, clicker.getEventProvider().getScheme(), false, false);
            ImplEventReport.report(Res.string("thee_ope_event_clicker_str_save"));
        });
        // A confirmation is asked for only when the scheme was changed and the receiver has not
        // saved it; otherwise the scheme exits at once.
        panel.findViewById(Res.id("thee_ope_record_close")).setOnClickListener(v -> {
            if (clicker.isModifyClicker() && !receiver.isSaved()) {
                clicker.confirmClose(true);
            } else {
                new SaveSchemeProvider().exit(clicker.getEventProvider().getScheme(), true);
            }
            ImplEventReport.report(Res.string("thee_ope_event_record_str_close"));
        });
        WindowManager.LayoutParams params = DLLImplApk.singleton().getProvider().getLayoutParams();
        params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        // Offsets the panel 16 dp down from the top edge.
        params.y = DLLRes.dip2px(16);
        try {
            windowManager.addView(panel, params);
        } catch (Throwable e) {
            // On failure the panel field stays set, so a later show takes the reuse path and does
            // not add the window again.
            AlLog.e(e, "[GT] add record panel: %s", e.getMessage());
        }
        // Brings the labels into line with the flags as they stand when the panel appears.
        refresh();
    }

    /**
     * Pause and finish belong to a recording under way; run turns to stop while replaying.
     */
    public void refresh() {
        if (panel == null) {
            return;
        }
        pauseText.setText(Res.string(paused ? "thee_ope_clicker_record_resume" : "thee_ope_clicker_record_pause"));
        // Locked covers a finished recording and a stored one being run, where pausing or
        // finishing has no meaning.
        pauseText.setVisibility(locked ? View.GONE : View.VISIBLE);
        finishText.setVisibility(locked ? View.GONE : View.VISIBLE);
        executeText.setText(Res.string(replaying ? "thee_ope_clicker_record_stop" : "thee_ope_clicker_record_execute"));
    }

    /**
     * The overlay losing the focus it had (a dialog over the recording) pauses the recording, so
     * taps on the dialog are not recorded.
     */
    public void onFocusChanged(boolean hasFocus) {
        // For example, a dialog taking focus from an overlay that had it, during a live, unlocked
        // recording, pauses the recording and switches the label to resume. A loss of focus while
        // already paused changes nothing.
        if (focused && !hasFocus && recording && !locked && !paused) {
            paused = true;
            refresh();
        }
        focused = hasFocus;
    }

    public void dismiss(boolean reset) {
        if (panel == null) {
            return;
        }
        if (!reset) {
            panel.setVisibility(View.GONE);
            return;
        }
        try {
            windowManager.removeView(panel);
        } catch (Throwable e) {
            AlLog.e(e, "[GT] remove record panel: %s", e.getMessage());
        }
        // With no panel, refresh does nothing until show inflates a new one.
        panel = null;
    }
}
