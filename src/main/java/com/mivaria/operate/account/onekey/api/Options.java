/*
 * Init settings of the one-key module, set by chained calls that each return this same instance.
 */
package com.mivaria.operate.account.onekey.api;

import android.content.Context;

/**
 * Init options of the one-key module.
 */
public class Options {

    public boolean debug;
    public Context context;

    public Options debug(boolean debug) {
        this.debug = debug;
        return this;
    }

    public Options context(Context context) {
        this.context = context;
        return this;
    }

    /**
     * Shows the context by its package name, or null when none is set.
     */
    public String summary() {
        return "debug=" + debug + ", context=" + (context == null ? null : context.getPackageName());
    }
}
