package com.mivaria.operate.impl.floater;

import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.mivaria.operate.impl.support.DLLRes;
import com.mivaria.operate.support.Res;

/**
 * The window over other apps that carries the game view while the app is in the background: the
 * view in a small frame of the screen's shape, a "back to game" and a "close" button, and
 * dragging unless the game view came with sliding disabled. It lives on the application context,
 * so it does not depend on the stopped game window; it needs the overlay permission.
 */
public class FloaterContainer {
    public final OnOperateClickListener listener;
    public final WindowManager windowManager;
    public final WindowManager.LayoutParams params;
    public final View root;
    public final FrameLayout holder;
    public boolean slideEnabled = true;
    public boolean added;
    public int lastX, lastY;
    public float lastRawX, lastRawY;

    /**
     * TYPE_PHONE is deprecated; it is only used below API 26.
     */
    @SuppressWarnings("deprecation")
    public FloaterContainer(Context app, boolean portrait, OnOperateClickListener listener) {
        this.listener = listener;
        windowManager = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        root = LayoutInflater.from(app).inflate(Res.layout("thee_ope_floater_container"), null);
        holder = root.findViewById(Res.id("thee_ope_floater_game"));
        root.findViewById(Res.id("thee_ope_floater_return")).setOnClickListener(v -> listener.onReturnGame());
        root.findViewById(Res.id("thee_ope_floater_close")).setOnClickListener(v -> listener.onClose());
        // The root only gets touches that its children, the game view and the buttons, did not
        // take.
        root.setOnTouchListener((v, event) -> dispatchTouch(event));

        // A third of the screen's short side across, the screen's proportions along.
        DisplayMetrics metrics = app.getResources().getDisplayMetrics();
        // Example: on 1080 x 2340 the frame is 360 across and 360 * 2340 / 1080 = 780 along, so
        // 360 x 780 in portrait and 780 x 360 in landscape.
        int shortSide = Math.min(metrics.widthPixels, metrics.heightPixels);
        int longSide = Math.max(metrics.widthPixels, metrics.heightPixels);
        int across = shortSide / 3;
        int along = across * longSide / shortSide;
        ViewGroup.LayoutParams frame = holder.getLayoutParams();
        frame.width = portrait ? across : along;
        frame.height = portrait ? along : across;

        // Not focusable, so keys stay with whatever is behind; no layout limits, so the window can
        // be dragged partly off-screen.
        params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                Build.VERSION.SDK_INT >= 26 ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                        : WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.TOP | Gravity.START;
        // Starts at the right edge with a 16 dp margin: on a screen 1080 wide with a 360 frame and
        // 16 dp = 48 px, x = 672.
        params.x = metrics.widthPixels - frame.width - DLLRes.dip2px(16);
        params.y = DLLRes.dip2px(96);
    }

    /**
     * Window position on the screen.
     */
    public Point getPosition() {
        return new Point(params.x, params.y);
    }

    /**
     * Puts the view in the frame, filling it, and shows the window.
     */
    public void addGameView(View view, boolean disableSlide) {
        // The slide setting holds for every drag until the next addGameView.
        slideEnabled = !disableSlide;
        holder.addView(view, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // added stays false when addView fails, so the next call tries again; the view is in the
        // frame either way.
        if (!added) {
            try {
                windowManager.addView(root, params);
                added = true;
            } catch (Throwable e) {
                ExceptionHandlerDelegate.handle(e);
            }
        }
    }

    /**
     * Empties the frame and takes the window away.
     */
    public void removeGameView() {
        holder.removeAllViews();
        if (added) {
            try {
                windowManager.removeView(root);
            } catch (Throwable e) {
                ExceptionHandlerDelegate.handle(e);
            }
            // Cleared even when removeView threw, so a later addGameView adds the window again.
            added = false;
        }
    }

    /**
     * Drags the window with a touch that the game view left unhandled.
     */
    public boolean dispatchTouch(MotionEvent event) {
        // updateViewLayout on a window that was never added would throw.
        if (!slideEnabled || !added) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Raw coordinates, since the window moves under the finger. Example: down at (500,
                // 900) with the window at (672, 288), then a move to (450, 1000) puts the window
                // at (622, 388).
                lastX = params.x;
                lastY = params.y;
                lastRawX = event.getRawX();
                lastRawY = event.getRawY();
                return true;
            case MotionEvent.ACTION_MOVE:
                params.x = lastX + (int) (event.getRawX() - lastRawX);
                params.y = lastY + (int) (event.getRawY() - lastRawY);
                windowManager.updateViewLayout(root, params);
                return true;
            // Up and cancel are left to others.
            default:
                return false;
        }
    }
}
