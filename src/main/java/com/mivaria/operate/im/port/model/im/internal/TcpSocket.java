/*
 * Opens a TCP connection on a daemon reader thread as soon as it is constructed. That thread
 * connects, reports onConnected, and then feeds each chunk it reads to onData until end of stream
 * or an error. send may run on other threads and writes whole frames under the object's lock. The
 * closed flag makes sure onError fires at most once, whether the failure comes from reading or
 * from writing, and an explicit close() raises no callback.
 */
package com.mivaria.operate.im.port.model.im.internal;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * A TCP connection with its own reader thread; callbacks run on that thread and stop once closed.
 */
public class TcpSocket {
    public static final int CONNECT_TIMEOUT = 15000;

    public final Options options;
    public final Callback callback;
    /**
     * Shared by the reader thread and by close().
     */
    public final Socket socket = new Socket();
    /**
     * volatile because the reader thread, the senders and close() all read and set it.
     */
    public volatile boolean closed = false;
    /**
     * Stays null until connect succeeds; it is set and used only under this object's lock.
     */
    public OutputStream output;

    public TcpSocket(Options options, Callback callback) {
        this.options = options;
        this.callback = callback;
        // The connect attempt starts here in the constructor, so a caller must be ready for
        // callbacks before the constructor returns.
        Thread reader = new Thread(new Runnable() {
            @Override
            public void run() {
                read();
            }
        }, "thee-im-socket");
        reader.setDaemon(true);
        reader.start();
    }

    public final void read() {
        try {
            // Gives up on an unreachable host after 15 seconds; the failure goes to onError
            // through the catch below.
            socket.connect(new InetSocketAddress(options.host, options.port), CONNECT_TIMEOUT);
            synchronized (this) {
                // Published under the lock, so a concurrent send either sees the stream or fails
                // with "socket not connected".
                output = socket.getOutputStream();
            }
            callback.onConnected();
            InputStream input = socket.getInputStream();
            // At least 1024 bytes; a larger headerLength enlarges the buffer.
            byte[] buffer = new byte[Math.max(1024, options.headerLength)];
            int n;
            while ((n = input.read(buffer)) != -1) {
                if (closed) {
                    return;
                }
                // The same buffer is reused for every read, and only the first n bytes are valid,
                // so onData must consume or copy them before it returns.
                callback.onData(buffer, n);
            }
            // End of stream is turned into an error, so a peer that closes the connection takes
            // the same path as a failure.
            throw new IOException("connection closed by peer");
        } catch (Exception e) {
            // closed is set before the socket is closed. The read that then fails because of that
            // close finds closed already true and reports nothing more.
            if (!closed) {
                closed = true;
                closeQuietly();
                callback.onError(e);
            }
        }
    }

    /**
     * Writes one frame; a failed write closes the socket and reports the error.
     */
    public void send(byte[] data) {
        try {
            synchronized (this) {
                // Sending before connect completes counts as a failure and closes the socket.
                if (output == null) {
                    throw new IOException("socket not connected");
                }
                // Writing and flushing under the lock keeps frames from different threads, such as
                // the heartbeat and the worker, from interleaving.
                output.write(data);
                output.flush();
            }
        } catch (IOException e) {
            if (!closed) {
                closed = true;
                closeQuietly();
                callback.onError(e);
            }
        }
    }

    /**
     * An explicit close never calls onError, and the reader thread exits silently through its
     * closed checks.
     */
    public void close() {
        closed = true;
        closeQuietly();
    }

    public final void closeQuietly() {
        try {
            socket.close();
        } catch (IOException ignore) {
        }
    }

    public static class Options {
        public final String host;
        public final int port;
        /**
         * Used only as a lower bound for the read buffer size.
         */
        public final int headerLength;

        public Options(String host, int port, int headerLength) {
            this.host = host;
            this.port = port;
            this.headerLength = headerLength;
        }
    }

    public static class Builder {
        public String host;
        public int port;
        public int headerLength;

        public Builder host(String host) {
            this.host = host;
            return this;
        }

        public Builder port(int port) {
            this.port = port;
            return this;
        }

        public Builder headerLength(int headerLength) {
            this.headerLength = headerLength;
            return this;
        }

        public Options build() {
            // Builds Options without checking host or port; a bad value surfaces as an error from
            // connect.
            return new Options(host, port, headerLength);
        }
    }

    public interface Callback {
        void onConnected();

        void onData(byte[] buffer, int length);

        void onError(Exception e);
    }
}
