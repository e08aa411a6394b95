package com.mivaria.operate.account.onekey.main;

import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlResult;

/**
 * Builds the client config from the client given at init and keeps it until reset.
 */
public class ClientConfigProvider {

    public ClientConfig config;

    public void load(AlListener<ClientConfig> listener) {
        // Takes the client LoginContext holds now; a later init with another client is seen only
        // after reset.
        config = new ClientConfig(LoginContext.getInstance().getClient());
        // The listener runs before load returns, always with OK.
        listener.onFinished(new AlResult<>(AlResult.OK, config));
    }

    /** The kept config, or a newly loaded one. */
    public void get(AlListener<ClientConfig> listener) {
        if (config == null) {
            load(listener);
        } else {
            listener.onFinished(new AlResult<>(AlResult.OK, config));
        }
    }

    public void reset() {
        config = null;
    }
}
