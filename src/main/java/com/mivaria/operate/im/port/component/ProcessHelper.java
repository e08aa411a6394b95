/*
 * Returns the name of the running process, or "" when it cannot be read.
 */
package com.mivaria.operate.im.port.component;

import android.app.Application;
import android.os.Build;

import com.mivaria.operate.support.Misc;

import java.io.FileInputStream;
import java.io.IOException;

/**
 * Name of the process this code runs in.
 */
public class ProcessHelper {

    public static String currentProcessName() {
        // From API 28 (Android P) on, the platform call supplies the name directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return Application.getProcessName();
        }
        FileInputStream in = null;
        try {
            in = new FileInputStream("/proc/self/cmdline");
            // /proc/self/cmdline holds the arguments separated by NUL bytes. Only the part up to
            // the first NUL, the process name, is kept, and at most 256 bytes are read.
            byte[] buf = new byte[256];
            // If read returns -1 on an empty file, the loop below never runs and the result is "".
            int len = in.read(buf);
            int end = 0;
            while (end < len && buf[end] != 0) {
                end++;
            }
            return new String(buf, 0, end);
        } catch (IOException e) {
            return "";
        } finally {
            Misc.close(in);
        }
    }
}
