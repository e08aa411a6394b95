package com.mivaria.operate.im.port.spi;

import com.mivaria.operate.im.port.api.State;

/**
 * Receives IM socket state changes on the main thread.
 */
public interface OnSocketStateListener {
    /**
     * Runs on the main thread, so it should return quickly.
     */
    void onStateChanged(State state);
}
