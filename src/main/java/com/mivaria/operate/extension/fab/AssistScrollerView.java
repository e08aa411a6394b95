package com.mivaria.operate.extension.fab;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.mivaria.operate.support.Res;

/**
 * The window that carries the assist ball. The ball follows a drag, then scrolls to the nearest
 * screen edge; after {@link #DOCK_DELAY_MS} without a touch it rolls half behind that edge and
 * fades to {@link #DOCKED_ALPHA}. A touch brings it back out.
 */
class AssistScrollerView extends FrameLayout {
    /**
     * Idle time before dock() runs. Every touch-down cancels a pending dock, and the timer
     * restarts after a tap, after a finished scroll or after resetPosition.
     */
    public static final long DOCK_DELAY_MS = 3000;

    /**
     * Length of both the edge scroll and the dock roll.
     */
    public static final long SCROLL_MS = 250;

    /**
     * The docked alpha; AssistBallView keeps a right-docked label square at exactly this value.
     */
    public static final int DOCKED_ALPHA = 178;

    public final AssistBallView ballView;

    public final WindowManager windowManager;

    public final WindowManager.LayoutParams params;

    /**
     * A move that stays within this distance of the down point is still a tap.
     */
    public final int touchSlop;

    public OnEventListener listener;

    public int screenWidth;

    public int screenHeight;

    /**
     * True between addToWindow and removeFromWindow. While false, updateWindow does nothing, so
     * params can change before the view is in the window.
     */
    public boolean added;

    /**
     * Set while the owner keeps the ball out of sight; a scroll that ends in this state takes the
     * ball out of the window (see {@link OnEventListener#onScrollStopped()}).
     */
    public boolean hidden;

    public boolean dragging;

    /**
     * Raw screen coordinates, not view coordinates, because the window moves under the finger
     * during a drag.
     */
    public float downX;

    public float downY;

    /**
     * The window position at touch-down; a drag adds the raw finger offset to it.
     */
    public int downParamX;

    public int downParamY;

    public ValueAnimator animator;

    /**
     * Posted on this view, so removeCallbacks(dockTask) drops a dock that is still pending.
     */
    public final Runnable dockTask = new Runnable() {
        @Override
        public void run() {
            dock();
        }
    };

