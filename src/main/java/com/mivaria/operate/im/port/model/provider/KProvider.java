package com.mivaria.operate.im.port.model.provider;

import android.text.TextUtils;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Constants of the IM client, and the public-key setting of the handshake.
 */
public class KProvider {
    /**
     * PEM public key that replaces the built-in handshake key when set (a local IM server).
     */
    public static String publicKey = "";

    /**
     * Handshakes that read the key after this call use the new value.
     */
    public static void setPublicKey(String pem) {
        publicKey = pem;
    }

    /**
     * The key set by setPublicKey, else the built-in one.
     */
    public static String publicKey(String builtInPem) {
        // Null or empty means the built-in key, so setting "" goes back to it.
        return TextUtils.isEmpty(publicKey) ? builtInPem : publicKey;
    }

    public static class CONFIG {
        /**
         * Message fields left out of receipts until the server says otherwise.
         */
        public static final Set<String> DEFAULT_EXCLUDE_FIELDS = Collections.unmodifiableSet(new HashSet<>(Collections.singletonList("body")));
    }
}
