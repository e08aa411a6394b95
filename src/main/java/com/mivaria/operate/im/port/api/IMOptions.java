/*
 * Chainable setters hold the debug flag and the environment that the initializer passes on; the
 * defaults are off and ONLINE.
 */
package com.mivaria.operate.im.port.api;

/**
 * Runtime options of the IM client.
 */
public class IMOptions {
    public boolean debug = false;
    public Env env = Env.ONLINE;

    public IMOptions debug(boolean debug) {
        this.debug = debug;
        return this;
    }

    public IMOptions env(Env env) {
        this.env = env;
        return this;
    }
}
