package com.mivaria.operate.im.port.model.im;

import com.mivaria.operate.im.port.model.report.Report;
import com.mivaria.operate.support.AlLog;

/**
 * Logging of the IM stack: printException only logs locally, the rest also goes to the runtime-log report.
 */
public class IMLogger {

    public static void debug(String format, Object... args) {
        Report.debug(format, args);
    }

    public static void info(String format, Object... args) {
        Report.info(format, args);
    }

    public static void error(String format, Object... args) {
        Report.error(format, args);
    }

    public static void printException(Throwable th) {
        // Needs a non-null throwable, because its message is read before logging.
        AlLog.e(th, "[IM] %s", th.getMessage());
    }

    public static void logException(Throwable th) {
        // Goes through Report, so the exception also reaches the runtime-log report.
        Report.logException(th);
    }
}
