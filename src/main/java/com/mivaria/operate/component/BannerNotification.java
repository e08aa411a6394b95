package com.mivaria.operate.component;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.support.AlChecker;
import com.mivaria.operate.support.Res;

/**
 * A banner over the top of the game activity, holding a content view and an optional action
 * button. It shows after a delay and, when given a duration, goes away on its own.
 */
public class BannerNotification {
    /**
     * Every pending show and auto-dismiss goes through this main-thread handler, so dismiss() can
     * drop all of them with one call.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    public View contentView;
    public int width = ViewGroup.LayoutParams.WRAP_CONTENT;
    public int gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
    public int navigationOffset;
    public int animationStyle;
    public long duration;
    public CharSequence actionText;
    public View.OnClickListener actionListener;
    public PopupWindow window;
    public boolean destroyed;

    public static BannerNotification create() {
        return new BannerNotification();
    }

    public BannerNotification setContentView(View view) {
        this.contentView = view;
        return this;
    }

    /**
     * Width in px, or a LayoutParams constant.
     */
    public BannerNotification setWidth(int width) {
        this.width = width;
        return this;
    }

    public BannerNotification gravity(int gravity) {
        this.gravity = gravity;
        return this;
    }

    /**
     * Room kept for a navigation bar at the side: the banner centres in the rest of the width.
     */
    public BannerNotification setNavigationOffset(int offset) {
        this.navigationOffset = offset;
        return this;
    }

    /**
     * On: slides in and out like a toast; off: no animation.
     */
    public BannerNotification setAnimated(boolean animated) {
        return animation(animated ? android.R.style.Animation_Toast : 0);
    }

    public BannerNotification animation(int styleRes) {
        this.animationStyle = styleRes;
        return this;
    }

    /**
     * A button at the end of the banner, set before it shows; the listener decides whether it
     * dismisses.
     */
    public void setAction(CharSequence text, View.OnClickListener listener) {
        this.actionText = text;
        this.actionListener = listener;
    }

    /**
     * Shows after delayMs and dismisses durationMs later (0 keeps it until dismissed).
     */
    public void setShowTime(long delayMs, long durationMs) {
        this.duration = durationMs;
        // The duration is stored before the show is posted, because display() reads it when it
        // runs.
        show(delayMs);
    }

    public BannerNotification show(long delayMs) {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                display();
            }
        }, delayMs);
        return this;
    }

    /**
     * Puts the banner on the current game activity; nothing happens once destroyed or without a
     * usable activity.
     */
    public final void display() {
        Activity activity = OperateProvider.getInstance().getActivity();
        // A show posted after destroy() still reaches this point, and the destroyed flag keeps it
        // from appearing.
        if (destroyed || contentView == null || !AlChecker.isActivityValid(activity)) {
            return;
        }
        // Showing again replaces the earlier window instead of stacking a second one on top.
        if (window != null) {
            window.dismiss();
        }
        // A view can have only one parent. After an earlier display it still sits in the old
        // container, and addView would throw IllegalStateException.
        if (contentView.getParent() instanceof ViewGroup) {
            ((ViewGroup) contentView.getParent()).removeView(contentView);
        }
        LinearLayout container = new LinearLayout(activity);
        container.setOrientation(LinearLayout.HORIZONTAL);
        container.setGravity(Gravity.CENTER_VERTICAL);
        // Width 0 with weight 1 gives the content whatever space the action button leaves, while
        // the button keeps its own width.
        container.addView(contentView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        if (actionText != null) {
            TextView action = new TextView(activity);
            action.setText(actionText);
            action.setTextColor(Res.getColor(Res.color("thee_ope_color_banner_action")));
            int padding = Res.dip2px(10);
            action.setPadding(padding, padding, padding, padding);
            action.setOnClickListener(actionListener);
            container.addView(action, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        window = new PopupWindow(container, width, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The background is transparent, so only the content view's own background shows.
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setAnimationStyle(animationStyle);
        // With clipping off, the banner may extend past the screen bounds instead of being pushed
        // back inside them.
        window.setClippingEnabled(false);
        // The x offset shifts the centre left by half the offset. With a 2000 px screen and an
        // offset of 120, the centre is at 940, the middle of the remaining 1880 px.
        window.showAtLocation(activity.getWindow().getDecorView(), gravity, -navigationOffset / 2, 0);
        // A duration of 0 or less leaves the banner up until dismiss() or destroy().
        if (duration > 0) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    dismiss();
                }
            }, duration);
        }
    }

    /**
     * Hides the banner and drops a pending show; it may be shown again.
     */
    public void dismiss() {
        // A null token removes every callback of this handler, so both a pending show and a
        // pending auto-dismiss are dropped.
        handler.removeCallbacksAndMessages(null);
        if (window != null) {
            if (window.isShowing()) {
                window.dismiss();
            }
            window = null;
        }
    }

    /**
     * Dismisses it for good.
     */
    public void destroy() {
        destroyed = true;
        dismiss();
        contentView = null;
    }
}
