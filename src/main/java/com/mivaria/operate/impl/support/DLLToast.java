package com.mivaria.operate.impl.support;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.mivaria.operate.support.AlContext;

/**
 * Short toasts of the game tools, shown on the main thread whatever thread asks.
 */
public final class DLLToast {

    private DLLToast() {
    }

    public static void show(int resId) {
        // The text is resolved on the calling thread before posting. Only the Toast is built on
        // the main thread.
        final String text = DLLRes.getString(resId);
        new Handler(Looper.getMainLooper()).post(() ->
                Toast.makeText(AlContext.appContext(), text, Toast.LENGTH_SHORT).show());
    }
}
