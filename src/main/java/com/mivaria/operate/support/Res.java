package com.mivaria.operate.support;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;

/**
 * Looks resources up by name at run time instead of through R, so the SDK works with whatever R
 * the host app is built with. The name lookups return resource ids (0 for an unknown name); the
 * getters resolve ids. The context is AlContext.appContext(), which the AlContext.Options
 * constructor already sets, so Res works inside the Options chain before AlContext.init.
 */
public final class Res {

    private Res() {
    }

    private static int identifier(String name, String type) {
        Context context = AlContext.appContext();
        // Searches the host app's own package, which is where the build merges library resources.
        // The result is 0 when no resource has that name and type.
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    public static int string(String name) {
        return identifier(name, "string");
    }

    public static int id(String name) {
        return identifier(name, "id");
    }

    public static int color(String name) {
        return identifier(name, "color");
    }

    public static int layout(String name) {
        return identifier(name, "layout");
    }

    public static int drawable(String name) {
        return identifier(name, "drawable");
    }

    public static int dimen(String name) {
        return identifier(name, "dimen");
    }

    public static int style(String name) {
        return identifier(name, "style");
    }

    public static int anim(String name) {
        return identifier(name, "anim");
    }

    public static int array(String name) {
        return identifier(name, "array");
    }

    public static Resources resource() {
        return AlContext.appContext().getResources();
    }

    public static DisplayMetrics displayMetrics() {
        return resource().getDisplayMetrics();
    }

    /**
     * With format arguments the string is used as a format, as Context.getString(id, args).
     */
    public static String getString(int id, Object... fmtArgs) {
        // Without arguments the plain getString is used, so a literal "%" in the string is kept as
        // it is.
        return fmtArgs.length == 0 ? resource().getString(id) : resource().getString(id, fmtArgs);
    }

    @SuppressWarnings("deprecation")
    public static int getColor(int id) {
        return resource().getColor(id);
    }

    public static Drawable getDrawable(int id) {
        return AlContext.appContext().getDrawable(id);
    }

    /**
     * The dimension in whole pixels.
     */
    public static int getDimen(int id) {
        // getDimensionPixelSize rounds to whole pixels, and a nonzero size gives at least 1.
        return resource().getDimensionPixelSize(id);
    }

    public static int dip2px(float dp) {
        // Adding 0.5 rounds positive values to the nearest pixel. For example, 10dp at density
        // 2.75 is 27.5 + 0.5 = 28.
        return (int) (dp * displayMetrics().density + 0.5f);
    }

    public static int screenWidth() {
        return displayMetrics().widthPixels;
    }

    public static int screenHeight() {
        return displayMetrics().heightPixels;
    }

    /**
     * The full display width, system bars included.
     */
    public static int getRealWidth(Activity activity) {
        return realMetrics(activity).widthPixels;
    }

    /**
     * The full display height, system bars included.
     */
    public static int getRealHeight(Activity activity) {
        return realMetrics(activity).heightPixels;
    }

    @SuppressWarnings("deprecation")
    private static DisplayMetrics realMetrics(Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        // getRealMetrics includes the areas of the system bars, unlike displayMetrics().
        activity.getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
        return metrics;
    }
}
