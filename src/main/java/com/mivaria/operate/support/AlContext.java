package com.mivaria.operate.support;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.mivaria.operate.support.crash.CrashInterceptor;
import com.mivaria.operate.support.download.WebkitDownloader;
import com.mivaria.operate.support.network.NetworkContext;
import com.mivaria.operate.support.network.UserAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Process-wide SDK context: the application context, the options the SDK was started with, the
 * current user and device properties, and a shared background executor.
 */
public final class AlContext {

    public static final String BUILD_TYPE_DEBUG = "debug";

    /**
     * Options' constructor sets this as well as init does, so it can be non-null before init has
     * run.
     */
    public static Context appContext;
    public static Options options;
    public static UserContainer user;
    public static PropertyContainer properties;
    /**
     * A cached pool: threads are made as needed and reused, and nothing here shuts it down.
     */
    public static final ExecutorService executor = Executors.newCachedThreadPool();

    private AlContext() {
    }

    /**
     * Sets up logging only; needs no context, so it may run from a static initializer.
     */
    public static void initLog(String moduleName, String buildType) {
        // init later replaces this debug switch with its options' debuggable.
        AlLog.tag = moduleName;
        AlLog.debug = BUILD_TYPE_DEBUG.equals(buildType);
    }

    /**
     * The first init of an application keeps its options and starts the network context, the
     * crash interceptor (when uploadCrash is set) and the download receiver. A later init for the
     * same application (such as the IM module's, which only wants logging) updates the log switch
     * and leaves the options as they are.
     */
    public static synchronized void init(Options ops) {
        // This runs before the duplicate check, so every init, even a repeated one, applies its
        // log switch.
        AlLog.debug = ops.debuggable;
        // A repeat is recognised by the same application context, not by equal options. An init
        // with a different context replaces the options and runs the startup steps again.
        if (options != null && options.appContext == ops.appContext) {
            AlLog.v("[AlContext] already initialized, only the log switch is updated");
            return;
        }
        // Both are set before the modules below start, so those modules can read them.
        appContext = ops.appContext;
        options = ops;
        AlLog.v("[AlContext] init %s %s (%s)", ops.sdkProgramName, ops.sdkVersion, ops.sdkBuildType);

        NetworkContext.init(appContext);
        if (ops.uploadCrash) {
            CrashInterceptor.init();
        }
        WebkitDownloader.init();
    }

    /**
     * Null before init.
     */
    public static Options options() {
        return options;
    }

    /**
     * Null until the first Options is built.
     */
    public static Context appContext() {
        return appContext;
    }

    public static ExecutorService executor() {
        return executor;
    }

    public static int activityTheme() {
        // Throws NullPointerException before init, since options is null then.
        return options.theme;
    }

    public static View inflate(int layoutId) {
        // With a null root, the layout params of the layout's root view are dropped.
        return LayoutInflater.from(appContext).inflate(layoutId, null);
    }

    public static void withUser(UserContainer container) {
        user = container;
    }

    public static UserContainer user() {
        return user;
    }

    public static void withProperty(PropertyContainer container) {
        properties = container;
    }

    public static PropertyContainer properties() {
        return properties;
    }

    /**
     * Whether the SDK runs as a debug build (no crash upload).
     */
    public static boolean isDebugBuildType() {
        // Like activityTheme, this needs init to have run.
        return BUILD_TYPE_DEBUG.equals(options.sdkBuildType);
    }

    /**
     * The signed-in user, read on each call.
     */
    public interface UserContainer {
        String id();

        String token();

        String account();

        String nick();
    }

    /**
     * Device and host facts, read on each call.
     */
    public interface PropertyContainer {
        String deviceId();

        Activity gameActivity();
    }

