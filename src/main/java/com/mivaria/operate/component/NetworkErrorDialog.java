package com.mivaria.operate.component;

import android.app.Activity;

import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.app.ConfirmDialog;

/**
 * The no-connection notice, with the builder's buttons (retry / quit). It stays until a button
 * closes it.
 */
public class NetworkErrorDialog extends ConfirmDialog {

    public NetworkErrorDialog(Activity activity, Builder builder) {
        // The title and cancelable(false) override the builder's values. Back and outside taps do
        // not close the dialog, so the player has to pick a button.
        super(activity, builder.title(Res.string("thee_ope_network_error_title")).cancelable(false),
                Res.string("thee_ope_network_error_message"));
        setOwnerActivity(activity);
    }
}
