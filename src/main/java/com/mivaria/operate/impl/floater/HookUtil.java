package com.mivaria.operate.impl.floater;

import com.mivaria.operate.support.AlLog;

/**
 * Keeps the game engine drawing while its view is in the floating window. The plug-in build
 * hooks the engine natively (Floater skips it on x86 ABIs); there is no native library here, so
 * hooking switches on the Java part only: {@link ProxyView#setActive} resumes the engine's view
 * once it floats.
 */
public class HookUtil {
    public static final HookUtil instance = new HookUtil();

    public boolean hooked;

    public static HookUtil getInstance() {
        return instance;
    }

    /**
     * Only sets the flag that ProxyView.setActive checks; config is only logged. Nothing here
     * resets it.
     */
    public void hook(FloaterConfig config) {
        hooked = true;
        AlLog.v("[GT] floater hook: %s", config);
    }
}
