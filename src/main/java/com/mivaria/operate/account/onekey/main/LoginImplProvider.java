package com.mivaria.operate.account.onekey.main;

import com.mivaria.operate.support.AlLog;

/**
 * Supplies the carrier back end for a client config; one instance is kept once created.
 */
public class LoginImplProvider {

    public interface Suppler {
        void onSupplied(long code, String message, LoginImpl impl);
    }

    public LoginImpl impl;

    public void load(ClientConfig config, Suppler suppler) {
        // Created once and reused by later loads, so the prefetch status outlives a config reset.
        if (impl == null) {
            impl = new LoginImpl();
        }
        AlLog.v("[ONEKEY] back end for %s", config);
        // Always code 0, and the suppler runs before load returns.
        suppler.onSupplied(0L, "success", impl);
    }

    /** Null until {@link #load} ran. */
    public LoginImpl getImpl() {
        return impl;
    }
}
