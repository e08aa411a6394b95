/*
 * Shows a fixed progress layout with a message and starts the circular spinner when the window's
 * focus changes. The builder marks the dialog not cancelable, so code has to close it.
 */
package com.mivaria.operate.support.app;

import android.app.Activity;
import android.widget.ImageView;

import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.component.progress.CircleProgressController;

/**
 * Not cancelable loading dialog: a spinner ("thee_id_iv_cpb") and a message.
 */
public class ProgressDialog extends AbsDialog {

    public final CharSequence message;

    public ProgressDialog(Activity activity, int messageRes) {
        this(activity, Res.getString(messageRes));
    }

    public ProgressDialog(Activity activity, CharSequence message) {
        super(activity, new Builder()
                .layout(Res.layout("thee_ope_support_dialog_progress"))
                .cancelable(false));
        this.message = message;
    }

    /**
     * Builds and shows one.
     */
    public static ProgressDialog show(Activity activity, int messageRes) {
        // Builds the dialog from a string resource id and displays it at once; the caller keeps
        // the returned dialog to close it later.
        ProgressDialog dialog = new ProgressDialog(activity, messageRes);
        dialog.show();
        return dialog;
    }

    @Override
    public void bindViews() {
        setViewText(Res.id("thee_id_tv_message"), message);
    }

    /**
     * The spinner starts once the window is shown.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // This runs on focus loss as well as on focus gain, so apply is called each time,
        // replacing the drawable and restarting the rotation.
        ImageView spinner = (ImageView) findViewById(Res.id("thee_id_iv_cpb"));
        // A layout without the spinner view skips the animation.
        if (spinner != null) {
            CircleProgressController.apply(spinner);
        }
    }
}
