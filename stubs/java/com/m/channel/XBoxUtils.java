/*
 * Stand-in for the outside com.m.channel.XBoxUtils (not served by any Maven registry): a
 * reversible encoding of the storage-login client code kept on external storage, so that
 * decode(encode(x)) equals x.
 */
package com.m.channel;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

public class XBoxUtils {
    private static final byte[] KEY = "xbox-channel".getBytes(StandardCharsets.UTF_8);

    public static String encode(String text) {
        if (text == null) {
            return "";
        }
        return Base64.encodeToString(mask(text.getBytes(StandardCharsets.UTF_8)),
                Base64.NO_WRAP | Base64.URL_SAFE);
    }

    public static String decode(String text) {
        if (text == null || text.isEmpty()) {
            return "";
        }
        try {
            return new String(mask(Base64.decode(text, Base64.NO_WRAP | Base64.URL_SAFE)),
                    StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return "";
        }
    }

    private static byte[] mask(byte[] data) {
        byte[] out = new byte[data.length];
        for (int i = 0; i < data.length; i++) {
            out[i] = (byte) (data[i] ^ KEY[i % KEY.length]);
        }
        return out;
    }
}
