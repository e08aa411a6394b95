/*
 * Detects the soft keyboard opening and closing by comparing the window's visible display height
 * on each global layout pass with the last accepted height. The first measurement, or the height
 * given to the constructor, is the reference. A later drop larger than `MIN_KEYBOARD_HEIGHT_DELTA`
 * counts as opening and a rise larger than it counts as closing. Each accepted change replaces the
 * reference and may raise `baseHeight`. The layout listener is attached only by
 * `setOnChangedListener` and detached by `unregister`.
 */
package com.mivaria.operate.component.web;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;

import com.mivaria.operate.api.TheeOperate;
import com.mivaria.operate.component.notch.NotchScreenCompat;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.Res;

/**
 * 监听键盘弹起收起状态
 */
public class KeyboardMonitor {

    /**
     * Smallest height change, in pixels, treated as a keyboard event; smaller changes keep the old
     * reference height.
     */
    public static final int MIN_KEYBOARD_HEIGHT_DELTA = 200;

    /**
     * Largest visible height recorded after a detected change; it only grows.
     */
    public int baseHeight;
    /**
     * Reference visible height; 0 means not yet measured, and the next layout pass only stores a
     * value.
     */
    public int visibleHeight;
    /**
     * Last computed difference between the reference and the current height; it turns negative
     * after a close, for example 1200 - 2000 = -800.
     */
    public int keyboardHeight;
    public boolean keyboardVisible;

    public final View decorView;
    public final ViewTreeObserver.OnGlobalLayoutListener layoutListener;
    public OnChangedListener changedListener;

    /**
     * Seeding a non-zero height skips the first-pass calibration, so the very first layout can
     * already report a change.
     */
    public KeyboardMonitor(final Window window, int initialVisibleHeight) {
        this(window, false);
        visibleHeight = initialVisibleHeight;
    }

    /**
     * Builds the layout listener but does not register it; `forcePortrait` makes the notch and
     * landscape checks behave as in portrait.
     */
    public KeyboardMonitor(final Window window, final boolean forcePortrait) {
        decorView = window.getDecorView();
        AlLog.v("[FAB-KB] keyboard monitor id %s", hashCode());
        layoutListener =
                new ViewTreeObserver.OnGlobalLayoutListener() {

                    public void onGlobalLayout() {
                        Rect visibleFrame = new Rect();
                        decorView.getWindowVisibleDisplayFrame(visibleFrame);
                        // 当前可见区域的高度
                        int visibleHeight = visibleFrame.height();
                        // 屏幕的高度
                        int contentHeight = Res.screenHeight();

                        // The first pass only calibrates and never reports an event.
                        if (KeyboardMonitor.this.visibleHeight == 0) {
                            KeyboardMonitor.this.visibleHeight = visibleHeight;
                            return;
                        }

                        // false: 代表是横屏的。
                        boolean isPortrait = forcePortrait || TheeOperate.getOptions().isPortrait();

                        AlLog.v("[FAB-KB] objectId: %s, hasNotch: %s, statusBarHeight:%s, portrait: %s",
                                KeyboardMonitor.this.hashCode(),
                                NotchScreenCompat.hasDeviceCutout(),
                                NotchScreenCompat.getStatusBarHeight(window.getContext()), isPortrait);

                        int notchHeight = 0;
                        // 竖屏时需要考虑到刘海屏的高度。
                        if (NotchScreenCompat.hasDeviceCutout() && isPortrait) {
                            notchHeight = NotchScreenCompat.getStatusBarHeight(window.getContext());
                        }

                        AlLog.v("[FAB-KB] keyboard monitor: %s, %s, %s, %s", KeyboardMonitor.this.visibleHeight,
                                notchHeight, contentHeight, visibleHeight);
                        // In landscape a change is considered only while the reference height,
                        // minus any notch, does not exceed the screen height.
                        if (isPortrait || KeyboardMonitor.this.visibleHeight - notchHeight <= contentHeight) {
                            if (KeyboardMonitor.this.visibleHeight != visibleHeight) {
                                // Example: reference 2000 and now 1200 gives 800, which is over
                                // 200, so the keyboard is reported open with height 800.
                                keyboardHeight = KeyboardMonitor.this.visibleHeight - visibleHeight;
                                if (keyboardHeight > MIN_KEYBOARD_HEIGHT_DELTA) {
                                    // 键盘打开
                                    if (changedListener != null) {
                                        keyboardVisible = true;
                                        changedListener.onKeyboardChanged(true, keyboardHeight);
                                    }
                                    // The reference moves to the current height even when no
                                    // listener is set, so later changes are measured from here.
                                    KeyboardMonitor.this.visibleHeight = visibleHeight;
                                    /* baseHeight 保持为记录到的最大可见高度 */
                                    if (getBaseHeight() < KeyboardMonitor.this.visibleHeight) {
                                        baseHeight = KeyboardMonitor.this.visibleHeight;
                                    }
                                } else if (visibleHeight - KeyboardMonitor.this.visibleHeight > MIN_KEYBOARD_HEIGHT_DELTA) {
                                    // 键盘关闭
                                    if (changedListener != null) {
                                        keyboardVisible = false;
                                        changedListener.onKeyboardChanged(false,
                                                visibleHeight - KeyboardMonitor.this.visibleHeight);
                                    }
                                    KeyboardMonitor.this.visibleHeight = visibleHeight;
                                    /* baseHeight 保持为记录到的最大可见高度 */
                                    if (getBaseHeight() < KeyboardMonitor.this.visibleHeight) {
                                        baseHeight = KeyboardMonitor.this.visibleHeight;
                                    }
                                }
                            }
                        }
                    }
                };
    }

    public boolean isKeyboardVisible() {
        return keyboardVisible;
    }

    public void unregister() {
        // Detaching stops all further layout callbacks for this monitor.
        decorView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
        // 注销时若键盘仍打开，通知键盘关闭
        if (changedListener != null && this.keyboardHeight > 0) {
            changedListener.onKeyboardChanged(false, this.keyboardHeight);
        }
    }

    public int getBaseHeight() {
        return baseHeight;
    }

    public void setOnChangedListener(OnChangedListener changedListener) {
        this.changedListener = changedListener;
        // Each call adds the same layout listener to the decor view's current tree observer.
        decorView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
    }

    public interface OnChangedListener {
        /**
         * 键盘监听回调
         *
         * @param opened 是否打开
         * @param keyboardHeight 键盘高度
         */
        void onKeyboardChanged(boolean opened, int keyboardHeight);
    }
}
