package com.mivaria.operate.recharge;

import com.mivaria.operate.support.persist.SdkPreference;

/**
 * The channel of the last successful recharge, kept in the SDK preferences so the pay page can
 * offer it first ({@code payNativeApi.memoChannel()}).
 */
public class PayPref {
    public static final String KEY_MEMO_CHANNEL = "KEY_PAY_MEMO_CHANNEL";

    /**
     * Each save replaces the previous channel. Reads give an empty string until the first save.
     */
    public static void saveMemoChannel(String channel) {
        SdkPreference.set(KEY_MEMO_CHANNEL, channel);
    }

    public static String getMemoChannel() {
        return SdkPreference.get(KEY_MEMO_CHANNEL, "");
    }
}
