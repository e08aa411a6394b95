package com.mivaria.operate.account.onekey.main;

import android.app.Activity;

import com.mivaria.operate.account.onekey.api.PreLoginStatus;
import com.mivaria.operate.support.data.DataListener;

/**
 * Ties the login dialog to the carrier back end: it hands the dialog the prefetched number, and
 * around a login it would attach to the back end's own authorisation screen.
 */
public class HackQuickLogin {

    /** Tells the dialog the prefetch outcome: (code, operator, masked number). */
    public void register(Activity activity, DataListener<String> uiListener) {
        PreLoginStatus status = LoginContext.getInstance().getPreLoginStatus();
        // The code is cast to int for the dialog; the operator and number are passed even when the
        // code is not 0.
        uiListener.onResult((int) status.code, status.operator, status.maskedPhone);
    }

    /** The back end in use opens no screen of its own, so there is nothing to attach to. */
    public void hook(Activity activity) {
    }

    public void unhook(Activity activity) {
    }
}
