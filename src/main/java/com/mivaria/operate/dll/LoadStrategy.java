package com.mivaria.operate.dll;

/**
 * Where the game-tool implementation comes from: the {@code impl} classes built into the host, or
 * a plug-in APK downloaded and loaded at run time. Chosen by the {@code key_dll_strategy} setting.
 */
public enum LoadStrategy {
    /**
     * These names are stored in the setting and compared with name(), so renaming a constant
     * breaks stored values.
     */
    Builtin,
    External
}
