/*
 * Holds connection, backoff, heartbeat and report settings as mutable fields with bean accessors,
 * plus a RingQueue for rotating through nodes. The defaults matter: IMWorker.scheduleRetry builds
 * a fresh IMConfig when none is loaded, so the retry fields below shape the backoff before any
 * config arrives. No setter checks its range.
 */
package com.mivaria.operate.im.port.model.im;

import com.mivaria.operate.im.message.PBThee;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Connection settings from the node/config response (or its local copy), see CloudConfigMaker.
 */
public class IMConfig {
    /**
     * Starts empty, so next() returns null and IMWorker.start schedules a retry until a loaded
     * config supplies nodes.
     */
    public RingQueue nodes = new RingQueue(0);
    /**
     * IMWorker.scheduleRetry multiplies the final delay by 1000, so the four retry delays are in
     * seconds; the final wait never falls below this 1.
     */
    public int retryMinDelay = 1;
    /**
     * scheduleRetry caps the exponential part at 300 s before jitter is applied, so the actual
     * wait can go above it by up to the jitter share.
     */
    public int retryMaxDelay = 300;
    /**
     * Delay of the first retry, when retryCount is 0, before jitter: 3 s.
     */
    public int retryBaseDelay = 3;
    /**
     * Growth per retry: the third retry (retryCount 2) waits 3 * 1.8^2 = 9.72 s before jitter, and
     * from retryCount 8 on, 3 * 1.8^8 = 330.6 reaches the cap of 300.
     */
    public float retryFactor = 1.8f;
    /**
     * Fraction of spread either way: 0.3 turns a 3 s delay into a value from 2.1 to 3.9 s.
     */
    public float retryJitter = 0.3f;
    /**
     * Seconds between heartbeats. IMWorker.start turns this into milliseconds (60.0 becomes 60000)
     * and uses its own 60 s default when the product is not above 0.
     */
    public double heartbeat = 60.0;
    public double heartbeatMax = 240.0;
    public double heartbeatStep = 2.0;
    /**
     * IMWorker.start copies this into PrefPersist under "lastUpdateTime" each time it loads a
     * config.
     */
    public long lastUpdateTime;
    public int cacheMaxAge;
    /**
     * Off by default: with false, IMWorker.syncOffline returns at once and no offline pull
     * happens.
     */
    public boolean syncOfflineMessage;
    /**
     * Gates all receipt reports in IMWorker.receive; with false, no message is reported online or
     * offline.
     */
    public boolean reportEnabled;
    public Set<String> reportExcludeFields = new HashSet<>();
    /**
     * Checked only for messages that came from the offline sync, and only when reportEnabled is
     * also true.
     */
    public boolean reportOfflineEnabled;
    public boolean runtimeLogEnabled;
    public int runtimeLogEventLevel;
    public int runtimeLogInterval;
    public int runtimeLogLimit;
    public boolean runtimeLogCompressEnabled;
    public PBThee.Config.ReportEvent.CompressType runtimeLogCompressType;
    public int runtimeLogCompressMinBytes;
    public int serviceStatus;

    public RingQueue getNodes() {
        return nodes;
    }

    public void setNodes(RingQueue nodes) {
        this.nodes = nodes;
    }

    public int getRetryMinDelay() {
        return retryMinDelay;
    }

    public void setRetryMinDelay(int retryMinDelay) {
        this.retryMinDelay = retryMinDelay;
    }

    public int getRetryMaxDelay() {
        return retryMaxDelay;
    }

    public void setRetryMaxDelay(int retryMaxDelay) {
        this.retryMaxDelay = retryMaxDelay;
    }

    public int getRetryBaseDelay() {
        return retryBaseDelay;
    }

    public void setRetryBaseDelay(int retryBaseDelay) {
        this.retryBaseDelay = retryBaseDelay;
    }

    public float getRetryFactor() {
        return retryFactor;
    }

    public void setRetryFactor(float retryFactor) {
        this.retryFactor = retryFactor;
    }

    public float getRetryJitter() {
        return retryJitter;
    }

    public void setRetryJitter(float retryJitter) {
        this.retryJitter = retryJitter;
    }

    public double getHeartbeat() {
        return heartbeat;
    }

    public void setHeartbeat(double heartbeat) {
        this.heartbeat = heartbeat;
    }

    public double getHeartbeatMax() {
        return heartbeatMax;
    }

    public void setHeartbeatMax(double heartbeatMax) {
        this.heartbeatMax = heartbeatMax;
    }

