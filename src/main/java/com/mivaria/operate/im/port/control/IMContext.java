/*
 * Runs the IM worker's life cycle on one HandlerThread. connect, reconnect, resume and disconnect
 * each fetch the worker on the caller's thread and post a single task to the looper. This keeps
 * the worker's steps in submission order. postDelayed and cancel expose the same handler for
 * IMWorker's retry timer.
 */
package com.mivaria.operate.im.port.control;

import android.os.Handler;
import android.os.HandlerThread;

import com.mivaria.operate.im.port.model.provider.ImProvider;
import com.mivaria.operate.im.port.model.remote.IMWorker;

/**
 * Runs the IM worker on its own looper thread, so socket callbacks arrive there in order.
 */
public class IMContext {
    /**
     * Created eagerly when the class loads; getInstance always returns this one object.
     */
    public static final IMContext instance = new IMContext();

    /**
     * Both fields are replaced together inside the synchronized handler().
     */
    public HandlerThread thread;
    public Handler handler;

    public static IMContext getInstance() {
        return instance;
    }

    /**
     * Starts the looper thread on first use, and again if it has ended.
     */
    public synchronized Handler handler() {
        // When the thread has died, a new thread and handler replace the old ones, and tasks still
        // queued on the old looper do not move over.
        if (thread == null || !thread.isAlive()) {
            thread = new HandlerThread("thee-im");
            thread.start();
            handler = new Handler(thread.getLooper());
        }
        return handler;
    }

    public void connect() {
        final IMWorker worker = ImProvider.getWorker();
        handler().post(new Runnable() {
            @Override
            public void run() {
                worker.start();
            }
        });
    }

    public void reconnect() {
        final IMWorker worker = ImProvider.getWorker();
        handler().post(new Runnable() {
            @Override
            public void run() {
                // Stop and start run in one task, so no other queued work can slip in between
                // them.
                worker.stop();
                worker.start();
            }
        });
    }

    public void resume() {
        final IMWorker worker = ImProvider.getWorker();
        handler().post(new Runnable() {
            @Override
            public void run() {
                worker.resume();
            }
        });
    }

    public void disconnect() {
        // If no thread was ever started, there is nothing to stop, and returning here avoids
        // creating one.
        if (thread == null) {
            return;
        }
        final IMWorker worker = ImProvider.getWorker();
        handler().post(new Runnable() {
            @Override
            public void run() {
                worker.stop();
            }
        });
    }

    public void postDelayed(Runnable runnable, long delayMillis) {
        handler().postDelayed(runnable, delayMillis);
    }

    /**
     * Removes only pending posts of this same Runnable instance, which is why IMWorker reuses a
     * single retryTask object.
     */
    public void cancel(Runnable runnable) {
        handler().removeCallbacks(runnable);
    }
}
