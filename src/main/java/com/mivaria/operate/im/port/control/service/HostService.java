/*
 * A started Android service with no binding. Its end tells the IM layer to disconnect.
 */
package com.mivaria.operate.im.port.control.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.mivaria.operate.im.port.control.IMContext;
import com.mivaria.operate.support.AlLog;

/**
 * Keeps the app process alive while the IM connection runs; stopping it disconnects.
 */
public class HostService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AlLog.v("[IM] host service started");
        // START_STICKY asks the system to recreate the service after it kills the process for
        // memory.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported, so clients can only start and stop it.
        return null;
    }

    @Override
    public void onDestroy() {
        AlLog.v("[IM] host service destroyed");
        // This only posts a stop to the IM looper, so the worker shuts down after the service is
        // already gone.
        IMContext.getInstance().disconnect();
        super.onDestroy();
    }
}
