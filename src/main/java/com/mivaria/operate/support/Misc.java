package com.mivaria.operate.support;

import android.os.Bundle;

import java.io.Closeable;
import java.io.IOException;

/**
 * Small helpers without a better home.
 */
public final class Misc {

    private Misc() {
    }

    /**
     * Closes quietly; null is ignored.
     */
    public static void close(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException e) {
            // Failures are logged, not thrown, so this can sit in a finally block without
            // replacing an earlier exception.
            AlLog.e(e, "close failed");
        }
    }

    /**
     * "{key=value, ...}" for logging; "null" for a null bundle.
     */
    public static String toString(Bundle bundle) {
        if (bundle == null) {
            return "null";
        }
        StringBuilder text = new StringBuilder("{");
        for (String key : bundle.keySet()) {
            // A length above 1 means an entry was already written, so a separator is needed.
            if (text.length() > 1) {
                text.append(", ");
            }
            text.append(key).append('=').append(bundle.get(key));
        }
        return text.append('}').toString();
    }
}
