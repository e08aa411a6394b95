/*
 * Every caller shares static state: the receiver list, one socket-state listener and the
 * initialized flag. Until Initializer.init runs, setUser only stores the uid and token in the
 * provider, and resume does nothing. Messages and states from the IM side reach listeners through
 * posts to the main looper. Listeners therefore run on the main thread, in the order the posts
 * were made.
 */
package com.mivaria.operate.im.port.api;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.mivaria.operate.im.port.control.IMContext;
import com.mivaria.operate.im.port.control.service.HostService;
import com.mivaria.operate.im.port.model.provider.ImProvider;
import com.mivaria.operate.im.port.model.report.Report;
import com.mivaria.operate.im.port.spi.OnMessageReceiverListener;
import com.mivaria.operate.im.port.spi.OnSocketStateListener;
import com.mivaria.operate.support.AlLog;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Public IM facade: init once, then listen for messages and socket states on the main thread.
 */
public class MobileIM {
    /**
     * Copy-on-write means a listener can add or remove receivers during dispatch without
     * disturbing the loop, which walks a snapshot.
     */
    public static final List<OnMessageReceiverListener> receivers = new CopyOnWriteArrayList<>();
    /**
     * Only one socket-state listener is kept; setting another replaces it, and null clears it.
     */
    public static OnSocketStateListener socketStateListener;
    /**
     * Volatile, so a check on another thread sees the write made by init.
     */
    public static volatile boolean initialized = false;

    public static boolean isInitialized() {
        return initialized;
    }

    public static void addMessageReceiver(OnMessageReceiverListener listener) {
        // Null and duplicate listeners are skipped, so each listener gets each batch once.
        if (listener != null && !receivers.contains(listener)) {
            receivers.add(listener);
        }
    }

    public static void removeMessageReceiver(OnMessageReceiverListener listener) {
        receivers.remove(listener);
    }

    public static void setSocketStateListener(OnSocketStateListener listener) {
        socketStateListener = listener;
    }

    /**
     * Switches the user ("" after logout) and reconnects under the new identity.
     */
    public static void setUser(String uid, String token) {
        AlLog.v("[IM] set user: %s", uid);
        ImProvider.setUidAndToken(uid, token);
        // Before init there is no connection, so only the stored identity changes.
        if (initialized) {
            IMContext.getInstance().reconnect();
        }
    }

    /**
     * Called when the game comes back: reconnects if needed, pulls offline messages, uploads reports.
     */
    public static void resume() {
        if (initialized) {
            IMContext.getInstance().resume();
            Report.forceUpload();
        }
    }

    /**
     * Hands messages to the receivers on the main thread.
     */
    public static void dispatchMessages(final List<PushResult> messages) {
        // A new Handler bound to the main looper is made on each call, so any thread may call
        // this; every receiver gets the same list instance.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (OnMessageReceiverListener listener : receivers) {
                    listener.onMessageReceived(messages);
                }
            }
        });
    }

    public static void dispatchState(final State state) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // It is read once into a local, so a concurrent setSocketStateListener(null)
                // cannot clear it between the check and the call.
                OnSocketStateListener listener = socketStateListener;
                if (listener != null) {
                    listener.onStateChanged(state);
                }
            }
        });
    }

    public static class Initializer {
        public final Activity activity;
        /**
         * init reads fields of both options and media, so neither may be set to null.
         */
        public IMOptions options = new IMOptions();
        public IMMedia media = new IMMedia();

        public Initializer(Activity activity) {
            this.activity = activity;
        }

        public Initializer options(IMOptions options) {
            this.options = options;
            return this;
        }

        public Initializer media(IMMedia media) {
            this.media = media;
            return this;
        }

        /**
         * Sets up the provider and the report store, starts the host service and connects.
         */
        public void init() {
            // A second init, from any activity, returns here and keeps the first call's settings
            // and activity.
            if (initialized) {
                return;
            }
            // The environment goes in as its name, e.g. "OT", not as its int value; the device id
            // goes in as the extra.
            ImProvider.init(new ImProvider.Options(activity)
                    .setAppId(media.appKey)
                    .setAppSecret(media.appSecret)
                    .setUidAndToken(media.uid, media.token)
                    .setEnv(options.env.name())
                    .setExtra(media.deviceId)
                    .setDebuggable(options.debug));
            Report.enable();
            // This is set once the provider and the report store exist; from here on setUser
            // reconnects and resume acts.
            initialized = true;
            activity.startService(new Intent(activity, HostService.class));
            IMContext.getInstance().connect();
        }
    }
}
