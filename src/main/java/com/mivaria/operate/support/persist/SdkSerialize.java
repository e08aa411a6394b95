package com.mivaria.operate.support.persist;

import com.mivaria.operate.support.AlContext;
import com.mivaria.operate.support.AlLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Keeps one object per class, Java-serialized into the app's private files dir under the class
 * name.
 */
public final class SdkSerialize {
    public static final String DIR = "thee_serialize";

    private SdkSerialize() {
    }

    public static File fileOf(Class<?> cls) {
        return new File(new File(AlContext.appContext().getFilesDir(), DIR), cls.getName());
    }

    /**
     * Stores the object under its class, replacing any earlier one.
     *
     * @return whether it was written
     */
    public static <T extends Serializable> boolean serialize(T obj) {
        File file = fileOf(obj.getClass());
        if (!SdkFileIO.mkdirsIfNeed(file.getParentFile())) {
            return false;
        }
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
            out.writeObject(obj);
            return true;
        } catch (Exception e) {
            AlLog.e(e, "serialize %s failed: %s", obj.getClass().getName(), e.getMessage());
            return false;
        }
    }

    /**
     * @return the stored object of the class, or null when there is none or it cannot be read
     */
    public static <T extends Serializable> T deserialize(Class<T> cls) {
        File file = fileOf(cls);
        if (!file.isFile()) {
            return null;
        }
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
            return cls.cast(in.readObject());
        } catch (Exception e) {
            AlLog.e(e, "deserialize %s failed: %s", cls.getName(), e.getMessage());
            return null;
        }
    }
}
