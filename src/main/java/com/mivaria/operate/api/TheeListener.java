package com.mivaria.operate.api;

/**
 * Result of an SDK call that carries no data (init, pay, role info).
 */
public interface TheeListener {
    /**
     * success tells the outcome; code and message give detail.
     */
    void onResult(boolean success, int code, String message);
}
