/*
 * Detects a display cutout on API 28 and later by briefly showing an invisible full-screen dialog
 * and reading its root window insets. detectCutout builds the probe through createProbeDialog and
 * posts a read of the insets to the dialog's decor view. That read records in the static hasCutout
 * whether a cutout was reported, and can pass the first cutout rectangle's size to a listener via
 * reportCutoutWidth. getCutoutMode asks for layout into the short-edge cutout area, and activity
 * and dialog setup are handed to a support helper of the same name.
 */
package com.mivaria.operate.component.notch;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.DisplayCutout;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;

import com.mivaria.operate.api.TheeOperate;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.app.AbsDialog;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

class AndroidPImpl {
    /**
     * Shared with NotchScreenCompat, which reads it to decide whether forced compatibility
     * applies; it stays false until a probe reads non-null insets.
     */
    public static boolean hasCutout = false;

    public AndroidPImpl() {
    }

    public void applyActivity(Activity activity) {
        com.mivaria.operate.support.app.NotchScreenCompat.supportActivity(activity);
    }

    public void applyDialog(Dialog dialog) {
        com.mivaria.operate.support.app.NotchScreenCompat.supportDialog(dialog);
    }

    /**
     * Asynchronous: when reportWidth is true the listener is called later from the posted read,
     * and not at all if the window or the insets are null. A null listener is only usable with
     * reportWidth false.
     */
    public void detectCutout(Activity activity, final AlListener<Integer> listener, final boolean reportWidth) {
        final AbsDialog dialog = createProbeDialog(activity);
        Window window = dialog.getWindow();
        if (null == window) return;

        //查询刘海屏宽度
        final View decor = window.getDecorView();
        // Shared by both runnables so the timeout does not dismiss a probe that the inset read has
        // already closed.
        final AtomicBoolean finished = new AtomicBoolean(false);
        // Posting waits until the decor view is attached, since getRootWindowInsets returns null
        // before that.
        decor.post(new Runnable() {
            @Override
            public void run() {
                WindowInsets insets = decor.getRootWindowInsets();
                if (null != insets) {
                    hasCutout = null != insets.getDisplayCutout();
                    if(reportWidth) {
                        reportCutoutWidth(insets.getDisplayCutout(), listener);
                    }
                }
                dialog.dismiss();
                finished.set(true);
            }
        });

        // Fallback that closes the probe after one second if the posted read has not finished by
        // then.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!finished.get()) {
                    dialog.dismiss();
                }
            }
        }, 1000L);
    }

    public void applyLayoutParams(WindowManager.LayoutParams params) {
        params.layoutInDisplayCutoutMode = getCutoutMode();
    }

    public final AbsDialog createProbeDialog(Activity activity) {
        final AbsDialog probeDialog = new AbsDialog(activity, new AbsDialog.Builder()
                .width(ViewGroup.LayoutParams.MATCH_PARENT)
                .theme(Res.style("thee.Operate.Theme.Dialog.Fullscreen"))
                .layout(Res.layout("thee_ope_support_dialog_confirm_message"))) {
            @Override
            public void initActions() {
            }

            @Override
            public void initViews() {
            }
        };
        //设置透明不让看清内容
        WindowManager.LayoutParams params = probeDialog.getWindow().getAttributes();
        // Zero alpha keeps the probe invisible, and the short-edge mode lets the window extend
        // into the cutout area so its insets can include the cutout.
        params.alpha = 0;
        params.layoutInDisplayCutoutMode = getCutoutMode();
        probeDialog.getWindow().setAttributes(params);
        // The dialog is shown here, so callers receive an already visible probe and must dismiss
        // it themselves.
        probeDialog.show();
        return probeDialog;
    }

    /**
     * Portrait reports the first bounding rectangle's width and landscape its height, so a
     * rectangle from left 400 to right 680 gives 280 in portrait. An empty rectangle list gives OK
     * with 0, and a null cutout gives BAD with 0.
     */
    public final void reportCutoutWidth(DisplayCutout cutout, AlListener<Integer> listener) {
        // 报告宽度
        if (null != cutout) {
            int result = 0;
            List<Rect> rects = cutout.getBoundingRects();
            if (rects.size() > 0) {
                if (TheeOperate.getOptions().isPortrait()) {
                    result = rects.get(0).right - rects.get(0).left;
                } else {
                    result = rects.get(0).bottom - rects.get(0).top;
                }
            }
            listener.onFinished(new AlResult<>(AlResult.OK, result));
        } else {
            listener.onFinished(new AlResult<>(AlResult.BAD, 0));
        }
    }

    public final int getCutoutMode() {
        return WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
    }

}
