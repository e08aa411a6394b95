package com.mivaria.operate.support;

/**
 * Callback that receives the result of an asynchronous job.
 */
public interface AlListener<T> {
    /**
     * Failures arrive here as well; the result's success flag, not the call itself, says whether
     * the job worked.
     */
    void onFinished(AlResult<T> result);
}
