/*
 * Static helpers for the user-center dialog: window layout and notch handling, placeholder
 * visibility, closing through a broadcast, and display-listener registration. Closing works
 * through a broadcast: hideUserCenter sends closeAction, and the receiver from
 * registerCloseReceiver cancels the dialog or finishes the activity. Panel sizes are taken from
 * cached screen dimensions that getDimension refreshes only when they are unset or flagged stale.
 * The notch width is measured once through queryNotchSize and kept in the static notchSize, which
 * applyNotchLayout then applies to the notch view.
 */
package com.mivaria.operate.extension.index;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Rect;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.os.Handler;
import android.view.Display;
import android.view.DisplayCutout;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.mivaria.operate.api.TheeOperate;
import com.mivaria.operate.component.notch.NotchScreenCompat;
import com.mivaria.operate.extension.fab.FabController;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.report.EventId;
import com.mivaria.operate.report.EventReport;
import com.mivaria.operate.support.AlContext;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.compat.ReceiverCompat;

import java.util.List;

import org.json.JSONObject;

public class UserCenterNewHandler {

    /**
     * The game id is appended to the action, so close broadcasts sent by one game do not match
     * receivers registered for another.
     */
    public static final String closeAction = "new.handler.close.user.center" + TheeOperate.getOptions().getGameId();
    public static int cachedScreenWidth;
    public static int cachedScreenHeight;
    /**
     * When set, the next getDimension call re-reads the screen size and then clears the flag.
     */
    public static boolean screenCacheStale;
    /**
     * Zero means not measured yet; queryNotchSize only measures while it is zero.
     */
    public static int notchSize = 0;
    /**
     * Time of the last ACTION_DOWN on the panel's parent views, used by the tap-to-close check in
     * layoutDialog.
     */
    public static long lastTouchTime;

    public static long getLastTouchTime() {
        return lastTouchTime;
    }


    public static int getNotchSize() {
        return notchSize;
    }

