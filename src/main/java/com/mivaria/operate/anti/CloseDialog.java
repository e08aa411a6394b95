/*
 * An action dialog that closes itself when it receives a broadcast with CLOSE_ACTION. The
 * constructor registers a receiver. dismiss unregisters that receiver through the owner activity's
 * application, then closes the dialog 800 ms later through the parent's dismiss. The receiver is
 * unregistered only when getOwnerActivity returns non-null.
 */
package com.mivaria.operate.anti;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

import com.mivaria.operate.api.TheeOperate;
import com.mivaria.operate.support.app.AbsDialog;
import com.mivaria.operate.support.app.ActionDialog;
import com.mivaria.operate.support.compat.ReceiverCompat;

/**
 * 可通过广播关闭的弹窗
 */
public class CloseDialog extends ActionDialog {
    public BroadcastReceiver receiver;

    /**
     * The action is suffixed with the game id from the options, so the receiver matches only
     * broadcasts carrying that game's id. The value is computed once, when the class loads.
     */
    public static final String CLOSE_ACTION = "close.secondary.dialog" + TheeOperate.getOptions().getGameId();
    public CloseDialog(Activity activity, AbsDialog.Builder builder) {
        super(activity, builder);
        // The owner activity is set before registering so that dismiss can later reach the
        // application to unregister.
        setOwnerActivity(activity);
        registerCloseReceiver(activity);
    }

    @Override
    public void initActions() { }

    @Override
    public void dismiss() {
        // Nulling receiver after unregistering makes a second dismiss skip the unregister step.
        // The delayed close below is still posted on every call.
        if (getOwnerActivity() != null && receiver != null) {
            getOwnerActivity().getApplication().unregisterReceiver(receiver);
            receiver = null;
        }
        // 延迟800毫秒后真正关闭
        final Handler handler = new Handler();
        // The Handler is bound to the looper of the thread that calls dismiss. Exceptions from the
        // real close are printed, not rethrown.
        handler.postDelayed(() -> {
            try {
                dismissSelf(CloseDialog.this);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }, 800);
    }

    /**
     * Reaches the parent dismiss directly, bypassing the delayed override. It is used only by
     * dismissSelf.
     */
    private void superDismiss() {
        super.dismiss();
    }

    public static void dismissSelf(CloseDialog dialog) {
        dialog.superDismiss();
    }

    public final void registerCloseReceiver(Activity activity) {
        IntentFilter filter = new IntentFilter();
        filter.addAction(CLOSE_ACTION);
        // The receiver field is assigned inline so that dismiss unregisters this same instance.
        // onReceive calls the overridden dismiss, so a broadcast close also goes through the 800
        // ms delay.
        ReceiverCompat.registerReceiver(receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    dismiss();
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                }
            }
        }, filter);
    }
}
