package com.mivaria.operate.support.network;

import com.mivaria.operate.support.AlContext;

/**
 * Request headers shared by the SDK's own connections.
 */
public final class Headers {

    /**
     * The system http agent followed by the SDK's user-agent segments.
     */
    public static String userAgent() {
        // Empty when the property is unset; trim then drops the leading space.
        String agent = System.getProperty("http.agent", "");
        if (AlContext.options() != null) {
            agent = (agent + " " + AlContext.options().userAgent()).trim();
        }
        return agent;
    }
}