    public AssistScrollerView(Context context, AssistBallView.Conf conf) {
        super(context);
        ballView = new AssistBallView(context, conf);
        addView(ballView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        setId(Res.id("thee_ope_id_fab"));
        // A tap (a touch that did not drag) is a click, so it also comes through performClick.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onBallClick();
                }
            }
        });

        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        params = new WindowManager.LayoutParams();
        params.type = WindowManager.LayoutParams.TYPE_APPLICATION;
        params.format = PixelFormat.TRANSLUCENT;
        // NOT_FOCUSABLE leaves keys and input focus with the game window. NO_LIMITS lets a drag
        // carry the window partly off screen; placeOnEdge clamps it back.
        params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
        // Makes params.x and params.y count from the top-left corner, which all the edge math
        // below assumes.
        params.gravity = Gravity.LEFT | Gravity.TOP;
        params.width = WindowManager.LayoutParams.WRAP_CONTENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;

        screenWidth = Res.screenWidth();
        screenHeight = Res.screenHeight();
        // First placement: left edge, a third of the way down.
        params.x = 0;
        // For example, a screen height of 1920 puts the first y at 640.
        params.y = screenHeight / 3;
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setOnEventListener(OnEventListener listener) {
        this.listener = listener;
    }

    public boolean isAdded() {
        return added;
    }

    public void addToWindow() {
        // WindowManager rejects a view that is already added, so check isAdded() before calling
        // this.
        windowManager.addView(this, params);
        added = true;
    }

    public void removeFromWindow() {
        // The dock timer and the scroll stop first, so neither can act on the view after it leaves
        // the window.
        removeCallbacks(dockTask);
        cancelScroll();
        windowManager.removeViewImmediate(this);
        added = false;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    /**
     * The host content size changed (rotation, split screen): the ball goes back to its edge.
     */
    public void onScreenSizeChanged(int width, int height) {
        screenWidth = width;
        screenHeight = height;
        // A hidden ball only stores the new size and is placed again on its next reset.
        if (!hidden) {
            resetPosition();
        }
    }

    /**
     * Brings the ball out of its dock and puts it on its edge inside the screen.
     */
    public void resetPosition() {
        // The pending dock and the scroll stop first so neither moves the ball after it is placed;
        // the dock timer then starts again from now.
        removeCallbacks(dockTask);
        cancelScroll();
        undock();
        placeOnEdge(ballView.mode);
        updateWindow();
        postDelayed(dockTask, DOCK_DELAY_MS);
    }

    /**
     * Redraws the ball after it was shown again.
     */
    public void refreshView() {
        // With hidden cleared, the next finished scroll docks the ball instead of reporting
        // onScrollStopped.
        hidden = false;
        ballView.refresh();
    }

    /**
     * reset clears the dot and the label; otherwise an empty text shows the dot and any other
     * text the label.
     */
    public void updateRedDot(boolean reset, String text) {
        ballView.setTextState(reset, text);
        ballView.requestLayout();
        ballView.invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Returning true on down is what delivers the rest of the gesture to this view.
                removeCallbacks(dockTask);
                cancelScroll();
                undock();
                downX = event.getRawX();
                downY = event.getRawY();
                downParamX = params.x;
                downParamY = params.y;
                dragging = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                float dx = event.getRawX() - downX;
                float dy = event.getRawY() - downY;
                // Once past the slop, the gesture stays a drag until up or cancel. For example,
                // with a slop of 16, a move of (10, 13) is about 16.4 and starts the drag.
                if (!dragging && Math.hypot(dx, dy) > touchSlop) {
                    dragging = true;
                }
                if (dragging) {
                    // The full offset is applied, including the part inside the slop, so the ball
                    // lines up with the finger.
                    params.x = downParamX + (int) dx;
                    params.y = downParamY + (int) dy;
                    updateWindow();
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (dragging) {
                    dragging = false;
                    scrollToEdge();
                } else {
                    // On a tap the ball stays where it is, so only the dock timer restarts.
                    postDelayed(dockTask, DOCK_DELAY_MS);
                    performClick();
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled gesture still ends on an edge, even without a drag.
                dragging = false;
                scrollToEdge();
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The label widens the ball and docking narrows it; a right-edge ball keeps its right side
        // on the edge.
        if (added && ballView.mode == AssistBallView.MODE_RIGHT && !dragging) {
            params.x = screenWidth - w;
            updateWindow();
        }
    }

    /**
     * Scrolls the ball from where the drag left it to the nearest edge.
     */
    public final void scrollToEdge() {
        // placeOnEdge computes the target and stores the mode. The start position is then put back
        // so the scroll runs from it.
        final int fromX = params.x;
        final int fromY = params.y;
        placeOnEdge(nearestEdge());
        final int toX = params.x;
        final int toY = params.y;
        params.x = fromX;
        params.y = fromY;

        // Kept in the field so cancelScroll can stop it.
        animator = ValueAnimator.ofFloat(0F, 1F).setDuration(SCROLL_MS);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float f = (float) animation.getAnimatedValue();
                params.x = (int) (fromX + (toX - fromX) * f);
                params.y = (int) (fromY + (toY - fromY) * f);
                updateWindow();
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            // Animator.cancel() also calls onAnimationEnd, so this flag stops a cancelled scroll
            // from docking or reporting a stop.
            boolean cancelled;

            @Override
            public void onAnimationCancel(Animator animation) {
                cancelled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                animator = null;
                if (cancelled) {
                    return;
                }
                // A scroll that ends while hidden lets the owner take the ball out, and it does
                // not dock.
                if (hidden) {
                    if (listener != null) {
                        listener.onScrollStopped();
                    }
                } else {
                    postDelayed(dockTask, DOCK_DELAY_MS);
                }
            }
        });
        animator.start();
    }

    public final void cancelScroll() {
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
    }

    /**
     * Returns the edge closest to the ball center. Ties go to left, then right, then top, then
     * bottom. For example, on a 1080x1920 screen with size 120 at (900, 100), the center is (960,
     * 160), the distances are 960, 120, 160 and 1760, and the result is RIGHT.
     */
    public final int nearestEdge() {
        int size = ballView.getSize();
        int centerX = params.x + size / 2;
        int centerY = params.y + size / 2;
        int left = centerX;
        int right = screenWidth - centerX;
        int top = centerY;
        int bottom = screenHeight - centerY;
        int min = Math.min(Math.min(left, right), Math.min(top, bottom));
        if (min == left) {
            return AssistBallView.MODE_LEFT;
        } else if (min == right) {
            return AssistBallView.MODE_RIGHT;
        } else if (min == top) {
            return AssistBallView.MODE_TOP;
        }
        return AssistBallView.MODE_BOTTOM;
    }

    /**
     * Puts the window on the given edge, inside the screen along the other axis.
     */
    public final void placeOnEdge(int mode) {
        // The mode lives on the ball view, where dock() and onSizeChanged read it.
        ballView.mode = mode;
        int size = ballView.getSize();
        // Before the first layout getWidth() is 0, so the ball size stands in.
        int width = getWidth() > 0 ? getWidth() : size;
        // Clamps both axes into the screen first; for example, y -50 becomes 0. Then the chosen
        // edge overrides one axis.
        params.x = Math.max(0, Math.min(params.x, screenWidth - width));
        params.y = Math.max(0, Math.min(params.y, screenHeight - size));
        if (mode == AssistBallView.MODE_LEFT) {
            params.x = 0;
        } else if (mode == AssistBallView.MODE_RIGHT) {
            // Uses the full window width, so a ball widened by its label still ends flush with the
            // right edge.
            params.x = screenWidth - width;
        } else if (mode == AssistBallView.MODE_TOP) {
            params.y = 0;
        } else {
            params.y = screenHeight - size;
        }
    }

    /**
     * Rolls the ball half behind its edge, one turn, and fades it.
     */
    public final void dock() {
        // 178 of 255, about 70% opacity.
        ballView.setAlpha(DOCKED_ALPHA);
        final int mode = ballView.mode;
        animator = ValueAnimator.ofFloat(0F, 1F).setDuration(SCROLL_MS);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float f = (float) animation.getAnimatedValue();
                // Goes from 0 to 360 degrees; for example, f 0.5 gives 180. Left and top balls
                // turn negative and right and bottom balls turn positive.
                int turn = (int) (360 * f);
                ballView.setProgress(mode == AssistBallView.MODE_LEFT || mode == AssistBallView.MODE_TOP
                        ? -turn : turn, f);
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                animator = null;
            }
        });
        animator.start();
    }

    public final void undock() {
        // Full opacity, with the roll reset, is the undocked look.
        ballView.setAlpha(255);
        ballView.setProgress(0, 0F);
    }

    public final void updateWindow() {
        // updateViewLayout rejects a view that is not in the window. Changes to params made
        // earlier take effect on addToWindow.
        if (added) {
            windowManager.updateViewLayout(this, params);
        }
    }

    public interface OnEventListener {
        /**
         * A scroll ended while the ball was hidden.
         */
        void onScrollStopped();

        void onBallClick();
    }
}
