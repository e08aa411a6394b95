package com.mivaria.operate.dll;

/**
 * Told when the whole app goes to the background or comes back.
 */
public interface AppStateCallback {
    /**
     * Called when no activity of the app remains started.
     */
    void onAppBackground();

    void onAppForeground();
}
