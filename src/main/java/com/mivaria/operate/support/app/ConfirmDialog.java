/*
 * Adds a message line under ActionDialog's title and buttons. It falls back to a default message
 * layout when the builder names none.
 */
package com.mivaria.operate.support.app;

import android.app.Activity;

import com.mivaria.operate.support.Res;

/**
 * ActionDialog with a message ("thee_id_tv_message", hidden when there is none); without a layout
 * in the builder it uses "thee_ope_support_dialog_confirm_message".
 */
public class ConfirmDialog extends ActionDialog {

    public final CharSequence message;

    public ConfirmDialog(Activity activity, Builder builder) {
        this(activity, builder, null);
    }

    public ConfirmDialog(Activity activity, Builder builder, int messageRes) {
        this(activity, builder, Res.getString(messageRes));
    }

    public ConfirmDialog(Activity activity, Builder builder, CharSequence message) {
        // The default layout is chosen only when builder.layout is 0; a builder with its own
        // layout is passed on as it is.
        super(activity, builder.layout != 0 ? builder
                : builder.layout(Res.layout("thee_ope_support_dialog_confirm_message")));
        this.message = message;
    }

    @Override
    public void initViews() {
        super.initViews();
        setViewText(Res.id("thee_id_tv_message"), message);
        // Visibility follows the message: null or empty hides the view, so a dialog from the
        // two-argument constructor shows no message line.
        setViewVisible(Res.id("thee_id_tv_message"), message != null && message.length() > 0);
    }
}
