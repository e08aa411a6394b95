/*
 * Turns runtime log lines and message receipts into protobuf Event records, appends them to the
 * cached event buffer that ReportInstance holds, and flushes once that buffer reaches
 * MAX_BUFFER_SIZE. Each event id combines the current time with a counter shared across the
 * process. init stores the config, submits an initializer task and persists the config. enable
 * also initializes the database with the app context from ImProvider. The debug, info and error
 * helpers format their text, echo it to the local log and hand it to reportRuntimeLog, which drops
 * levels below the configured threshold.
 */
package com.mivaria.operate.im.port.model.report;

import android.os.Process;

import com.google.protobuf.ByteString;
import com.mivaria.operate.im.message.PBThee;
import com.mivaria.operate.im.port.bean.Config;
import com.mivaria.operate.im.port.model.provider.ImProvider;
import com.mivaria.operate.im.port.model.report.database.DBManager;
import com.mivaria.operate.im.port.model.report.task.ReportFlushTask;
import com.mivaria.operate.im.port.model.report.task.ReportForceUploadTask;
import com.mivaria.operate.im.port.model.report.task.ReportInitializerTask;
import com.mivaria.operate.support.AlLog;

import java.util.Locale;

public class Report {
    /**
     * Once the buffer holds 10 events, the next add triggers a flush.
     */
    public static final int MAX_BUFFER_SIZE = 10;
    public static volatile int sequence = 1;
    public static boolean enabled = false;


    /**
     * 初始化上报功能
     */
    public static void init(final Config config) {
        AlLog.d("%s", config);

        // The config is placed on the instance before the initializer task is submitted.
        ReportInstance.getInstance().setConfig(config);
        ReportInstance.getInstance().submit(new ReportInitializerTask());
        ReportPersist.saveConfig(config);
    }

    /**
     * 上报Debug级别Log
     */
    public static void debug(final String format, final Object... as) {
        String str = format(format, as);

        AlLog.d("-----> %s <-----", str);
        reportRuntimeLog(PBThee.RuntimeLogEvent.Level.DEBUG, str);
    }


    /**
     * 上报Error级别Log
     */
    public static void error(final String format, final Object... as) {
        String str = format(format, as);

        AlLog.e("-----> %s <-----", str);
        reportRuntimeLog(PBThee.RuntimeLogEvent.Level.ERROR, str);
    }


    /**
     * 可启用上报功能
     */
    public static void enable() {
        enabled = true;
        // This uses the context held by ImProvider, so that context needs to be set before
        // enabling.
        DBManager.getInstance().init(ImProvider.getAppContext());
        ReportInstance.getInstance().submit(new ReportInitializerTask());
    }


    /**
     * Synchronized so concurrent callers never get the same value; post-increment hands out 1
     * first, then 2, and so on.
     */
    public static synchronized int nextSequence() {
        return sequence++;
    }

    /**
     * 获取错误堆栈信息
     */
    public static String stackTraceToString(final Throwable th) {
        if (th == null)
            return "";

        StringBuilder sb = new StringBuilder();
        sb.append(th).append("\n\t");
        StackTraceElement[] stackTraceElementArr = th.getStackTrace();
        // Only the first two frames are kept; a throwable with five frames gives its toString
        // followed by two frame lines, each ending in a newline and tab.
        for (int i = 0, len = Math.min(stackTraceElementArr.length, 2); i < len; ++i) {
            StackTraceElement ste = stackTraceElementArr[i];
            sb.append(ste.toString()).append("\n\t");
        }
        return sb.toString();
    }


    /**
     * 强制上传日志
     */
    public static synchronized void forceUpload() {
        ReportInstance.getInstance().submit(new ReportForceUploadTask());
    }

    public static void info(final String format, final Object... as) {
        String str = format(format, as);

        AlLog.i("-----> %s <-----", str);
        reportRuntimeLog(PBThee.RuntimeLogEvent.Level.INFO, str);
    }


    /**
     * 捕获异常信息
     */
    public static void logException(final Throwable th) {
        // The process id is prefixed, for example "1234 java.lang.Exception: ...".
        String text = Process.myPid() + " " + stackTraceToString(th);

        AlLog.e("-----> %s <-----", text);
        reportRuntimeLog(PBThee.RuntimeLogEvent.Level.ERROR, text);
    }

    public static void reportMessageReceipt(PBThee.Message message, final boolean isOffline) {
        final Config config = ReportInstance.getInstance().getConfig();
        PBThee.MessageReceiptEvent.Status status = isOffline ? PBThee.MessageReceiptEvent.Status.OFFLINE : PBThee.MessageReceiptEvent.Status.ONLINE;
        PBThee.Message newMsg = ReportHelper.excludeFields(message, config.getExcludeFields());
        // Sizes before and after stripping are logged only when some fields are excluded.
        if (config.getExcludeFields().size() > 0) {
            AlLog.d("before exclude -> %s, after exclude -> %s", message.toByteArray().length, newMsg.toByteArray().length);
        }
        PBThee.MessageReceiptEvent.Builder ev = PBThee.MessageReceiptEvent.newBuilder();
        ev.setReportAt(ImProvider.currentTimeSeconds());
        ev.setStatus(status);
        ev.setMessage(newMsg);
        PBThee.Event.Builder event = PBThee.Event.newBuilder();
        event.setType(PBThee.Event.Type.MESSAGE_RECEIPT);
        event.setData(ev.build().toByteString());
        event.setId(nextEventId());

        ReportInstance.getInstance().getCachedEvents().add(event.build());
        flushIfFull();

    }

    public static synchronized void flushIfFull() {
        // With 9 cached events this returns; at 10 or more it runs the flush task on the calling
        // thread while holding the class lock, not on the instance's executor.
        if (ReportInstance.getInstance().getCachedEvents().size() < MAX_BUFFER_SIZE) {
            return;
        }
        new ReportFlushTask().run();
    }


    public static void reportRuntimeLog(PBThee.RuntimeLogEvent.Level level, final String str) {
        // A level whose number is below the configured log level is dropped before any event is
        // built.
        if (level.getNumber() < ReportInstance.getInstance().getConfig().getLogLevel()){
            return;
        }

        PBThee.RuntimeLogEvent.Builder ev = PBThee.RuntimeLogEvent.newBuilder();
        ev.setContent(ByteString.copyFromUtf8(str));
        ev.setReportAt(ImProvider.currentTimeSeconds());
        ev.setLevel(level);
        PBThee.Event.Builder event = PBThee.Event.newBuilder();
        event.setType(PBThee.Event.Type.RUNTIME_LOG);
        event.setData(ev.build().toByteString());
        event.setId(nextEventId());
        ReportInstance.getInstance().getCachedEvents().add(event.build());

        flushIfFull();
    }


    public static synchronized long nextEventId() {
        int next = nextSequence();
        // The arithmetic is done in long; for example 1,000 ms with counter 7 gives 1,000,000,007.
        return System.currentTimeMillis() * 1000000 + next;
    }

    public static String format(final String format, final Object... as) {
        // With no arguments the text is returned as is, so a literal % in it is never treated as a
        // format specifier.
        if (as == null || as.length == 0) {
            return format; // 无参数，无需格式化
        }
        // A fixed Locale.CHINA keeps number formatting the same whatever the device locale is.
        return String.format(Locale.CHINA, format, as);
    }
}
