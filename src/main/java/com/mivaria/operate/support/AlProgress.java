package com.mivaria.operate.support;

/**
 * An AlListener that is also told when a job starts and how far it has got.
 */
public interface AlProgress<T> extends AlListener<T> {
    void onStart();

    /**
     * Reports progress as current out of total, in units the job chooses.
     */
    void onProgress(long current, long total);
}
