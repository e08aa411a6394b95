/*
 * Works out whether a system navigation bar is showing and how many pixels it takes, for callers
 * that size layouts around it. getNavigationBarHeight first asks isScreenLarger whether the real
 * display exceeds the app area plus status bar. It then checks a brand-dependent global setting,
 * and only then measures the bar through isNavigationBarVisible and the platform
 * navigation_bar_height dimension. updateNavigationState caches two static flags, the
 * hide-navigation UI flag and whether a nonzero height was measured, and the visibility checks
 * read them back. A nonzero cutout width from NotchScreenCompat makes the bar count as visible
 * whatever the views say.
 */
package com.mivaria.operate.component;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.mivaria.operate.api.TheeOperate;
import com.mivaria.operate.component.notch.NotchScreenCompat;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.support.Device;

public class VirtualKey {
    public static boolean hasNavigationBar = false;
    /**
     * Once updateNavigationState sets this true, this class never recomputes it, because that
     * method only reads the UI flags while it is still false.
     */
    public static boolean hasHideNavigationFlag = false;

    /**
     * Passing reverse as true skips the screen-size check, so the height is still measured where
     * isScreenLarger finds no extra space. ctx must be an Activity, since it is cast for
     * measuring.
     */
    public static int getNavigationBarHeight(boolean reverse, Context ctx) {
        if (!reverse && !isScreenLarger(ctx)) {
            return 0;
        }

        if (isNavigationHiddenSetting(ctx)) {
            //允许隐藏时
            return 0;
        } else {
            //不允许隐藏时
            return measureNavigationBarHeight((Activity) ctx);
        }
    }

    /**
     * Re-reads the hide flag only while it is still false, but re-measures the bar on every call
     * so hasNavigationBar follows the current layout.
     */
    public static void updateNavigationState(Activity activity) {
        if (!hasHideNavigationFlag) {
            Window window = activity.getWindow();
            View decorView = window.getDecorView();
            int attrInt = decorView.getSystemUiVisibility();

            // Window attribute flags are ORed in because the hide flag may be set on either the
            // decor view or the window layout params.
            attrInt |= window.getAttributes().systemUiVisibility;
            //判断是否含有隐藏导航栏标志位
            hasHideNavigationFlag = ((attrInt & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) != 0);
        }

        //判断是否获取到虚拟键高度
        hasNavigationBar = measureNavigationBarHeight(activity) > 0;
    }

    public static boolean isNavigationBarVisible(Activity activity) {
        if (0 != NotchScreenCompat.getCutoutWidth()) {
            return true;
        }

        // When the window has no navigation bar background view, the answer falls back to the
        // cached hide flag, so updateNavigationState should have run first for it to mean
        // anything.
        View navigationBarBackground = activity.findViewById(android.R.id.navigationBarBackground);
        if (null == navigationBarBackground) {
            return !hasHideNavigationFlag;
        } else {
            int visible = navigationBarBackground.getVisibility();
            return !(visible == View.GONE || visible == View.INVISIBLE);
        }
    }

    /**
     * May call updateNavigationState on the provider's current activity, so that activity must be
     * non-null whenever the flag is still false.
     */
    public static boolean isNavigationHidden() {
        if (!hasHideNavigationFlag) {
            //更新导航栏状态
            updateNavigationState(OperateProvider.getInstance().getActivity());
        }

        return hasHideNavigationFlag;
    }

    public static int measureNavigationBarHeight(Activity activity) {
        if (isNavigationBarVisible(activity)) {
            Resources resources = activity.getResources();
            // Looks the dimension up by name in the android package; a missing resource gives id 0
            // and therefore a height of 0.
            int resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
            return resourceId > 0 ? resources.getDimensionPixelSize(resourceId) : 0;
        }
        return 0;
    }

    public static boolean isNavigationHiddenSetting(Context context) {
        // Reads a global integer under the brand-dependent key; an absent setting defaults to 0,
        // which counts as not hidden.
        return Settings.Global.getInt(context.getContentResolver(), getNavigationSettingKey(), 0) != 0;
    }

    /**
     * Detects extra display space along the orientation's long side, taken as room for a
     * navigation bar. In portrait with a real height of 2400, a reported height of 2232 and a
     * status bar of 84, 2232 plus 84 is 2316, which is below 2400, so it returns true. Below API
     * 17 it returns false, and context must be an Activity.
     */
    public static boolean isScreenLarger(Context context) {
        if (Device.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            int mScreenWidth = wm.getDefaultDisplay().getWidth();
            int mScreenHeight = wm.getDefaultDisplay().getHeight();
            Activity activity = (Activity) context;
            // Portrait is assumed if the global options say so or the activity requests portrait;
            // otherwise widths are compared instead of heights.
            boolean isPortrait = TheeOperate.getOptions().isPortrait() || activity.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            int statusBarHeight = NotchScreenCompat.getStatusBarHeight(context);
            Point realSize = new Point();
            wm.getDefaultDisplay().getRealSize(realSize);

            if (isPortrait) {
                //竖屏模式下比较高度
                return realSize.y > (mScreenHeight + statusBarHeight);
            } else {
                //横屏模式下比较宽度
                return realSize.x > (mScreenWidth + statusBarHeight);
            }

        }
        return false;
    }

    public static String getNavigationSettingKey() {
        // Brands are matched case-insensitively; an empty or unlisted brand gets the default key,
        // and two of the listed brands share one gesture key.
        String brand = android.os.Build.BRAND;
        if (TextUtils.isEmpty(brand)) {
            return "navigationbar_is_min";
        }
        if (brand.equalsIgnoreCase("HUAWEI")) {
            return "navigationbar_is_min";
        } else if (brand.equalsIgnoreCase("XIAOMI")) {
            return "force_fsg_nav_bar";
        } else if (brand.equalsIgnoreCase("VIVO")) {
            return "navigation_gesture_on";
        } else if (brand.equalsIgnoreCase("OPPO")) {
            return "navigation_gesture_on";
        } else {
            return "navigationbar_is_min";
        }

    }
}
