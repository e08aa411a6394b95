/*
 * Holds event-report switches and limits as plain mutable fields with bean accessors. Each field
 * keeps the default shown here until a setter replaces it. Nothing in this class validates values
 * or ties one field to another.
 */
package com.mivaria.operate.im.port.bean;

import com.mivaria.operate.im.port.model.provider.KProvider;

import java.util.HashSet;
import java.util.Set;

/**
 * Event report settings, from the server's Config.report_event (ReportConfTask).
 */
public class Config {
    /**
     * Reporting starts switched off, while runtime logging and receipts start switched on.
     */
    public boolean enable = false;
    public boolean logEnable = true;
    public int logLevel = 1;
    public int reportInterval = 0;
    /**
     * The batch of 50 is the default and 1000 is the default cap from maxCount; neither is checked
     * against the other here.
     */
    public int batchSize = 50;
    public int maxCount = 1000;
    public boolean gzip = false;
    public int gzipSize = 1024;
    public boolean receiptEnable = true;
    public int receiptMaxCount = 1000;
    /**
     * A fresh HashSet copy of the unmodifiable default set, which holds only "body", so this
     * instance can add or remove entries without touching the shared default. setExcludeFields
     * then swaps in the caller's own set by reference.
     */
    public Set<String> excludeFields = new HashSet<>(KProvider.CONFIG.DEFAULT_EXCLUDE_FIELDS);

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public boolean isLogEnable() {
        return logEnable;
    }

    public void setLogEnable(boolean logEnable) {
        this.logEnable = logEnable;
    }

    public int getLogLevel() {
        return logLevel;
    }

    public void setLogLevel(int logLevel) {
        this.logLevel = logLevel;
    }

    /**
     * Milliseconds between uploads; 0 uploads only on start and on force.
     */
    public int getReportInterval() {
        return reportInterval;
    }

    public void setReportInterval(int reportInterval) {
        this.reportInterval = reportInterval;
    }

    public int getBatchSize() {
        return batchSize;
    }

    public void setBatchSize(int batchSize) {
        this.batchSize = batchSize;
    }

    public int getMaxCount() {
        return maxCount;
    }

    public void setMaxCount(int maxCount) {
        this.maxCount = maxCount;
    }

    public boolean isGzip() {
        return gzip;
    }

    public void setGzip(boolean gzip) {
        this.gzip = gzip;
    }

    public int getGzipSize() {
        return gzipSize;
    }

    public void setGzipSize(int gzipSize) {
        this.gzipSize = gzipSize;
    }

    public boolean isReceiptEnable() {
        return receiptEnable;
    }

    public void setReceiptEnable(boolean receiptEnable) {
        this.receiptEnable = receiptEnable;
    }

    public void setReceiptMaxCount(int receiptMaxCount) {
        this.receiptMaxCount = receiptMaxCount;
    }

    public Set<String> getExcludeFields() {
        return excludeFields;
    }

    public void setExcludeFields(Set<String> excludeFields) {
        this.excludeFields = excludeFields;
    }

    @Override
    public String toString() {
        // Prints every field, receiptMaxCount and the exclude set included, so a logged Config
        // shows the full report setup.
        return "Config{enable=" + enable + ", logEnable=" + logEnable + ", logLevel=" + logLevel
                + ", reportInterval=" + reportInterval + ", batchSize=" + batchSize + ", maxCount=" + maxCount
                + ", gzip=" + gzip + ", gzipSize=" + gzipSize + ", receiptEnable=" + receiptEnable
                + ", receiptMaxCount=" + receiptMaxCount + ", excludeFields=" + excludeFields + '}';
    }
}
