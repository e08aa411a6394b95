/*
 * Dialog that closes itself when a broadcast carrying closeAction arrives, so code holding no
 * reference to it can dismiss it. The receiver is registered in the constructor and unregistered
 * in dismiss, which both the broadcast path and normal closing go through.
 */
package com.mivaria.operate.account;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.mivaria.operate.api.TheeOperate;
import com.mivaria.operate.support.app.AbsDialog;
import com.mivaria.operate.support.app.ActionDialog;
import com.mivaria.operate.support.compat.ReceiverCompat;

public class LoginCloseDialog extends ActionDialog {

    /**
     * The game id is appended, so games with different ids use different actions.
     */
    public static final String closeAction = "close.login.dialog" + TheeOperate.getOptions().getGameId();

    public BroadcastReceiver receiver;


    public LoginCloseDialog(Activity activity, AbsDialog.Builder builder) {
        super(activity, builder);
        registerCloseReceiver();
    }

    public static void sendCloseBroadcast(Activity ownerActivity) {
        // A null activity sends nothing. Every open LoginCloseDialog registered for the same
        // action receives the broadcast.
        if (ownerActivity == null) return;
        Intent intent = new Intent(closeAction);
        ownerActivity.sendBroadcast(intent);
    }

    @Override
    public void initViews() {

    }

    @Override
    public void dismiss() {
        // Unregisters only when an owner activity is set. Nulling receiver keeps a second dismiss
        // from unregistering again.
        if (getOwnerActivity() != null && receiver != null) {
            getOwnerActivity().getApplication().unregisterReceiver(receiver);
            receiver = null;
        }
        super.dismiss();
    }

    public final void registerCloseReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(closeAction);
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    // Errors from dismissing inside the receiver are printed rather than thrown
                    // into broadcast delivery.
                    LoginCloseDialog.this.dismiss();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        };
        ReceiverCompat.registerReceiver(receiver, filter);
    }
}
