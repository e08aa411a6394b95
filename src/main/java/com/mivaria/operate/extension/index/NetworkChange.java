/*
 * Keeps at most one connectivity receiver for each activity: register first drops any receiver
 * that activity already has, then registers a new one. That receiver reads the current network
 * type on every connectivity broadcast and hands its name to the observer. unregister ends this
 * through the application context.
 */
package com.mivaria.operate.extension.index;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.mivaria.operate.support.AlContext;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.Device;
import com.mivaria.operate.support.compat.ReceiverCompat;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Tells an observer the network type ({@link Device.NetType} name: WIFI, 4G, NONE, ...) on each
 * connectivity change, once right after registering too, until its activity unregisters.
 */
class NetworkChange {
    /**
     * Weak keys mean this map does not keep an activity alive; each receiver is found by its
     * activity alone.
     */
    public static final Map<Activity, BroadcastReceiver> receivers = new WeakHashMap<>();

    public static void register(Activity activity, final NetStateChangeObserver observer) {
        // Dropping the old receiver first means a repeated register for the same activity leaves
        // only one receiver firing.
        unregister(activity);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The type is read fresh from Device on each broadcast, not from the intent's
                // extras.
                String type = Device.networkType().name;
                AlLog.v("[FAB] network changed: %s", type);
                observer.onNetStateChanged(type);
            }
        };
        ReceiverCompat.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        receivers.put(activity, receiver);
    }

    public static void unregister(Activity activity) {
        // remove returns null when the activity has no receiver, so unregistering twice, or before
        // any register, does nothing.
        BroadcastReceiver receiver = receivers.remove(activity);
        if (receiver != null) {
            AlContext.appContext().unregisterReceiver(receiver);
        }
    }

    public interface NetStateChangeObserver {
        void onNetStateChanged(String mobileNetworkType);
    }
}
