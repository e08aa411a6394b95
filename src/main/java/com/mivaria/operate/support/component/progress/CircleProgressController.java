/*
 * Draws a circular spinner into an ImageView. apply installs an ArcDrawable that fills the view's
 * bounds and starts an endless linear RotateAnimation about the view's centre. The drawable itself
 * never changes; all motion comes from the view animation. stop clears only that animation, so the
 * arc drawable stays in place until it is replaced.
 */
package com.mivaria.operate.support.component.progress;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

import com.mivaria.operate.support.Res;

/**
 * Turns an ImageView into a spinning circular progress: an open arc that rotates until
 * {@link #stop(ImageView)}.
 */
public final class CircleProgressController {
    /** A 3 dp arc. */
    public static final int STYLE_NORMAL = 0;
    /** A 2 dp arc over a faint full ring. */
    public static final int STYLE_THIN = 2;

    /**
     * One full 360 degree turn takes this many milliseconds.
     */
    public static final long ROUND_DURATION = 1000L;

    private CircleProgressController() {
    }

    /**
     * Applies the normal style in the SDK progress colour.
     */
    public static void apply(ImageView view) {
        apply(view, Res.getColor(Res.color("thee_color_progress")), STYLE_NORMAL);
    }

    public static void apply(ImageView view, int color, int style) {
        // density converts the dp stroke widths into pixels, e.g. 3 dp at density 2.0 gives a 6 px
        // stroke.
        float density = view.getResources().getDisplayMetrics().density;
        view.setImageDrawable(new ArcDrawable(color, style, density));
        // A pivot of 0.5/0.5 relative to self spins the view around its own centre.
        RotateAnimation rotate = new RotateAnimation(0f, 360f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotate.setDuration(ROUND_DURATION);
        // INFINITE repeat with a LinearInterpolator gives constant speed with no pause between
        // turns, until stop or another animation replaces this one.
        rotate.setRepeatCount(Animation.INFINITE);
        rotate.setInterpolator(new LinearInterpolator());
        view.startAnimation(rotate);
    }

    public static void stop(ImageView view) {
        view.clearAnimation();
    }

    /**
     * A 270 degree arc filling the bounds.
     */
    public static class ArcDrawable extends Drawable {
        public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        public final Paint track;
        public final RectF oval = new RectF();

        public ArcDrawable(int color, int style, float density) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setColor(color);
            // Only STYLE_THIN gives 2 dp; any other style value, including an unknown one, gets 3
            // dp.
            paint.setStrokeWidth((style == STYLE_THIN ? 2 : 3) * density);
            if (style == STYLE_THIN) {
                track = new Paint(paint);
                // The track copies the arc paint at a quarter of its alpha, floored at 1; an
                // opaque colour with alpha 255 gives 63.
                track.setAlpha(Math.max(1, paint.getAlpha() / 4));
            } else {
                track = null;
            }
        }

        @Override
        public void draw(Canvas canvas) {
            // Insetting by half the stroke width keeps the stroke's outer edge inside the bounds
            // instead of clipping it.
            float inset = paint.getStrokeWidth() / 2;
            oval.set(getBounds());
            oval.inset(inset, inset);
            if (track != null) {
                canvas.drawOval(oval, track);
            }
            // The arc starts at -90 degrees (12 o'clock) and sweeps 270 degrees clockwise, leaving
            // a quarter gap.
            canvas.drawArc(oval, -90f, 270f, false, paint);
        }

        @Override
        public void setAlpha(int alpha) {
            // Only the arc paint changes; the track keeps the alpha it was given in the
            // constructor.
            paint.setAlpha(alpha);
            invalidateSelf();
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            // The filter likewise applies to the arc only, not to the track.
            paint.setColorFilter(colorFilter);
            invalidateSelf();
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }
}
