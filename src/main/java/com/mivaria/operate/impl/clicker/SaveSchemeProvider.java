package com.mivaria.operate.impl.clicker;

import com.mivaria.operate.impl.GameTool;
import com.mivaria.operate.support.AlLog;

/**
 * The "save" and "close" of the clicker panels.
 */
public class SaveSchemeProvider {
    /** A stored scheme is being executed; set by ClickerController, cleared on exit. */
    public static boolean executing;

    /**
     * Saves the scheme, with a toast, and refreshes the scheme list; with exit the clicker then
     * closes, dropping the scheme when reset.
     */
    public void save(boolean exit, Scheme scheme, boolean reset, boolean quiet) {
        // No JS callbacks are passed, a toast shows unless quiet, and the clicker config is always
        // refreshed.
        SchemeManage.save(null, null, scheme, !quiet, true);
        if (exit) {
            // Exit follows as soon as the request is sent, not when the server answers.
            exit(scheme, reset);
        }
    }

    public void exit(Scheme scheme, boolean reset) {
        AlLog.v("[GT] exit clicker, scheme %s, reset %s", scheme == null ? null : scheme.id, reset);
        // Cleared before the clicker exits.
        executing = false;
        GameTool.getInstance().getClicker().exitClicker(reset);
    }
}
