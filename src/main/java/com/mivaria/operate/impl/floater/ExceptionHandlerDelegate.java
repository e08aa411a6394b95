package com.mivaria.operate.impl.floater;

import com.mivaria.operate.support.AlLog;

/**
 * Where the floater sends what it caught: the handler the game tool set, or the log.
 */
public final class ExceptionHandlerDelegate {
    public static ExceptionHandler handler;

    private ExceptionHandlerDelegate() {
    }

    public static void setHandler(ExceptionHandler handler) {
        ExceptionHandlerDelegate.handler = handler;
    }

    public static void handle(Throwable throwable) {
        // Read once into a local, so a setHandler(null) between the check and the call cannot
        // leave a null to call.
        ExceptionHandler current = handler;
        if (current != null) {
            current.onException(throwable);
        } else {
            AlLog.e(throwable);
        }
    }
}
