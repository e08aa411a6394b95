package com.mivaria.operate.support.persist;

import com.mivaria.operate.support.AlLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * Loads and stores a {@link Properties} file.
 */
public final class SdkProperties {

    private SdkProperties() {
    }

    /**
     * @return the properties of the file; empty when it cannot be read
     */
    public static Properties load(File file) {
        Properties properties = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            properties.load(in);
        } catch (IOException e) {
            AlLog.e(e, "load properties failed: %s", file);
        }
        return properties;
    }

    public static void store(File file, Properties properties) {
        try (OutputStream out = new FileOutputStream(file)) {
            properties.store(out, null);
        } catch (IOException e) {
            AlLog.e(e, "store properties failed: %s", file);
        }
    }
}