    /**
     * Startup options, set through fluent setters. Building one publishes the application context
     * to AlContext.appContext, so Res and the settings can be read while the chain is still being
     * built.
     */
    public static class Options {
        public final Context appContext;
        public String appId;
        public String sdkProgramName;
        public String sdkDisplayName;
        public String sdkVersion;
        public String sdkBuildType;
        public String authority;
        public final List<UserAgent> userAgents = new ArrayList<>();
        /**
         * A HashMap, so the order in which headers were added is not kept.
         */
        public final Map<String, String> headers = new HashMap<>();
        public int theme;
        public int startInAnim;
        public int startOutAnim;
        public int finishInAnim;
        public int finishOutAnim;
        public int dialogAnim;
        public boolean compatNotchScreen;
        public boolean uploadCrash;
        public boolean debuggable;
        public boolean ignoreSslError;

        public Options(Context context) {
            // Only the application context is kept, so an activity passed here is not held.
            this.appContext = context.getApplicationContext();
            // This is published even for an Options that never reaches init.
            AlContext.appContext = this.appContext;
        }

        public Options appId(String appId) {
            this.appId = appId;
            return this;
        }

        public Options sdkProgramName(String sdkProgramName) {
            this.sdkProgramName = sdkProgramName;
            return this;
        }

        public Options sdkDisplayName(String sdkDisplayName) {
            this.sdkDisplayName = sdkDisplayName;
            return this;
        }

        public Options sdkVersion(String sdkVersion) {
            this.sdkVersion = sdkVersion;
            return this;
        }

        public Options sdkBuildType(String sdkBuildType) {
            this.sdkBuildType = sdkBuildType;
            return this;
        }

        public Options authority(String authority) {
            this.authority = authority;
            return this;
        }

        /**
         * Adds a segment; each call adds one more.
         */
        public Options userAgent(UserAgent userAgent) {
            // A list, not a set: adding the same segment twice puts it in the user agent twice.
            this.userAgents.add(userAgent);
            return this;
        }

        /**
         * Adds the headers sent with every web page load.
         */
        public Options header(Map<String, String> headers) {
            // Earlier headers stay; a repeated name takes the new value.
            this.headers.putAll(headers);
            return this;
        }

        public Options theme(int theme) {
            this.theme = theme;
            return this;
        }

        public Options startInAnim(int startInAnim) {
            this.startInAnim = startInAnim;
            return this;
        }

        public Options startOutAnim(int startOutAnim) {
            this.startOutAnim = startOutAnim;
            return this;
        }

        public Options finishInAnim(int finishInAnim) {
            this.finishInAnim = finishInAnim;
            return this;
        }

        public Options finishOutAnim(int finishOutAnim) {
            this.finishOutAnim = finishOutAnim;
            return this;
        }

        public Options dialogAnim(int dialogAnim) {
            this.dialogAnim = dialogAnim;
            return this;
        }

        public Options compatNotchScreen(boolean compatNotchScreen) {
            this.compatNotchScreen = compatNotchScreen;
            return this;
        }

        public Options uploadCrash(boolean uploadCrash) {
            this.uploadCrash = uploadCrash;
            return this;
        }

        public Options debuggable(boolean debuggable) {
            this.debuggable = debuggable;
            return this;
        }

        /**
         * The segments joined by spaces, in ascending order.
         */
        public String userAgent() {
            List<UserAgent> sorted = new ArrayList<>(userAgents);
            // The sort is stable, so segments with equal order keep the order they were added in.
            // A(2), B(1), C(2) join as "B A C".
            Collections.sort(sorted, (a, b) -> Integer.compare(a.order, b.order));
            StringBuilder joined = new StringBuilder();
            for (UserAgent agent : sorted) {
                if (joined.length() > 0) {
                    joined.append(' ');
                }
                joined.append(agent.segment);
            }
            return joined.toString();
        }

        /**
         * The SDK's own directory, external-files-dir/sdkProgramName; DownloadManager downloads
         * into it through setDestinationInExternalFilesDir.
         */
        public String mainDir() {
            // getExternalFilesDir gives null when external storage is unavailable. The path is
            // then just sdkProgramName, relative. The directory itself is not created here.
            return new File(appContext.getExternalFilesDir(null), sdkProgramName).getPath();
        }
    }
}
