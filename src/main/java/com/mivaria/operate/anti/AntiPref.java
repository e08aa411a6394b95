package com.mivaria.operate.anti;

import com.mivaria.operate.support.persist.SdkPreference;

/**
 * The play time (seconds) of each uid that no heartbeat answer has confirmed yet, kept across
 * restarts so that it is reported once a new anti token arrives.
 */
class AntiPref {
    public static final String KEY_LOCAL_DURATION = "anti_local_duration_";

    public static int getLocalDuration(String uid) {
        // The key is the prefix plus the uid: uid 42 gives "anti_local_duration_42". A uid never
        // stored reads 0.
        return SdkPreference.instance().getInt(KEY_LOCAL_DURATION + uid, 0);
    }

    public static void setLocalDuration(String uid, int seconds) {
        SdkPreference.set(KEY_LOCAL_DURATION + uid, seconds);
    }
}
