/*
 * Sends empty heartbeat frames on a daemon thread: it sleeps for interval, then sends through
 * Connect, and repeats. shutdown clears the running flag and interrupts the sleep, so the thread
 * ends at its next check.
 */
package com.mivaria.operate.im.port.model.im.internal;

/**
 * Sends a heartbeat frame on the connection every interval milliseconds until shut down.
 */
public class PulseThread extends Thread {
    public final Connect connect;
    public final long interval;
    public volatile boolean running = true;

    public PulseThread(Connect connect, long interval) {
        super("thee-im-pulse");
        this.connect = connect;
        this.interval = interval;
        // As a daemon it does not keep the process alive on its own.
        setDaemon(true);
    }

    public static PulseThread create(Connect connect, long interval) {
        return new PulseThread(connect, interval);
    }

    public void launch() {
        start();
    }

    public void shutdown() {
        // The flag is cleared before the interrupt, so a sleep that ends at the same moment still
        // sees running as false below.
        running = false;
        interrupt();
    }

    @Override
    public void run() {
        while (running) {
            try {
                Thread.sleep(interval);
            } catch (InterruptedException e) {
                // An interrupt always ends the thread, even without shutdown.
                return;
            }
            if (running) {
                // Heartbeats carry sequence 0 and an empty body.
                connect.send(Protocol.TYPE_HEARTBEAT, Protocol.FLAG_REQUEST, 0, new byte[0]);
            }
        }
    }
}
