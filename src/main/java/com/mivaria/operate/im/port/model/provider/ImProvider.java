/*
 * Keeps the SDK configuration as static, process-wide state: app credentials, user identity,
 * environment, region, extra data, the app context and one shared IMWorker. init(Options) sets up
 * logging, copies an Options object into these fields and points UrlProvider at the chosen
 * environment; the static setters change single values afterwards. Other code reads the values
 * through the static getters, and isNotConfigured reports whether the minimum set is present.
 * Options is a fluent holder whose defaults are an empty uid, token and extra, env ONLINE, and
 * debugging off.
 */
package com.mivaria.operate.im.port.model.provider;

import android.content.Context;
import android.text.TextUtils;

import com.mivaria.operate.im.port.api.Env;
import com.mivaria.operate.im.port.model.remote.IMWorker;
import com.mivaria.operate.support.AlContext;
import com.mivaria.operate.support.AlLog;

/**
 * IMSdk配置
 */
public class ImProvider {
    public final static String EMPTY = "";
    public static Context appContext;
    public static String appId = EMPTY;
    public static String appSecret = EMPTY;
    public static String uid = EMPTY;
    public static String env = EMPTY;
    public static String region = EMPTY;
    public static String token = EMPTY;
    public static String extra = EMPTY;
    /**
     * One worker instance is created with the class and returned by every getWorker call.
     */
    public static final IMWorker worker = new IMWorker();

    /**
     * Init instance
     */
    public static void init(Options options) {
        // The log prints Options.toString, which masks appSecret and token.
        AlLog.v("init im with options: %s", options);
        // 初始化日志
        AlContext.Options log = new AlContext.Options(Options.getContext(options));
        AlContext.init(log.debuggable(Options.isDebuggable(options)).sdkBuildType("debug"));

        appId = Options.getAppId(options);
        appSecret = Options.getAppSecret(options);
        uid = Options.getUid(options);
        token = Options.getToken(options);
        env = options.getEnv();
        extra = Options.getExtra(options);
        // Env.valueOf throws if env is null or not an Env constant name; because this runs after
        // the fields above are assigned, such a failure leaves appId through extra updated but
        // appContext unchanged.
        UrlProvider.setEnv(Env.valueOf(options.getEnv()));
        appContext = Options.getContext(options);
    }

    public static Context getAppContext() {
        return appContext;
    }

    public static String getAppId() {
        return appId;
    }

    public static String getAppSecret() {
        return appSecret;
    }

    public static String getEnv() {
        // A null env is normalized to EMPTY and stored back, so this getter never returns null.
        if (TextUtils.isEmpty(env)) {
            env = EMPTY;
        }
        return env;
    }

    public static String getRegion() {
        // Region is set only through setRegion; init leaves it as it was.
        return region;
    }

    public static String getExtra() {
        if (TextUtils.isEmpty(extra)) {
            extra = EMPTY;
        }
        // Like getEnv, a null extra is replaced by EMPTY before returning.
        return extra;
    }

    public static String getToken() {
        return token;
    }

    public static String getUid() {
        return uid;
    }

    public static long currentTimeSeconds() {
        // Integer division truncates, for example 1,999 ms gives 1 second.
        return System.currentTimeMillis() / 1000L;
    }
    public static IMWorker getWorker() {
        return worker;
    }


    /**
     * Returns false only when appContext is set and appId, appSecret and env are all non-empty;
     * any other combination yields true.
     */
    public static boolean isNotConfigured() {
        if (appContext != null
                && !(TextUtils.isEmpty(appSecret) || TextUtils.isEmpty(appId))
                && !(TextUtils.isEmpty(env))) {
            return false;
        }
        return true;
    }


    public static void setRegion(String region) {
        ImProvider.region = region;
    }

    public static void setExtra(String ext) {
        extra = ext;
    }

    public static void setAppContext(Context context) {
        appContext = context;
    }

    public static void setUidAndToken(String user, String tk) {
        uid = user;
        token = tk;
    }

    public static void setEnv(String env) {
        ImProvider.env = env;
    }

    public static class Options {
        public final Context context;
        public String appId;
        public String appSecret;
        public String uid = EMPTY;
        public String token = EMPTY;
        /**
         * The default is the constant's name, so it passes the Env.valueOf lookup in init.
         */
        public String env = Env.ONLINE.name();
        public String extra = EMPTY;
        public boolean debuggableFlag = false;

        public Options(Context ctx) {
            // Only the application context is kept, not the one passed in; a null ctx throws here.
            context = ctx.getApplicationContext();
        }

        public Options setDebuggable(boolean debuggable) {
            this.debuggableFlag = debuggable;
            return this;
        }

        public Options setAppId(String appId) {
            this.appId = appId;
            return this;
        }

        public Options setAppSecret(String appSecret) {
            this.appSecret = appSecret;
            return this;
        }

        public String getUid() {
            return uid;
        }

        public boolean isDebuggable() {
            return debuggableFlag;
        }

        public Options setUidAndToken(String user, String tk) {
            uid = user;
            token = tk;
            return this;
        }

        public Options setEnv(String env) {
            this.env = env;
            return this;
        }

        public Options setExtra(String extra) {
            this.extra = extra;
            return this;
        }

        public String getToken() {
            return token;
        }

        public String getEnv() {
            return env;
        }

        public Context getContext() {
            return context;
        }

        public String getAppId() {
            return appId;
        }

        public String getAppSecret() {
            return appSecret;
        }

        public String getExtra() {
            return extra;
        }

        @Override
        public String toString() {
            // extra is not printed, and appSecret and token always appear as asterisks, so this
            // string can go to the log.
            return "Options{" +
                    "ctx=" + context +
                    ", appId='" + appId + '\'' +
                    ", appSecret='***'" +
                    ", uid='" + uid + '\'' +
                    ", token='***'" +
                    ", env='" + env + '\'' +
                    ", debuggable=" + debuggableFlag +
                    '}';
        }


        /**
         * Requires appId, appSecret and extra to be non-empty; env, uid and token are not checked,
         * and init does not call this method.
         */
        public boolean isValid() {
            if (TextUtils.isEmpty(appId))
                return false;
            else if (TextUtils.isEmpty(appSecret))
                return false;
            else if (TextUtils.isEmpty(extra))
                return false;
            return true;
        }

        /**
         * These static accessors read fields directly, so a null options throws.
         */
        public static boolean isDebuggable(Options options) {
            return options.debuggableFlag;
        }

        public static Context getContext(Options options) {
            return options.context;
        }

        public static String getAppId(Options options) {
            return options.appId;
        }

        public static String getAppSecret(Options options) {
            return options.appSecret;
        }

        public static String getUid(Options options) {
            return options.uid;
        }

        public static String getToken(Options options) {
            return options.token;
        }

        public static String getExtra(Options options) {
            return options.extra;
        }
    }

}
