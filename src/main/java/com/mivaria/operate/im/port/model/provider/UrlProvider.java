package com.mivaria.operate.im.port.model.provider;

import android.text.TextUtils;

import com.mivaria.operate.im.port.api.Env;

/**
 * HTTP endpoints of the IM back end for the current Env, or under a domain set by setDomain.
 */
public class UrlProvider {
    public static final String ONLINE_DOMAIN = "https://im.sampleapi.example";
    public static final String OT_DOMAIN = "https://im-ot.sampleapi.example";
    public static final String TEST_DOMAIN = "https://im-test.sampleapi.example";

    public static Env env = Env.ONLINE;
    /**
     * Overrides the Env domain when set, e.g. "http://127.0.0.1:8080" for a local IM server.
     */
    public static String domain = "";

    public static void setEnv(Env env) {
        UrlProvider.env = env;
    }

    public static void setDomain(String domain) {
        UrlProvider.domain = domain;
    }

    public static String getDomain() {
        // A non-empty domain wins over env; null or "" falls back to env.
        if (!TextUtils.isEmpty(domain)) {
            return domain;
        }
        switch (env) {
            case OT:
                return OT_DOMAIN;
            case TEST:
                return TEST_DOMAIN;
            // Any other Env, ONLINE included, uses the online domain.
            default:
                return ONLINE_DOMAIN;
        }
    }

    public static String getConfigUrl() {
        return getDomain() + "/im/v1/config";
    }

    public static String getSyncUrl() {
        return getDomain() + "/im/v1/sync";
    }

    public static String getReportUrl() {
        return getDomain() + "/im/v1/report";
    }
}
