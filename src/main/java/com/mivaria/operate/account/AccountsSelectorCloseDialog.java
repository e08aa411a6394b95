/*
 * Lets any part of the app close an open account-selector dialog by broadcast. Each dialog
 * registers a receiver for closeAction when it is built and unregisters it in dismiss.
 * sendCloseBroadcast fires that action, and each dialog whose receiver gets it dismisses itself.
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

public class AccountsSelectorCloseDialog extends ActionDialog {

    /**
     * The game id is appended so that each game's dialogs listen on their own action string.
     */
    public static final String closeAction =
            "close.accounts.selector.dialog" + TheeOperate.getOptions().getGameId();

    public BroadcastReceiver closeReceiver;

    public AccountsSelectorCloseDialog(Activity activity, AbsDialog.Builder builder) {
        super(activity, builder);
        registerCloseReceiver();
    }

    @Override
    public void onInit() {
        super.onInit();
    }

    @Override
    public void initViews() {

    }

    @Override
    public void dismiss() {
        // The receiver is unregistered only when the owner activity is known; setting it to null
        // stops a second dismiss from unregistering it again.
        if (getOwnerActivity() != null && closeReceiver != null) {
            getOwnerActivity().getApplication().unregisterReceiver(closeReceiver);
            closeReceiver = null;
        }
        super.dismiss();
    }

    public final void registerCloseReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(closeAction);
        closeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Any error from dismissing inside the broadcast is printed and swallowed so it
                // does not escape onReceive.
                try {
                    dismiss();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        };
        ReceiverCompat.registerReceiver(closeReceiver, filter);
    }

    public static void sendCloseBroadcast(Activity activity) {
        // A null activity is ignored and nothing is sent.
        if (activity == null) {
            return;
        }
        Intent intent = new Intent(closeAction);
        activity.sendBroadcast(intent);
    }
}
