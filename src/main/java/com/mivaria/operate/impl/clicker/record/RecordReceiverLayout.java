/*
 * Records touch strokes while recording is active. Each handled event is appended to the clicker's
 * touch event list unless a replay is running, and the gesture is drawn as a path with numbered
 * markers at its start and end. In segment mode every stroke keeps its own path and paint in
 * strokes, so earlier strokes stay on screen; otherwise a single path is replaced at each down.
 * nextNumber numbers strokes from 1, advances on each up, and caps real input at 100 strokes.
 * Window focus changes are passed on to the owning FloatingControlRecord.
 */
package com.mivaria.operate.impl.clicker.record;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.util.Pair;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.mivaria.operate.impl.GameTool;
import com.mivaria.operate.impl.clicker.SimulateEvent;
import com.mivaria.operate.impl.clicker.TouchEvent;
import com.mivaria.operate.impl.support.DLLRes;
import com.mivaria.operate.impl.support.DLLToast;
import com.mivaria.operate.support.Res;

import java.util.ArrayList;

public
class RecordReceiverLayout extends FrameLayout implements EventHandler {
    /**
     * Segment-mode strokes in drawing order; the last entry is the stroke in progress.
     */
    public final ArrayList<Pair<Path, Paint>> strokes = new ArrayList<>();
    public Path path;
    public RecordCircleView startCircle;
    public RecordCircleView endCircle;
    public final Paint strokePaint;
    public final int gradientStartColor;
    public final int gradientEndColor;
    public LinearGradient gradient;
    /**
     * Number shown on both markers of the next stroke. It is reset to 1 by clearStrokes and when a
     * replay restarts.
     */
    public int nextNumber = 1;
    public final FloatingControlRecord recordControl;

    public RecordReceiverLayout(Context context, FloatingControlRecord recordControl) {
        super(context);
        // FrameLayout skips onDraw by default, so without this the stroke paths would never
        // appear.
        this.setWillNotDraw(false);
        strokePaint = new Paint();
        path = new Path();
        strokePaint.setAntiAlias(true);
        strokePaint.setStrokeWidth(DLLRes.dip2px(14.0F));
        strokePaint.setColor(DLLRes.getColor(Res.color("thee_ope_impl_color_primary")));
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeJoin(Paint.Join.ROUND);
        gradientStartColor = DLLRes.getColor(Res.color("thee_ope_clicker_gradient_start_ffffff"));
        gradientEndColor = DLLRes.getColor(Res.color("thee_ope_clicker_gradient_end_ffffff"));
        this.recordControl = recordControl;
    }

    public void clearStrokes() {
        this.removeAllViews();
        // Resetting each path before clearing the list drops its points as well as the entry.
        if (isSegmentMode()) {
            for (Pair<Path, Paint> stroke : strokes) {
                stroke.first.reset();
            }
            strokes.clear();
        } else {
            path = new Path();
        }
        this.invalidate();
        nextNumber = 1;
    }

