/*
 * Holds the shared state of the report pipeline as one process-wide object: the current config, a
 * synchronized list of pending events, and a single daemon thread that runs submitted and
 * scheduled report work one task at a time. setConfig swaps the config and marks it as set.
 * scheduleUpload puts a periodic ReportForceUploadTask on that same thread, so each upload waits
 * for any other report task queued there.
 */
package com.mivaria.operate.im.port.model.report;

import com.mivaria.operate.im.message.PBThee;
import com.mivaria.operate.im.port.bean.Config;
import com.mivaria.operate.im.port.model.report.task.ReportForceUploadTask;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * State of the report pipeline: its config, the in-memory event buffer and the one report thread
 * that writes the database and uploads, in submission order.
 */
public class ReportInstance {
    public static final ReportInstance instance = new ReportInstance();

    /**
     * Each single call is synchronized on the list, but iterating it needs the caller to hold the
     * list's own lock, as Collections.synchronizedList requires.
     */
    public final List<PBThee.Event> cachedEvents = Collections.synchronizedList(new ArrayList<PBThee.Event>());
    public final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "thee-im-report");
            // As a daemon thread it does not keep the JVM alive at exit.
            thread.setDaemon(true);
            return thread;
        }
    });
    /**
     * Both fields are volatile. setConfig writes config before configured, so a thread that reads
     * configured as true also sees the new config.
     */
    public volatile Config config = new Config();
    public volatile boolean configured = false;
    /**
     * Only scheduleUpload reads or writes this field here, and that method is synchronized.
     */
    public ScheduledFuture<?> uploadFuture;

    public static ReportInstance getInstance() {
        return instance;
    }

    /**
     * Never null: defaults until the server's config is set.
     */
    public Config getConfig() {
        return config;
    }

    public void setConfig(Config config) {
        this.config = config;
        this.configured = true;
    }

    public boolean isConfigured() {
        return configured;
    }

    public List<PBThee.Event> getCachedEvents() {
        return cachedEvents;
    }

    public Future<?> submit(Runnable task) {
        return executor.submit(task);
    }

    public void execute(Runnable task) {
        executor.execute(task);
    }

    /**
     * Replaces the periodic upload; an interval of 0 or less stops it.
     */
    public synchronized void scheduleUpload(long intervalMillis) {
        if (uploadFuture != null) {
            // cancel(false) lets an upload that is already running finish; only the later runs are
            // dropped.
            uploadFuture.cancel(false);
            uploadFuture = null;
        }
        if (intervalMillis > 0) {
            // With a fixed delay, each run starts intervalMillis after the previous one ends. For
            // example, 60000 gives a first run after a minute, then a run one minute after each
            // run finishes.
            uploadFuture = executor.scheduleWithFixedDelay(new ReportForceUploadTask(), intervalMillis, intervalMillis, TimeUnit.MILLISECONDS);
        }
    }
}
