package com.mivaria.operate.dll;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;

import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.support.AlContext;
import com.mivaria.operate.support.AlLog;

import java.io.File;

import dalvik.system.DexClassLoader;

/**
 * The game-tool implementation in use. Builtin mode (the default until a plug-in is loaded) uses
 * the host's own {@code impl} classes, class loader and resources; external mode uses those of a
 * plug-in APK. The host provider is handed to the implementation in both modes.
 */
public class DLLImplApk {
    public static final String IMPL_PACKAGE = "com.mivaria.operate.impl.";
    public static final String IMPL_CLASS = IMPL_PACKAGE + "OperateImpl";

    /**
     * Created eagerly on class load; every caller shares this one instance.
     */
    public static final DLLImplApk instance = new DLLImplApk();

    public static DLLImplApk singleton() {
        return instance;
    }

    public final ProviderExt provider = new ProviderExt();
    public LoadStrategy mode = LoadStrategy.Builtin;
    public int hostVersionCode;

    public ClassLoader classLoader;
    public Resources resources;
    public Resources.Theme theme;
    public Object implObject;
    public long versionCode;
    public String versionSymbol; // not set here: OperateProvider's class init creates DLLHelper, which reads instance

    /**
     * Called by the game at start; remembers the host version code.
     */
    public void onGameStart(Context context, int hostVersionCode) {
        this.hostVersionCode = hostVersionCode;
        AlLog.v("[DLL] game start, host version code: %s, package: %s", hostVersionCode, context.getPackageName());
    }

    /**
     * Clears all plug-in state. The version symbol becomes "Builtin-" plus the SDK version.
     */
    public final void applyBuiltin() {
        mode = LoadStrategy.Builtin;
        classLoader = null;
        resources = null;
        theme = null;
        implObject = null;
        versionCode = 0;
        versionSymbol = LoadStrategy.Builtin.name() + "-" + OperateProvider.getSdkVersion();
    }

    /**
     * Loads the plug-in APK: its classes (the impl package from the APK first), resources and the
     * {@code OperateImpl} entry. On any failure the mode stays as it was.
     */
    public final void applyExternal(Context context, String apkPath) throws Exception {
        PackageManager pm = context.getPackageManager();
        PackageInfo info = pm.getPackageArchiveInfo(apkPath, 0);
        if (info == null) {
            throw new IllegalStateException("not an apk: " + apkPath);
        }
        ApplicationInfo appInfo = info.applicationInfo;
        // Archive info does not point at the file, and resources are read from sourceDir, so both
        // are set to the APK path.
        appInfo.sourceDir = apkPath;
        appInfo.publicSourceDir = apkPath;
        Resources res = pm.getResourcesForApplication(appInfo);

        // This is the app-private directory where optimized dex output of the plug-in is written.
        File optDir = context.getDir("thee_dll_opt", Context.MODE_PRIVATE);
        // The host loader is the parent, so classes outside the impl package, the shared api among
        // them, are the host's own.
        ClassLoader loader = new ImplClassLoader(apkPath, optDir.getPath(), DLLImplApk.class.getClassLoader());
        // The entry class needs a public no-argument constructor.
        Object impl = loader.loadClass(IMPL_CLASS).newInstance();

        // Fields are assigned only after everything above succeeded, so a throw leaves the
        // previous mode and state untouched.
        classLoader = loader;
        resources = res;
        // The cached theme belonged to the old resources; getTheme builds a new one on demand.
        theme = null;
        implObject = impl;
        versionCode = info.versionCode;
        // For example, version name 1.2.0 with code 12 gives "1.2.0(12)".
        versionSymbol = info.versionName + "(" + info.versionCode + ")";
        mode = LoadStrategy.External;
    }

    public boolean isBuiltinMode() {
        return mode == LoadStrategy.Builtin;
    }

    public boolean isExternalMode() {
        return mode == LoadStrategy.External;
    }

    public LoadStrategy getMode() {
        return mode;
    }

    /**
     * Plug-in version code, 0 in builtin mode.
     */
    public long getVersionCode() {
        return versionCode;
    }

    public String getVersionSymbol() {
        return versionSymbol != null ? versionSymbol : LoadStrategy.Builtin.name() + "-" + OperateProvider.getSdkVersion();
    }

    public String getTrackId() {
        // For example "External:1.2.0(12)".
        return mode.name() + ":" + versionSymbol;
    }

    public String getMainPkgName() {
        return AlContext.appContext().getPackageName();
    }

    /**
     * The loaded plug-in entry as the given type; null in builtin mode, where callers use the
     * host's own implementation.
     */
    public <T> T getImplObject(Class<T> type) {
        // Also null when the loaded object is not of the requested type.
        return type.isInstance(implObject) ? type.cast(implObject) : null;
    }

    public boolean hasImplObject() {
        return implObject != null;
    }

    public ProviderExt getProvider() {
        return provider;
    }

    public ClassLoader getClassLoader() {
        return classLoader != null ? classLoader : DLLImplApk.class.getClassLoader();
    }

    public Resources getResources() {
        return resources != null ? resources : AlContext.appContext().getResources();
    }

    public AssetManager getAssets() {
        return getResources().getAssets();
    }

    /**
     * In external mode a theme over the plug-in resources (a theme cannot span two asset
     * managers); in builtin mode the base theme itself.
     */
    public Resources.Theme getTheme(Resources.Theme base) {
        if (resources == null) {
            return base;
        }
        if (theme == null) {
            theme = resources.newTheme();
            // force true lets this style override any attributes already set on the new theme.
            theme.applyStyle(android.R.style.Theme_Light_NoTitleBar, true);
        }
        return theme;
    }

    /**
     * Loads the impl package from the plug-in before asking the host, which has its own built-in
     * copy of those classes; everything else, the shared api package included, comes from the host.
     */
    public static class ImplClassLoader extends DexClassLoader {
        public ImplClassLoader(String dexPath, String optimizedDirectory, ClassLoader parent) {
            // A null library path means no native libraries are loaded from the plug-in.
            super(dexPath, optimizedDirectory, null, parent);
        }

        @Override
        protected synchronized Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
            if (name.startsWith(IMPL_PACKAGE)) {
                Class<?> c = findLoadedClass(name);
                if (c == null) {
                    try {
                        // findClass looks only in the plug-in's dex, skipping the host's copy.
                        c = findClass(name);
                    } catch (ClassNotFoundException e) {
                        // When the plug-in lacks the class, normal parent-first loading finds the
                        // host's copy.
                        c = super.loadClass(name, resolve);
                    }
                }
                return c;
            }
            return super.loadClass(name, resolve);
        }
    }
}
