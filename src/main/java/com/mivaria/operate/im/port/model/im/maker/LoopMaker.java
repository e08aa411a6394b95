package com.mivaria.operate.im.port.model.im.maker;

import com.mivaria.operate.im.port.model.im.IMLogger;

/**
 * Builds a value by calling load() until it succeeds, at most MAX_ATTEMPTS times with a pause
 * between attempts; null when every attempt failed.
 */
public abstract class LoopMaker<T> implements SimpleMaker<T> {
    public static final int MAX_ATTEMPTS = 3;
    public static final long RETRY_DELAY_MS = 1000L;

    public abstract T load() throws Exception;

    @Override
    public T make() {
        // Three attempts with 1 s between them: about 2 s of waiting plus the load time, all on
        // the calling thread.
        for (int attempt = 1; attempt <= MAX_ATTEMPTS; attempt++) {
            try {
                // A null from load() counts as success and is returned as it is.
                return load();
            } catch (Exception e) {
                IMLogger.error("load attempt %d failed: %s", attempt, e.getMessage());
            }
            if (attempt < MAX_ATTEMPTS) {
                try {
                    Thread.sleep(RETRY_DELAY_MS);
                } catch (InterruptedException e) {
                    // An interrupt ends the loop at once with null, the same result as total
                    // failure.
                    return null;
                }
            }
        }
        return null;
    }
}
