package com.mivaria.operate.main.upgrade;

/**
 * Callback of the upgrade steps: start, progress values (bytes done and total for a download,
 * the stage for an install), then the result code, message and data.
 */
public abstract class UpgradeProgress<T> {

    public void onStart() {
    }

    /**
     * The defaults do nothing, so a subclass only has to implement onResult.
     */
    public void onProgress(long... progress) {
    }

    public abstract void onResult(int code, String message, T data);
}
