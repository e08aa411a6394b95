/*
 * Hands out one MultiPersist per combination of app, tenant, product and channel. Each one gives
 * its SharedPreferences files a name prefix of their own, so settings of different combinations
 * never share a file.
 */
package com.mivaria.operate.im.port.component;

import android.content.Context;

import com.mivaria.operate.im.port.model.provider.ImProvider;

import java.util.HashMap;
import java.util.Map;

/**
 * Preference files kept apart per app / tenant / product / channel.
 */
public class MultiPersist {
    /**
     * Shared cache from the joined id key to its instance; it is only read and written inside the
     * synchronized getInstance.
     */
    public static final Map<String, MultiPersist> instances = new HashMap<>();

    public final String prefix;

    public MultiPersist(String prefix) {
        this.prefix = prefix;
    }

    public static synchronized MultiPersist getInstance(String appId, String tenantId, String productId, String channelId) {
        // A null id joins as the text "null", for example "a|null|p|c".
        String key = appId + "|" + tenantId + "|" + productId + "|" + channelId;
        MultiPersist persist = instances.get(key);
        if (persist == null) {
            // The prefix is built from the hex form of the key's hashCode; a hash of 255, for
            // example, gives "thee_im_ff_".
            persist = new MultiPersist("thee_im_" + Integer.toHexString(key.hashCode()) + "_");
            instances.put(key, persist);
        }
        return persist;
    }

    public SimplePref getPref(String name) {
        // Each call wraps the file named prefix plus name in a new SimplePref.
        return new SimplePref(ImProvider.getAppContext().getSharedPreferences(prefix + name, Context.MODE_PRIVATE));
    }
}
