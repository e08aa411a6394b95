/*
 * Records uncaught exceptions whose stack trace mentions the SDK package as text files, then
 * passes every exception on to the default handler that was installed before. init creates a
 * "crash" directory under the SDK main directory and installs the interceptor process-wide,
 * wrapping the previous handler. Outside debug builds, init also starts a CrashUploadTask on the
 * thread pool, which sends files left from earlier runs to the default report URL or to the one
 * overridden through PublicSetting. The ABI string is cached in a static field shared by all
 * instances.
 */
package com.mivaria.operate.support.crash;

import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;

import com.mivaria.operate.support.AlContext;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.App;
import com.mivaria.operate.support.ChainedMap;
import com.mivaria.operate.support.Device;
import com.mivaria.operate.support.persist.PublicSetting;
import com.mivaria.operate.support.persist.SdkFileIO;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintStream;
import java.io.Writer;

public class CrashInterceptor implements Thread.UncaughtExceptionHandler {

    /**
     * Only traces containing this text get a file; crashes that never pass through SDK code are
     * just delegated.
     */
    public static final String SDK_PACKAGE_PREFIX = "com.mivaria";

    public static final String REPORT_URL = "https://sdk-event.example/stat/api/report_crash";
    public static final String REPORT_URL_KEY = "sdk_crash_report_url"; // PublicSetting, from sdk_ext.properties; replaces REPORT_URL.

    /**
     * CrashUploadTask filters on the literal ".crash", so both must change together.
     */
    public static final String CRASH_SUFFIX = ".crash";

    /**
     * Filled by the first supportedAbis call and reused afterwards while non-empty.
     */
    public static String abiList;

    /**
     * The handler that was default when init ran; it is null-checked before delegation.
     */
    public final Thread.UncaughtExceptionHandler previousHandler;
    public final String crashDir;

    public CrashInterceptor(String dir, Thread.UncaughtExceptionHandler delegate) {
        this.crashDir = dir;
        this.previousHandler = delegate;
    }

    /**
     * Android支持的ABI类型
     */
    public final String supportedAbis() {
        if (!TextUtils.isEmpty(abiList)) {
            return abiList;
        }
        // Joined with single spaces, e.g. {"arm64-v8a", "armeabi-v7a"} becomes "arm64-v8a
        // armeabi-v7a".
        String[] abis = Build.SUPPORTED_ABIS;
        StringBuilder abis2str = new StringBuilder();
        for (int i = 0; i < abis.length; i++) {
            if (i > 0) {
                abis2str.append(" ").append(abis[i]);
            } else {
                abis2str.append(abis[i]);
            }
        }
        return abiList = abis2str.toString();
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        // The trace is built first because shouldRecord decides on its text.
        String trace = stackTraceOf(ex);
        if (shouldRecord(trace)) {
            try {
                // The same timestamp is used for error_time and for the file name, so a file can
                // be matched to its record.
                long now = System.currentTimeMillis();

                AlContext.UserContainer user = AlContext.user();
                AlContext.Options opt = AlContext.options();
                // Serialised below as one "key=value" entry per line; error_msg carries the
                // multi-line trace, so its later lines follow without a key.
                ChainedMap builder = new ChainedMap<>()
                        .chain("device_id", AlContext.properties().deviceId())
                        .chain("device_model", Build.MODEL)
                        .chain("device_model_version", Build.VERSION.RELEASE)
                        .chain("device_plateform_type", "Android")
                        .chain("device_network_type", Device.networkType().name)
                        .chain("device_abi_list", supportedAbis())
                        .chain("app_game_key", opt.appId)
                        .chain("app_version", App.versionName() + "+" + App.versionCode())
                        .chain("app_pkg_name", AlContext.appContext().getPackageName())
                        .chain("app_runtime", App.runtime())
                        .chain("sdk_name", opt.sdkDisplayName)
                        .chain("sdk_version", opt.sdkVersion)
                        .chain("user_id", user.id())
                        .chain("account", user.account())
                        .chain("user_name", user.nick())
                        .chain("user_token", user.token())
                        .chain("error_time", String.valueOf(now))
                        .chain("error_msg", trace);
                // false opens the file in overwrite mode rather than append.
                Writer writer = new FileWriter(crashFilePath(now), false);
                writer.write(builder.string("%s=%s", "\n"));
                writer.close();
            } catch (IOException e) {
                e.printStackTrace();
                AlLog.e("Write trace message failed, %s", e.getMessage());
            }
        }
        // Delegation runs whether or not a file was written, so normal crash handling still
        // happens afterwards.
        if (this.previousHandler != null) {
            this.previousHandler.uncaughtException(thread, ex);
        }
    }

    public final boolean shouldRecord(String crashMsg) {
        // Because of &&, the directory check runs only for SDK traces.
        return crashMsg.contains(SDK_PACKAGE_PREFIX) && SdkFileIO.mkdirsIfNeed(crashDir);
    }

    public final String stackTraceOf(Throwable ex) {
        // printStackTrace also writes the cause chain. The in-memory buffer is turned into text
        // with the platform default charset.
        ByteArrayOutputStream mem = new ByteArrayOutputStream();
        try {
            PrintStream pr = new PrintStream(mem);
            ex.printStackTrace(pr);
        } finally {
            try {
                // Closing a ByteArrayOutputStream has no effect on its contents, so toString still
                // works after it.
                mem.close();
            } catch (IOException e) {
                AlLog.e("Close stream failed: %s", e.getMessage());
            }
        }
        return mem.toString();
    }

    public final String crashFilePath(long errorTime) {
        // For example, crashDir ".../crash" and errorTime 1234 give ".../crash/1234.crash".
        return crashDir + File.separator + errorTime + CRASH_SUFFIX;
    }

    public static void init() {
        String dir = AlContext.options().mainDir() + File.separator + "crash";
        if (SdkFileIO.mkdirsIfNeed(dir)) {
            // The handler that was current is captured before replacement, so the chain of
            // handlers is kept.
            Thread.setDefaultUncaughtExceptionHandler(new CrashInterceptor(dir, Thread.getDefaultUncaughtExceptionHandler()));
            if (!AlContext.isDebugBuildType()) {
                // The argument order, directory then URL, is what CrashUploadTask reads as
                // strings[0] and strings[1].
                new CrashUploadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, dir, PublicSetting.get(REPORT_URL_KEY, REPORT_URL));
            }
        }
    }
}
