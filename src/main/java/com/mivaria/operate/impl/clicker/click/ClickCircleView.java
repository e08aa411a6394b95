/*
 * Draws one click point as a ring, a disc and a number in a window of its own, sized twice the
 * outer radius and placed so that its centre sits on the TouchEvent's x and y. A drag moves the
 * window through the WindowManager and writes the new centre back into that same TouchEvent, so
 * the point itself moves. setTouchable switches FLAG_NOT_TOUCHABLE and redraws, and the static
 * running flag stops all drags while a scheme plays.
 */
package com.mivaria.operate.impl.clicker.click;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.mivaria.operate.dll.DLLImplApk;
import com.mivaria.operate.impl.GameTool;
import com.mivaria.operate.impl.clicker.Scheme;
import com.mivaria.operate.impl.clicker.TouchEvent;
import com.mivaria.operate.impl.support.DLLRes;
import com.mivaria.operate.support.Res;

/**
 * Marker of one click point, in its own small window over the game: an outer ring, an inner
 * disc and the point's number, centred on the point's TouchEvent. While touchable (the selected
 * point) it can be dragged, which moves the point.
 */
public class ClickCircleView extends View {
    /** True while a click scheme runs; the panel and the points cannot be dragged then. */
    public static boolean running;

    /**
     * The instance passed in, not a copy: drags write its x and y directly.
     */
    public final TouchEvent event;
    public final WindowManager windowManager;
    public final WindowManager.LayoutParams params;
    public final int outerRadius;
    public final int innerRadius;
    public final Paint outlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public int number;
    public boolean touchable;
    /**
     * Window position and raw screen position at the down. Raw values are used because the view
     * travels with its window, so view-local coordinates would shift under the finger.
     */
    public int lastX, lastY;
    public float lastRawX, lastRawY;
    /**
     * Set only by a move, so a tap with no move does not mark the scheme as changed.
     */
    public boolean moved;

    public ClickCircleView(Activity activity, TouchEvent event, int number) {
        super(activity);
        this.event = event;
        this.number = number;
        Scheme scheme = GameTool.getInstance().getClicker().getEventProvider().getScheme();
        outerRadius = DLLRes.dip2px(scheme.outerRadius);
        innerRadius = DLLRes.dip2px(scheme.innerRadius);
        outlinePaint.setColor(DLLRes.getColor(Res.color("thee_ope_clicker_view_circle_out_color")));
        circlePaint.setColor(DLLRes.getColor(Res.color("thee_ope_clicker_view_circle_color")));
        textPaint.setColor(DLLRes.getColor(Res.color("thee_ope_clicker_view_text_color")));
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, scheme.textSize,
                DLLRes.resource().getDisplayMetrics()));
        windowManager = activity.getWindowManager();
        params = DLLImplApk.singleton().getProvider().getLayoutParams();
        params.width = outerRadius * 2;
        params.height = outerRadius * 2;
        // For a point at (300, 500) with an outer radius of 30 px, the window is 60 by 60 at (270,
        // 470), which puts its centre on the point; the int cast drops the fraction.
        params.x = (int) event.x - outerRadius;
        params.y = (int) event.y - outerRadius;
        // Every marker starts unable to take touches; only setTouchable(true) clears the flag.
        params.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
    }

    public void setNumber(int number) {
        this.number = number;
        invalidate();
    }

    /**
     * The touchable point is the selected one: drawn with the pressed ring, and its window takes
     * touches.
     */
    public void setTouchable(boolean touchable) {
        this.touchable = touchable;
        outlinePaint.setColor(DLLRes.getColor(Res.color(touchable
                ? "thee_ope_clicker_view_circle_press_out_color" : "thee_ope_clicker_view_circle_out_color")));
        if (touchable) {
            params.flags &= ~WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
        } else {
            params.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
        }
        // Before the view is attached, the changed flags are picked up when addView receives
        // params; updateViewLayout is called only on a view that is already attached.
        if (isAttachedToWindow()) {
            windowManager.updateViewLayout(this, params);
        }
        invalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The outer disc is painted first and the inner one over it, so the ring that shows is as
        // wide as the outer radius minus the inner one.
        canvas.drawCircle(outerRadius, outerRadius, outerRadius, outlinePaint);
        canvas.drawCircle(outerRadius, outerRadius, innerRadius, circlePaint);
        Paint.FontMetrics metrics = textPaint.getFontMetrics();
        // Centres the text box on the circle: with top -20 and bottom 5, the baseline is
        // outerRadius + 12.5 - 5, which is 7.5 px below the centre.
        canvas.drawText(String.valueOf(number), outerRadius,
                outerRadius + (metrics.bottom - metrics.top) / 2 - metrics.bottom, textPaint);
    }

    /**
     * Drags the window; the point follows its centre, and a move counts as a change of the
     * scheme.
     */
    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // Returning false takes no part in the gesture, so no drag starts.
        if (!touchable || running) {
            return false;
        }
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = params.x;
                lastY = params.y;
                lastRawX = e.getRawX();
                lastRawY = e.getRawY();
                moved = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                // With a down at raw (100, 200) on a window at (270, 470), a finger at (110, 190)
                // puts the window at (280, 460) and the point at (310, 490).
                params.x = lastX + (int) (e.getRawX() - lastRawX);
                params.y = lastY + (int) (e.getRawY() - lastRawY);
                event.x = params.x + outerRadius;
                event.y = params.y + outerRadius;
                moved = true;
                windowManager.updateViewLayout(this, params);
                return true;
            case MotionEvent.ACTION_UP:
                if (moved) {
                    GameTool.getInstance().getClicker().setModifyClicker(true);
                }
                return true;
            default:
                return true;
        }
    }
}
