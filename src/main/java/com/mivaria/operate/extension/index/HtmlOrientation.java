/*
 * Opens an HTML page either as a full-screen dialog over the current activity or as this fragment
 * inside OperateActivity, depending on whether the requested orientation matches the game's. The
 * request is kept in the static field landscape. openByOrientation or openWithOrientationParam
 * sets it before openAdaptive reads it. setupWebView reads it again when the fragment is built,
 * and onDestroy puts the configured orientation back. Because the field is static, each open
 * call's value stays until the next one.
 */
package com.mivaria.operate.extension.index;

import android.app.Activity;
import android.content.pm.ActivityInfo;

import com.mivaria.operate.api.TheeOperate;
import com.mivaria.operate.component.HtmlFullScreenDialog;
import com.mivaria.operate.component.HtmlFullScreenFragment;
import com.mivaria.operate.component.OperateActivity;
import com.mivaria.operate.support.app.AbsDialog;
import com.mivaria.operate.support.app.HtmlFragment;

public class HtmlOrientation extends HtmlFullScreenFragment {
    /**
     * This field is shared by all instances and is overwritten by every open call. The fragment
     * reads it only later, in setupWebView.
     */
    public static boolean landscape;

    @Override
    public void setupWebView() {
        super.setupWebView();
        if (landscape) {
            setOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            setOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    @Override
    public void onDestroy() {
        // The option orientation is restored before super.onDestroy, so the host returns to the
        // game's orientation.
        setOrientation(TheeOperate.getOptions().getOrientation());

        super.onDestroy();
    }

    /**
     * according to the "follow_game"/"horizontal" value of
     * orientation
     */
    public static void openByOrientation(Activity activity, String title, String url, String orientation) {
        // "follow_game" requests the game's own orientation. Any other value, null included, means
        // landscape only when it equals "horizontal".
        if ("follow_game".equals(orientation)) {
            landscape = !TheeOperate.getOptions().isPortrait();
        } else {
            landscape = "horizontal".equals(orientation);
        }

        openAdaptive(activity, title, url);
    }

    /**
     * show Dialog or Full Screen Activity according orientation
     */
    public static void openAdaptive(Activity activity, String title, String url) {
        boolean isGamePortrait = TheeOperate.getOptions().isPortrait();
        // This condition is true when the page orientation equals the game's, and then a dialog is
        // enough. For example, a portrait game with landscape=true gives false, so the fragment
        // activity is used to rotate.
        if ((isGamePortrait && !landscape) || (!isGamePortrait && landscape)) {
            HtmlFullScreenDialog dialog = new HtmlFullScreenDialog(activity, url, new AbsDialog.Builder().title(title));
            dialog.show();
        } else {
            HtmlFragment.Creator()
                .clazz(HtmlOrientation.class)
                .url(url)
                .title(title)
                .start(activity, OperateActivity.class);
        }
    }

    public static void openWithOrientationParam(Activity activity, CharSequence text, String url,
        String orientKey) {
        // For key "o" and url "p?a=1&o=landscape", the marker "&o=landscape" is found, landscape
        // becomes true and the url becomes "p?a=1". The marker needs the leading "&", so a
        // parameter written directly after "?" does not match.
        landscape = url.contains(landscapeParam(orientKey));
        // replace removes every occurrence of the marker, not only the first.
        url = url.replace(landscapeParam(orientKey), "");
        // Any CharSequence, a styled one too, is taken as its plain text.
        openAdaptive(activity, text == null ? null : text.toString(), url);
    }

    /**
     * Key "o" gives "&o=landscape".
     */
    public static String landscapeParam(String key) {
        return "&" + key + "=landscape";
    }
}
