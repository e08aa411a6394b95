package com.mivaria.operate.provider;

import com.mivaria.operate.main.initialize.Initializer;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.persist.PublicSetting;

/**
 * Where the SDK's API lives: {@code <domain>/v<apiVersion>/}, the domain and version taken from
 * the {@code sdk_api_domain} and {@code sdk_api_version} settings. Callers copy {@link #baseUrl}
 * into their own constants when their class loads, so {@link #refreshHost()} must run first
 * (Initializer does so right after the settings are read).
 */
public class ApiProvider {
    public static final String DEFAULT_DOMAIN = "https://mapi.sampleapi.example";
    public static final String DEFAULT_API_VERSION = "1.0";

    public static String apiVersion = DEFAULT_API_VERSION;
    public static String baseUrl;
    public static int env;

    static {
        // Runs when the class is first used, so baseUrl is set before any caller copies it.
        refreshHost();
    }

    /**
     * Rebuilds the base from the settings; a missing domain or version keeps the defaults.
     */
    public static void refreshHost() {
        String domain = PublicSetting.get(Initializer.apiDomainKey, DEFAULT_DOMAIN);
        if (domain == null || domain.isEmpty()) {
            domain = DEFAULT_DOMAIN;
        }
        while (domain.endsWith("/")) {
            domain = domain.substring(0, domain.length() - 1);
        }
        String version = PublicSetting.get(Initializer.apiVersionKey, DEFAULT_API_VERSION);
        apiVersion = version == null || version.isEmpty() ? DEFAULT_API_VERSION : version;
        // Defaults to 0 (release) when the setting is missing.
        env = PublicSetting.get(Initializer.apiEnvKey, 0);
        baseUrl = domain + "/v" + apiVersion + "/";
        AlLog.v("[API] host: %s, env: %s", baseUrl, env);
    }

    /**
     * 0 release, 1 ot, 2 test (the {@code sdk_api_env} setting).
     */
    public static int getEnv() {
        return env;
    }

    /**
     * An endpoint under a module, e.g. {@code buildApi("passport", "sms-send")} gives
     * {@code <base>passport/sms-send}.
     */
    public static String buildApi(String module, String endpoint) {
        // No slash is added before module, because baseUrl always ends with "/".
        return baseUrl + module + "/" + endpoint;
    }
}
