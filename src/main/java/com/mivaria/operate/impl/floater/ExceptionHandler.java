package com.mivaria.operate.impl.floater;

/**
 * Told of what the floater caught while moving the game view or driving its engine.
 */
public interface ExceptionHandler {
    /**
     * Runs on the catching thread; anything it throws reaches the floater's caller.
     */
    void onException(Throwable throwable);
}