    public final boolean isSegmentMode() {
        // With no scheme yet, the layout behaves as single-path mode.
        if (GameTool.getInstance().getClicker().getEventProvider().getScheme() == null) {
            return false;
        }
        return GameTool.getInstance().getClicker().getEventProvider().getScheme().segmentMode;
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (isSegmentMode()) {
            for (Pair<Path, Paint> stroke : strokes) {
                canvas.drawPath(stroke.first, stroke.second);
            }
        } else {
            Path currentPath = path;
            if (currentPath != null) {
                canvas.drawPath(currentPath, strokePaint);
            }
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        FloatingControlRecord recordControl = this.recordControl;
        if (recordControl != null) {
            recordControl.onFocusChanged(hasWindowFocus);
        }
    }

    @Override
    public void handleTouch(MotionEvent event) {
        if (!FloatingControlRecord.isRecording()) {
            return;
        }

        // Events marked with SimulateEvent.META_STATE skip the lock, pause and limit checks below.
        // Only real input is held back by them.
        if (event.getMetaState() != SimulateEvent.META_STATE &&
            (FloatingControlRecord.isLocked() || FloatingControlRecord.isPaused())) {
            return;
        }

        // nextNumber only exceeds 100 after 100 strokes have ended, so the 101st real stroke is
        // refused with a toast.
        if (event.getMetaState() != SimulateEvent.META_STATE && nextNumber > 100) {
            DLLToast.show(Res.string("thee_ope_clicker_record_num_upper_limit"));
            return;
        }

        float x = event.getX();
        float y = event.getY();

        // Only real input marks the clicker as modified.
        if (event.getMetaState() != SimulateEvent.META_STATE) {
            GameTool.getInstance().getClicker().setModifyClicker(true);
        }

        // The event is stored before its action is examined. A down that later returns because
        // recording is paused is still recorded.
        if (!FloatingControlRecord.isReplaying()) {
            GameTool.getInstance().getClicker().getEventProvider().getTouchEvents().add(new TouchEvent(event));
        }

        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // startFirst is true when a replay restarts while the numbering has moved past 1;
            // numbering then starts over at 1.
            boolean startFirst = nextNumber != 1 && FloatingControlRecord.isReplaying() && SimulateEvent.restartIndex;
            // Old markers are cleared at each down, except for marked events in segment mode.
            // There the markers of earlier strokes stay until a restart.
            if (event.getMetaState() != SimulateEvent.META_STATE || !isSegmentMode() || startFirst) {
                this.removeAllViews();
                this.invalidate();
            }

            if (startFirst) {
                nextNumber = 1;
            }

            if (FloatingControlRecord.isPaused() && !FloatingControlRecord.isReplaying()) {
                return;
            }

            startCircle = new RecordCircleView(this.getContext());
            startCircle.setCount(nextNumber);
            startCircle.setPosition(x, y);
            // addView without layout params gives FrameLayout's default match-parent size. The
            // marker therefore spans the layout, and the raw touch coordinates place it correctly.
            this.addView(startCircle);

            if (isSegmentMode()) {
                Path newPath = new Path();
                newPath.moveTo(x, y);

                // Each stroke gets its own paint, so the gradient set at its up changes no other
                // stroke. While in progress, the stroke is drawn in the solid primary colour.
                Paint newPaint = new Paint();
                newPaint.setAntiAlias(true);
                newPaint.setStrokeWidth(DLLRes.dip2px(14.0F));
                newPaint.setStyle(Paint.Style.STROKE);
                newPaint.setStrokeJoin(Paint.Join.ROUND);
                newPaint.setShader(null);
                newPaint.setColor(DLLRes.getColor(Res.color("thee_ope_impl_color_primary")));

                strokes.add(new Pair<>(newPath, newPaint));
            } else {
                path = new Path();
                // Clearing the shader left by the previous up returns the single path to the solid
                // colour while it is being drawn.
                strokePaint.setShader(null);
                strokePaint.setColor(DLLRes.getColor(Res.color("thee_ope_impl_color_primary")));
                path.moveTo(x, y);
            }
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            if (isSegmentMode()) {
                // A move extends the most recent stroke, the one added by the last down.
                Pair<Path, Paint> lastStroke = strokes.get(strokes.size() - 1);
                lastStroke.first.lineTo(x, y);
            } else {
                Path currentPath = path;
                if (currentPath != null) {
                    currentPath.lineTo(x, y);
                }
            }
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            // The end marker reuses the start marker's number, so both ends of a stroke show the
            // same count.
            endCircle = new RecordCircleView(this.getContext());
            endCircle.setCount(nextNumber);
            endCircle.setPosition(x, y);
            this.addView(endCircle);

            // No start circle yet when no down of a stroke was handled before this up.
            if (startCircle != null) {
                startCircle.applyTheme();
            }
            endCircle.applyTheme();

            // Vertical gradient from the top edge to the layout's height, with CLAMP holding the
            // end colours beyond it. It replaces the solid colour once the stroke is finished.
            gradient = new LinearGradient(
                    0.0F,
                    0.0F,
                    0.0F,
                    getHeight(),
                    gradientStartColor,
                    gradientEndColor,
                    Shader.TileMode.CLAMP);

            if (isSegmentMode()) {
                int lastIndex = strokes.size() - 1;
                if (lastIndex >= 0) {
                    strokes.get(lastIndex).second.setShader(gradient);
                }
            } else {
                strokePaint.setShader(gradient);
            }

            invalidate();
            // Numbering advances only when a stroke ends.
            nextNumber++;
        }
        // Invalidating after every action redraws the path as it grows on each move.
        this.invalidate();
    }
}
