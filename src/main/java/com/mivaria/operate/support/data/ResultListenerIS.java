package com.mivaria.operate.support.data;

/**
 * A result made of an int code and a String message.
 */
public interface ResultListenerIS {
    /**
     * Which codes mean success is decided by each caller, not here.
     */
    void onResult(int code, String msg);
}
