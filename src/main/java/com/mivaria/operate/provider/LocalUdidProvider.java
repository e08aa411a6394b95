package com.mivaria.operate.provider;

import android.text.TextUtils;

import com.mivaria.operate.support.persist.SdkPreference;

import java.util.UUID;

/**
 * The device id of this install: made once, on first use, and kept in the SDK preferences.
 */
public class LocalUdidProvider {
    public static final String KEY_LOCAL_UDID = "KEY_LOCAL_UDID";

    public String udid;

    /**
     * Synchronized so two first calls cannot each make and store a different id. Later calls
     * return the cached field.
     */
    public synchronized String getUdid() {
        if (TextUtils.isEmpty(udid)) {
            udid = SdkPreference.get(KEY_LOCAL_UDID, "");
            if (TextUtils.isEmpty(udid)) {
                // A random UUID with its dashes removed: 32 hex characters.
                udid = UUID.randomUUID().toString().replace("-", "");
                SdkPreference.set(KEY_LOCAL_UDID, udid);
            }
        }
        return udid;
    }
}
