package com.mivaria.operate.im.port.api;

/**
 * State of the IM socket.
 */
public enum State {
    /**
     * Set by IMWorker.start() before the node config loads and the socket opens.
     */
    CONNECTING,
    CONNECTED,
    DISCONNECTED,
    /**
     * Entered by IMWorker.stop(); a lost connection goes to DISCONNECTED with a retry scheduled.
     */
    CLOSED
}
