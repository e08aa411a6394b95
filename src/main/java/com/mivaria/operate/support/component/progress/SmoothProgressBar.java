/*
 * Draws a filled bar whose width is shown percent of the view's width. changeProgress clamps the
 * target, cancels any running animation, and then either jumps or animates shown from its current
 * value to the target. Reaching 100 hides the view and resets shown to 0, so the next load starts
 * empty.
 */
package com.mivaria.operate.support.component.progress;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.mivaria.operate.support.Res;

/**
 * The thin page-loading line across the top of a web view: it grows to the progress, and hides
 * once it reaches 100.
 */
public class SmoothProgressBar extends View {
    public static final long ANIM_DURATION = 300L;

    public final Paint paint = new Paint();
    /** The progress drawn now, 0..100. */
    public float shown;
    public int progress;
    public ValueAnimator animator;

    public SmoothProgressBar(Context context) {
        this(context, null);
    }

    public SmoothProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Res.getColor(Res.color("thee_color_progress")));
    }

    public void changeProgress(int progress, boolean animate) {
        // Clamped to 0..100: 120 becomes 100 and -5 becomes 0.
        this.progress = Math.max(0, Math.min(100, progress));
        if (animator != null) {
            // Cancelling first keeps two animators from writing shown at once; the old animator's
            // end listener sees its cancelled flag and skips setShown.
            animator.cancel();
            animator = null;
        }
        // A new load below 100 makes a hidden bar visible again; a target of 100 leaves visibility
        // to setShown.
        if (this.progress < 100 && getVisibility() != VISIBLE) {
            setVisibility(VISIBLE);
        }
        if (!animate) {
            setShown(this.progress);
            return;
        }
        // The animation starts from the value drawn now, so an interrupted animation carries on
        // from where it stopped instead of jumping.
        animator = ValueAnimator.ofFloat(shown, this.progress);
        animator.setDuration(ANIM_DURATION);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                shown = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            private boolean cancelled;

            @Override
            public void onAnimationCancel(Animator animation) {
                cancelled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Only a natural end snaps to the final progress, and this is where a target of
                // 100 hides the bar.
                if (!cancelled) {
                    setShown(SmoothProgressBar.this.progress);
                }
            }
        });
        animator.start();
    }

    public final void setShown(float value) {
        shown = value;
        // At 100 the bar hides and shown resets to 0, so a later changeProgress animates up from
        // the left edge.
        if (value >= 100) {
            setVisibility(GONE);
            shown = 0;
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The width is proportional: shown 40 on a 500 px wide view fills 0..200 px.
        canvas.drawRect(0, 0, getWidth() * shown / 100f, getHeight(), paint);
    }
}
