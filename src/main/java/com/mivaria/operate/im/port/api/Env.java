package com.mivaria.operate.im.port.api;

/**
 * Server environment of the IM back end; the int value is the "im_api_env" setting.
 */
public enum Env {
    /**
     * The int values are the stored setting. init passes the name, not the int, to ImProvider, so
     * renaming a constant changes what it receives.
     */
    ONLINE(0),
    OT(1),
    TEST(2);

    public final int value;

    Env(int value) {
        this.value = value;
    }

    public int value() {
        return value;
    }

    /**
     * Unknown values fall back to ONLINE.
     */
    public static Env valueOf(int value) {
        for (Env env : values()) {
            if (env.value == value) {
                return env;
            }
        }
        return ONLINE;
    }
}
