package com.mivaria.operate.im.port.spi;

import com.mivaria.operate.im.port.api.PushResult;

import java.util.List;

/**
 * Receives IM messages on the main thread.
 */
public interface OnMessageReceiverListener {
    /**
     * Runs on the main thread, so it should return quickly.
     */
    void onMessageReceived(List<PushResult> messageList);
}
