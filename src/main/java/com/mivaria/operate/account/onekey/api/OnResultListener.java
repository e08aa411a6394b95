package com.mivaria.operate.account.onekey.api;

/**
 * Result of a one-key step (init, support check); code 0 is success.
 */
public interface OnResultListener {
    /**
     * Non-zero codes are the back end's own, e.g. CODE_NO_NUMBER when no number is known.
     */
    void onResult(long code, String message);
}
