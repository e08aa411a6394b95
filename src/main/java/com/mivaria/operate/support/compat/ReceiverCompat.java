package com.mivaria.operate.support.compat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;

import com.mivaria.operate.support.AlContext;

/**
 * Registers receivers on the application context (callers unregister them through the
 * Application). From Android 13 a flag is required; receivers stay exported as before, since
 * some broadcasts (the download manager's) come from another process.
 */
public final class ReceiverCompat {

    private ReceiverCompat() {
    }

    public static void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // The application context, so the registration outlives any activity and has to be removed
        // through the Application.
        Context context = AlContext.appContext();
        // From API 33 the exported flag lets other processes send to the receiver; earlier
        // versions take no flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }
    }
}