    public double getHeartbeatStep() {
        return heartbeatStep;
    }

    public void setHeartbeatStep(double heartbeatStep) {
        this.heartbeatStep = heartbeatStep;
    }

    public long getLastUpdateTime() {
        return lastUpdateTime;
    }

    public void setLastUpdateTime(long lastUpdateTime) {
        this.lastUpdateTime = lastUpdateTime;
    }

    public int getCacheMaxAge() {
        return cacheMaxAge;
    }

    public void setCacheMaxAge(int cacheMaxAge) {
        this.cacheMaxAge = cacheMaxAge;
    }

    public boolean isSyncOfflineMessage() {
        return syncOfflineMessage;
    }

    public void setSyncOfflineMessage(boolean syncOfflineMessage) {
        this.syncOfflineMessage = syncOfflineMessage;
    }

    public boolean isReportEnabled() {
        return reportEnabled;
    }

    public void setReportEnabled(boolean reportEnabled) {
        this.reportEnabled = reportEnabled;
    }

    public Set<String> getReportExcludeFields() {
        return reportExcludeFields;
    }

    public void setReportExcludeFields(Set<String> reportExcludeFields) {
        this.reportExcludeFields = reportExcludeFields;
    }

    public boolean isReportOfflineEnabled() {
        return reportOfflineEnabled;
    }

    public void setReportOfflineEnabled(boolean reportOfflineEnabled) {
        this.reportOfflineEnabled = reportOfflineEnabled;
    }

    public boolean isRuntimeLogEnabled() {
        return runtimeLogEnabled;
    }

    public void setRuntimeLogEnabled(boolean runtimeLogEnabled) {
        this.runtimeLogEnabled = runtimeLogEnabled;
    }

    public int getRuntimeLogEventLevel() {
        return runtimeLogEventLevel;
    }

    public void setRuntimeLogEventLevel(int runtimeLogEventLevel) {
        this.runtimeLogEventLevel = runtimeLogEventLevel;
    }

    public int getRuntimeLogInterval() {
        return runtimeLogInterval;
    }

    public void setRuntimeLogInterval(int runtimeLogInterval) {
        this.runtimeLogInterval = runtimeLogInterval;
    }

    public int getRuntimeLogLimit() {
        return runtimeLogLimit;
    }

    public void setRuntimeLogLimit(int runtimeLogLimit) {
        this.runtimeLogLimit = runtimeLogLimit;
    }

    public boolean isRuntimeLogCompressEnabled() {
        return runtimeLogCompressEnabled;
    }

    public void setRuntimeLogCompressEnabled(boolean runtimeLogCompressEnabled) {
        this.runtimeLogCompressEnabled = runtimeLogCompressEnabled;
    }

    public void setRuntimeLogCompressType(PBThee.Config.ReportEvent.CompressType runtimeLogCompressType) {
        this.runtimeLogCompressType = runtimeLogCompressType;
    }

    public int getRuntimeLogCompressMinBytes() {
        return runtimeLogCompressMinBytes;
    }

    public void setRuntimeLogCompressMinBytes(int runtimeLogCompressMinBytes) {
        this.runtimeLogCompressMinBytes = runtimeLogCompressMinBytes;
    }

    public int getServiceStatus() {
        return serviceStatus;
    }

    public void setServiceStatus(int serviceStatus) {
        this.serviceStatus = serviceStatus;
    }

    /**
     * Node addresses ("host:port") handed out in turn, so each reconnect tries the next node.
     */
    public static class RingQueue {
        /**
         * Keeps insertion order and holds no duplicates, because add skips any item already
         * present.
         */
        public final List<String> items;
        /**
         * Index of the node that next() returns; it always stays below the list size once it has
         * advanced.
         */
        public int position = 0;

        public RingQueue(int capacity) {
            this.items = new ArrayList<>(capacity);
        }

        public synchronized void add(String item) {
            if (!items.contains(item)) {
                items.add(item);
            }
        }

        /**
         * The next node, or null when there is none.
         */
        public synchronized String next() {
            if (items.isEmpty()) {
                return null;
            }
            // With items [a, b, c], successive calls return a, b, c, a and so on, with position
            // going 1, 2, 0.
            String item = items.get(position % items.size());
            position = (position + 1) % items.size();
            return item;
        }

        public synchronized Set<String> toSet() {
            // Returns a copy as a set, which loses the rotation order.
            return new HashSet<>(items);
        }
    }
}
