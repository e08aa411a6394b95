package com.mivaria.operate.support.data;

/**
 * A result with a status code, a message and a value, e.g. the one-key login's
 * (status, token, phone number).
 */
public interface DataListener<T> {
    /**
     * What each code means is set by the producer, not by this interface.
     */
    void onResult(int code, String message, T data);
}
