package com.mivaria.operate.account.onekey.main;

import com.mivaria.operate.account.onekey.api.Client;
import com.mivaria.operate.account.onekey.api.LoginUiModel;
import com.mivaria.operate.account.onekey.api.OnResultListener;

/**
 * The one-key settings of a client, with the UI model of the login in progress.
 */
public class ClientConfig {

    public final Client client;
    /**
     * Set for each login and cleared by recycle.
     */
    public LoginUiModel uiModel;

    public ClientConfig(Client client) {
        this.client = client;
    }

    public void setLoginUiModelData(LoginUiModel model) {
        this.uiModel = model;
    }

    /** Prefetches the number through the back end the context's provider supplied. */
    public void prepare(LoginContext context, OnResultListener listener) {
        // getImpl is null until the provider's load has run, so prepare must come after it.
        LoginContext.getImplProvider(context).getImpl().prefetch(listener);
    }

    /** Drops what the last login left, before the config is used again. */
    public void recycle() {
        uiModel = null;
    }

    /** Only one carrier back end is configured, so there is none to fall back on. */
    public boolean hasNextP3rd() {
        return false;
    }

    @Override
    public String toString() {
        return "ClientConfig{" + client + "}";
    }
}
