package com.mivaria.operate.support;

import android.util.Log;

/**
 * String.format wrapper over android.util.Log. It needs no context: the tag and the debug switch
 * are plain statics set by AlContext.initLog and AlContext.init. v and d print only when
 * debuggable; i, e and wtf always print.
 */
public final class AlLog {

    public static String tag = "AlLog";
    /**
     * Off by default, so v and d stay silent until debug is set.
     */
    public static boolean debug = false;

    private AlLog() {
    }

    public static boolean debuggable() {
        return debug;
    }

    public static String format(String fmt, Object... args) {
        // Without arguments fmt is logged verbatim, so a plain message containing a literal "%"
        // does not throw.
        return args.length == 0 ? fmt : String.format(fmt, args);
    }

    public static void v(String fmt, Object... args) {
        if (debug) {
            Log.v(tag, format(fmt, args));
        }
    }

    public static void d(String fmt, Object... args) {
        if (debug) {
            Log.d(tag, format(fmt, args));
        }
    }

    public static void i(String fmt, Object... args) {
        Log.i(tag, format(fmt, args));
    }

    public static void e(String fmt, Object... args) {
        Log.e(tag, format(fmt, args));
    }

    public static void e(Throwable t, String fmt, Object... args) {
        Log.e(tag, format(fmt, args), t);
    }

    public static void e(Throwable t) {
        // The throwable's toString becomes the message; a null throwable logs "null".
        Log.e(tag, String.valueOf(t), t);
    }

    /**
     * For states that should never happen. Logged at error level with a marker rather than through
     * Log.wtf, which may end the process on some devices.
     */
    public static void wtf(String fmt, Object... args) {
        Log.e(tag, "WTF: " + format(fmt, args));
    }
}
