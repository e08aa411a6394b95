package com.mivaria.operate.support.persist;

import com.mivaria.operate.support.AlLog;

import java.io.File;
import java.io.IOException;

/**
 * Small file-system helpers.
 */
public final class SdkFileIO {

    private SdkFileIO() {
    }

    /**
     * @return whether the directory exists afterwards
     */
    public static boolean mkdirsIfNeed(File dir) {
        return dir.isDirectory() || dir.mkdirs();
    }

    public static boolean mkdirsIfNeed(String dir) {
        return mkdirsIfNeed(new File(dir));
    }

    /**
     * Creates the file, and its parent directories, when it does not exist.
     *
     * @return whether the file exists afterwards
     */
    public static boolean touchIfNeed(File file) {
        if (file.exists()) {
            return true;
        }
        File parent = file.getParentFile();
        if (parent != null) {
            mkdirsIfNeed(parent);
        }
        try {
            return file.createNewFile() || file.exists();
        } catch (IOException e) {
            AlLog.e(e, "touch file failed: %s", file);
            return false;
        }
    }

    public static boolean touchIfNeed(String path) {
        return touchIfNeed(new File(path));
    }

    /**
     * @return whether the file exists and can be read and written
     */
    public static boolean accessible(File file) {
        return file.isFile() && file.canRead() && file.canWrite();
    }
}
