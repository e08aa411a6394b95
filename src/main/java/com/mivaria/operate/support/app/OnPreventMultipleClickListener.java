package com.mivaria.operate.support.app;

import android.os.SystemClock;
import android.view.View;

/**
 * Click listener that drops clicks coming within INTERVAL_MS of the last one it passed on.
 */
public abstract class OnPreventMultipleClickListener implements View.OnClickListener {

    public static final long INTERVAL_MS = 500;

    /**
     * Starts at -INTERVAL_MS so the first click passes even when elapsedRealtime is below 500 ms.
     */
    public long lastClickTime = -INTERVAL_MS;

    public abstract void OnPreventMultipleClick(View v);

    @Override
    public void onClick(View v) {
        long now = SystemClock.elapsedRealtime();
        // A dropped click does not move lastClickTime.
        if (now - lastClickTime >= INTERVAL_MS) {
            lastClickTime = now;
            OnPreventMultipleClick(v);
        }
    }
}
