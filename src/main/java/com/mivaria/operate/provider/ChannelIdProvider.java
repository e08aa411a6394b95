/*
 * Looks the channel id up once, when init is called, and returns it from a field afterwards;
 * before init, or if the package lookup fails, getChannelId gives the empty string.
 */
package com.mivaria.operate.provider;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.mivaria.operate.support.AlContext;
import com.mivaria.operate.support.AlLog;

/**
 * The distribution channel of the game package, from the application meta-data
 * {@code thee_channel_id}; empty when the package carries none.
 */
public class ChannelIdProvider {
    public static final String META_CHANNEL_ID = "thee_channel_id";

    public String channelId = "";

    public void init() {
        Context context = AlContext.appContext();
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle meta = info.metaData;
            // meta.get returns the value as whatever type the manifest entry was read as, so
            // String.valueOf turns a numeric entry such as 100 into "100".
            Object value = meta == null ? null : meta.get(META_CHANNEL_ID);
            channelId = value == null ? "" : String.valueOf(value);
        } catch (PackageManager.NameNotFoundException e) {
            AlLog.e(e, "[Channel] read channel id failed");
        }
    }

    public String getChannelId() {
        return channelId;
    }
}
