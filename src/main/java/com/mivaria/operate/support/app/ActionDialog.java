/*
 * Binds the builder's title and two buttons into an AbsDialog layout. initViews picks the title
 * source, and initActions wires the positive and negative buttons through bindButton. bindButton
 * passes the DialogInterface constant to the listener, so one listener can tell the buttons apart.
 */
package com.mivaria.operate.support.app;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.mivaria.operate.support.Res;

/**
 * Dialog with the builder's title and its positive and negative buttons ("thee_id_tv_positive",
 * "thee_id_tv_negative"); a button without text is hidden.
 */
public class ActionDialog extends AbsDialog {

    public ActionDialog(Activity activity, Builder builder) {
        super(activity, builder);
    }

    @Override
    public void initActions() {
        bindButton(Res.id("thee_id_tv_positive"), builder.positiveText, builder.positiveListener,
                DialogInterface.BUTTON_POSITIVE);
        bindButton(Res.id("thee_id_tv_negative"), builder.negativeText, builder.negativeListener,
                DialogInterface.BUTTON_NEGATIVE);
    }

    @Override
    public void initViews() {
        // A non-zero titleRes takes precedence over the title string; with neither set, the title
        // view is hidden.
        if (builder.titleRes != 0) {
            setTitle(builder.titleRes);
        } else if (builder.title != null) {
            setTitle(builder.title);
        } else {
            setViewVisible(Res.id("thee_id_tv_title"), false);
        }
    }

    /**
     * The listener gets this dialog and the DialogInterface button constant.
     */
    public final void bindButton(int id, CharSequence text, final DialogInterface.OnClickListener listener,
                                 final int which) {
        TextView button = (TextView) findViewById(id);
        // A layout without this button is tolerated: the bind is skipped.
        if (button == null) {
            return;
        }
        // Null or empty text hides the button with GONE, so it takes no space and gets no click
        // listener.
        if (TextUtils.isEmpty(text)) {
            button.setVisibility(View.GONE);
            return;
        }
        button.setText(text);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A button with text but no listener is still shown; clicking it does nothing
                // here.
                if (listener != null) {
                    listener.onClick(ActionDialog.this, which);
                }
            }
        });
    }
}
