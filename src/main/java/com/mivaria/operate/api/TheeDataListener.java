package com.mivaria.operate.api;

/**
 * Result of an SDK call that carries data, e.g. the logged-in {@link TheeUser}.
 */
public interface TheeDataListener<T> {
    /**
     * code and message describe the outcome; data is the payload on success.
     */
    void onResult(boolean success, int code, String message, T data);
}
