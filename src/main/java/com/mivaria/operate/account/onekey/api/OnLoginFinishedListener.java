package com.mivaria.operate.account.onekey.api;

/**
 * Result of a one-key login; code 0 comes with the signed-in user, any other code with null.
 */
public interface OnLoginFinishedListener {
    /**
     * The token of the user is meant for the passport server.
     */
    void onLoginFinished(long code, String message, User user);
}