    public static boolean isPieOrAbove() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P;
    }

    public static IntentFilter createCloseFilter() {
        final IntentFilter filter = new IntentFilter();
        filter.addAction(closeAction);
        return filter;
    }

    public static int getScreenRotation() {
        WindowManager windowManager = (WindowManager)AlContext.appContext().getSystemService(Activity.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        return display.getRotation();
    }

    public static long setLastTouchTime(long lastTouchTime) {
        UserCenterNewHandler.lastTouchTime = lastTouchTime;
        return lastTouchTime;
    }

    /**
     * Landscape on API 28+ only: the window is allowed to draw into the cutout on the short edges.
     * At ROTATION_90 the layout-stable and fullscreen flags are set and the notch view is shown as
     * a spacer; at any other rotation those two flags are cleared and the spacer is hidden. The
     * spacer's width is then set to the measured notch size. In portrait, or below API 28, the
     * spacer is always hidden.
     */
    public static void applyNotchLayout(Window window) {

        if (window == null) {
            return;
        }
        final View notchView = window.findViewById(Res.id("thee_ope_id_notch"));
        if (notchView == null) {
            return;
        }
        final boolean isPortrait = TheeOperate.getOptions().isPortrait();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && !isPortrait) {
            // Exceptions from setting the cutout mode are ignored, so the rest of the layout still
            // runs.
            try {
                WindowManager.LayoutParams attributes = window.getAttributes();
                attributes.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
                window.setAttributes(attributes);
            }catch (Exception e){
            }
            final View decorView = window.getDecorView();
            if (UserCenterNewHandler.getScreenRotation() == Surface.ROTATION_90){
                decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            }else {
                decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() & ~(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN));
            }
            notchView.setVisibility(getScreenRotation() == Surface.ROTATION_90 ? View.VISIBLE : View.GONE);
            // The callback may run more than once: right away with the cached size, and again
            // later once insets are measured. Each call simply resets the spacer width.
            queryNotchSize(window, new AlListener<Integer>() {
                @Override
                public void onFinished(AlResult<Integer> result) {
                    ViewGroup.LayoutParams notchParams = notchView.getLayoutParams();
                    notchParams.width = result.data();
                    notchParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
                    notchView.setLayoutParams(notchParams);
                }
            });
        } else {
            notchView.setVisibility(View.GONE);
        }
        return;
    }

    public static int setNotchSize(int notchSize) {
        UserCenterNewHandler.notchSize = notchSize;
        return notchSize;
    }

    /**
     * Sizes the content container and the placeholder container to the same box. In portrait the
     * width matches the parent and the height is 82% of the cached screen height, plus 38dp when
     * the device reports a cutout. In landscape the width is 49% of the cached screen width plus
     * 4dp and the height matches the parent. It returns early if either view or the container's
     * layout params are missing.
     */
    public static void layoutDialog(final Dialog dialog) {
        final View containerView = dialog.findViewById(Res.id("thee_ope_id_container"));
        final View placeHolderContainerView = dialog.findViewById(Res.id("thee_ope_id_placeholder_container"));
        final boolean isPortrait = TheeOperate.getOptions().isPortrait();
        if (containerView == null || placeHolderContainerView == null) {
            return;
        }

        final RelativeLayout.LayoutParams containerParams = (RelativeLayout.LayoutParams) containerView.getLayoutParams();
        if (containerParams == null) {
            return;
        }
        final int width = isPortrait? RelativeLayout.LayoutParams.MATCH_PARENT : (getDimension("left") + Res.dip2px(4));
        final int height = isPortrait? (getDimension("height") + Res.dip2px(NotchScreenCompat.getCutoutWidth() == 0 ? 0 : 38)) : RelativeLayout.LayoutParams.MATCH_PARENT;
        containerParams.width = width;containerParams.height = height;
        containerView.setLayoutParams(containerParams);

        final RelativeLayout.LayoutParams placeHolderParentParams = (RelativeLayout.LayoutParams) placeHolderContainerView.getLayoutParams();
        if (placeHolderParentParams == null) {
            return;
        }

        placeHolderParentParams.width = width;placeHolderParentParams.height = height;
        placeHolderContainerView.setLayoutParams(placeHolderParentParams);
        {
            View parent = dialog.findViewById(Res.id( "thee_ope_id_parent"));
            // A tap on the area outside the panel closes it. ACTION_DOWN records the time, and an
            // ACTION_UP less than 200 ms later hides the user center, so longer presses and drags
            // do not close it. Returning false leaves the event for other handlers. Both parent
            // views share the static lastTouchTime.
            parent.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch(event.getAction()){
                        case MotionEvent.ACTION_DOWN:
                            setLastTouchTime(System.currentTimeMillis());
                            break;
                        case MotionEvent.ACTION_UP:
                            long currentTime = System.currentTimeMillis();
                            if(currentTime - getLastTouchTime() < 200){
                                hideUserCenter(dialog.getOwnerActivity());
                            }
                            break;
                    }
                    return false;
                }
            });
        }
        {
            View placeHolderParent = dialog.findViewById(Res.id("thee_ope_id_placeholder_parent"));
            placeHolderParent.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch(event.getAction()){
                        case MotionEvent.ACTION_DOWN:
                            setLastTouchTime(System.currentTimeMillis());
                            break;
                        case MotionEvent.ACTION_UP:
                            long currentTime = System.currentTimeMillis();
                            if(currentTime - getLastTouchTime() < 200){
                                hideUserCenter(dialog.getOwnerActivity());
                            }
                            break;
                    }
                    return false;
                }
            });

        }
    }

    public static void unregisterDisplayListener(Activity activity, CustomDisplayListener listener) {
        if (activity!= null && listener != null){
        DisplayManager displayManager = (DisplayManager)activity.getSystemService(Context.DISPLAY_SERVICE);
        displayManager.unregisterDisplayListener(listener);
    }}

    /**
     * Sets the visibility of the placeholder parent in a dialog; a layout without that view is
     * left unchanged.
     */
    public  static void setPlaceholderVisibility(Dialog dialog, int visible) {
        View placeholderParentView = dialog.findViewById(Res.id("thee_ope_id_placeholder_parent"));
        if (placeholderParentView != null) {
            placeholderParentView.setVisibility(visible);
        }
    }

    /**
     * Same as the Dialog overload, but it searches under a root view, which is what the JavaScript
     * bridge holds.
     */
    public  static void setPlaceholderVisibility(View rootView, int visible) {
        View placeholderParentView = rootView.findViewById(Res.id("thee_ope_id_placeholder_parent"));
        if (placeholderParentView != null) {
            placeholderParentView.setVisibility(visible);
        }
    }

    /**
     * Returns a pixel size derived from the cached screen size: "left" gives 49% of the width,
     * "height" gives 41/50 of the height, and any other key gives 0. A cached value is replaced
     * only when the new reading differs by more than 50dp. For example, on the first call with a
     * 1080px-wide screen, the delta of 1080 replaces the cached 0, and "left" returns 1080*49/100
     * = 529 after integer division. In portrait the height is raised to at least the width, so a
     * landscape reading cannot shrink it.
     */
    public static int getDimension(final String k) {
        final boolean isPortrait = TheeOperate.getOptions().isPortrait();
        if (cachedScreenWidth == 0 || screenCacheStale) {
            int screenWidth = Res.screenWidth();
            final int delta = Math.abs(screenWidth - cachedScreenWidth);
            if (delta > Res.dip2px(50)) {
                cachedScreenWidth = screenWidth;
            }
            int screenHeight = Res.screenHeight();
            if (isPortrait) {
                if (screenHeight < Res.screenWidth()){
                    screenHeight = Res.screenWidth();
                }
            }
            final int deltaH = Math.abs(screenHeight - cachedScreenHeight);
            if (deltaH > Res.dip2px(50)) {
                cachedScreenHeight = screenHeight;
            }
            screenCacheStale = false;
        }
        switch (k) {
            case "left":
                return cachedScreenWidth * 49 / 100;
            case "height":
                return cachedScreenHeight * 41 / 50;
            default:
                return 0;
        }
    }

    /**
     * Closes the user center. It drops USER_CENTER from the FAB's show sources, broadcasts
     * closeAction to the registered receiver, and reports "close_ball". The reported duration is
     * showDuration + now - showStartTime; for example, 5000 + 103000 - 100000 = 8000, sent as the
     * string "8000".
     */
    public static void hideUserCenter(final Activity activity) {
        OperateProvider.getInstance().getFabController().removeShowSource(FabController.ShowSource.USER_CENTER);
        activity.sendBroadcast(new Intent(closeAction));
        long closeClickTime = System.currentTimeMillis();
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("duration", String.valueOf(EventId.EventAttribute.showDuration + closeClickTime - EventId.EventAttribute.showStartTime));
        } catch (Throwable e) {
            AlLog.e(e, "this is a user center dismiss method exception: %s", e.getMessage());
        }
        EventReport.reportEventWithParams("close_ball", jsonObject.toString());
    }

    /**
     * Measures the notch only on API 28+, with a window, while notchSize is still 0. The
     * measurement is posted to the decor view because root window insets are available only once
     * the view is attached. The first bounding rect is used: its height in portrait, its width in
     * landscape. If there are no insets or no rects, nothing is stored and notchSize stays 0.
     */
    public static void queryNotchSize(final Window window, final AlListener<Integer> listener) {
        if (isPieOrAbove() && window != null && notchSize == 0) {
            final View decorView = window.getDecorView();
            decorView.post(new Runnable() {
                @Override
                public void run() {
                    WindowInsets windowInsets = decorView.getRootWindowInsets();
                    if (windowInsets == null) {
                        return;
                    }
                    DisplayCutout displayCutout = windowInsets.getDisplayCutout();
                    if (displayCutout != null) {
                        List<Rect> rects = displayCutout.getBoundingRects();
                        if (rects.size() == 0) {
                            return;
                        }
                        setNotchSize(TheeOperate.getOptions().isPortrait() ? rects.get(0).bottom - rects.get(0).top : rects.get(0).right - rects.get(0).left);
                        listener.onFinished(new AlResult<>(AlResult.OK, getNotchSize()));
                    }
                }
            });
            // The listener is also called at once with the current value, which is 0 on this path,
            // before the posted measurement runs.
            listener.onFinished(new AlResult<>(AlResult.OK, notchSize));
        } else {
            listener.onFinished(new AlResult<>(AlResult.OK, notchSize));
        }
    }
    public static BroadcastReceiver registerCloseReceiver(final Activity activity, final Dialog dialog) {// 收到关闭广播时关闭弹窗，没有弹窗则关闭页面
        BroadcastReceiver closeReceiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                try {
                    if (dialog == null) {
                        activity.finish();
                    } else {
                        dialog.cancel();
                    }
                } catch (Throwable e) {
                    AlLog.e(e, "this is a user center register exception: %s", e.getMessage());
                }
            }
        };
        // The receiver is returned so the caller can pass it to unregisterCloseReceiver when the
        // dialog or activity goes away.
        ReceiverCompat.registerReceiver(closeReceiver, createCloseFilter());
        return closeReceiver;
    }
    /**
     * Unregisters through the application context. Errors, such as a receiver that is no longer
     * registered, are ignored.
     */
    public static void unregisterCloseReceiver(final Activity activity, final BroadcastReceiver receiver) {
        if (activity != null && receiver != null) {

            try {
                activity.getApplication().unregisterReceiver(receiver);
            } catch (Throwable e) {
            }
        }
    }

    public static class CustomDisplayListener implements DisplayManager.DisplayListener{

        @Override
        public void onDisplayAdded(int displayId) {

        }

        @Override
        public void onDisplayChanged(int displayId) {
        }

        @Override
        public void onDisplayRemoved(int displayId) {

        }
    }

    /**
     * Display callbacks are delivered through a Handler bound to the calling thread's looper, so
     * this must be called from a thread that has one, such as the UI thread.
     */
    public static void registerDisplayListener(final Activity activity, CustomDisplayListener listener){
        DisplayManager displayManager = (DisplayManager)activity.getSystemService(Context.DISPLAY_SERVICE);
        displayManager.registerDisplayListener(listener, new Handler());
    }

    /**
     * In landscape the translucent navigation flag is cleared and a transparent navigation bar is
     * drawn by the window. On API 29+ the system's contrast scrims behind the status and
     * navigation bars are turned off, in any orientation.
     */
    public static void applyFullscreenFlags(Window window) {
        if (window == null) {
            return;
        }
        boolean isPortrait = TheeOperate.getOptions().isPortrait();
        if (!isPortrait) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setNavigationBarColor(Color.TRANSPARENT);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            window.setStatusBarContrastEnforced(false);
            window.setNavigationBarContrastEnforced(false);
        }

    }
}
