package com.mivaria.operate.dll;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.mivaria.operate.main.initialize.Initializer;
import com.mivaria.operate.support.AlContext;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.persist.PublicSetting;

/**
 * Sets up the game-tool implementation by the load strategy. External: the plug-in named by the
 * remote config is downloaded (or found on disk with the right md5) and loaded; with no plug-in
 * named, or when download or load fails, it falls back to builtin. The result (code 0 and the
 * implementation) is always posted to the main thread, never delivered inside init.
 */
public class DLL {

    /**
     * The {@code key_dll_strategy} setting, {@code External} when unset.
     */
    public static String getLoadStrategy() {
        // Returns a LoadStrategy name; anything other than "Builtin" takes the plug-in path when
        // one is named.
        return PublicSetting.get(Initializer.dllStrategyKey, LoadStrategy.External.name());
    }

    public static void init(Activity activity, final AlListener<DLLImplApk> listener) {
        final DLLImplApk impl = DLLImplApk.singleton();
        final Context context = AlContext.appContext();
        final ProviderExt.DescriptorExt descriptor = impl.getProvider().getDescriptor();
        String strategy = getLoadStrategy();
        AlLog.v("[DLL] load strategy: %s, plug-in: %s", strategy, descriptor == null ? null : descriptor.url);
        // Builtin is also used when the config names no plug-in. The result is still posted, not
        // delivered inline.
        if (LoadStrategy.Builtin.name().equals(strategy) || descriptor == null) {
            impl.applyBuiltin();
            finish(listener, impl);
            return;
        }
        // Download and load run on the executor, with the application context, not the activity.
        AlContext.executor().execute(new DLLDownload(descriptor, new AlListener<Void>() {
            @Override
            public void onFinished(AlResult<Void> result) {
                if (result.success()) {
                    try {
                        impl.applyExternal(context, descriptor.getLocalPath());
                    } catch (Throwable e) {
                        AlLog.e(e, "[DLL] load plug-in failed, use builtin: %s", e.getMessage());
                        impl.applyBuiltin();
                    }
                } else {
                    AlLog.v("[DLL] download plug-in failed, use builtin: %s", result.message());
                    impl.applyBuiltin();
                }
                finish(listener, impl);
            }
        }));
    }

    public static void finish(final AlListener<DLLImplApk> listener, final DLLImplApk impl) {
        // The result is posted even from the main thread, so the listener never runs inside
        // init().
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AlLog.v("[DLL] implementation ready: %s %s", impl.getMode(), impl.getVersionSymbol());
                // The code is always OK, since a failed plug-in falls back to builtin instead of
                // being reported.
                listener.onFinished(new AlResult<>(AlResult.OK, impl));
            }
        });
    }
}
