/*
 * Keeps one TCP link open, cuts the incoming bytes into protocol packets, and passes connection,
 * message and error events to registered listeners on the Looper thread that called connect.
 * Socket callbacks add data to buffer, and onData takes each complete packet (header, body and
 * trailer) from its front and hands it to Protocol.parse. Events are posted through handler, so
 * fireConnected, relayMessage and relayError run on that thread. A successful connect also starts
 * a PulseThread there, and socket or framing errors stop it. buffer, length and capacity are
 * shared between onData and ensureCapacity, and connect resets length whenever it replaces the
 * socket.
 */
package com.mivaria.operate.im.port.model.im.internal;

import android.os.Handler;
import android.os.Looper;

import com.mivaria.operate.im.port.model.im.IMLogger;

import java.io.Closeable;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

public class Connect implements Closeable {
    public static final int DEFAULT_BUFFER_SIZE = 512;

    public final List<Listener> listeners = new LinkedList<>();
    public final String host;
    public final int port;
    public final long pulseInterval;
    public TcpSocket socket;
    public String session;
    public Handler handler;
    public PulseThread pulse;
    /**
     * Tracks buffer.length and changes only through the value ensureCapacity returns.
     */
    public int capacity = DEFAULT_BUFFER_SIZE;
    public byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];
    /**
     * Number of received bytes in buffer that are not yet part of a complete packet; they always
     * start at offset 0.
     */
    public int length = 0;

    public Connect(String host, int port, long pulseInterval) {
        this.host = host;
        this.port = port;
        this.pulseInterval = pulseInterval;
    }

    public String getSession() {
        return session;
    }

    public void setSession(String session) {
        this.session = session;
    }

    /**
     * Takes host and port as arguments, which lets reconnect pass the stored ones. The old socket
     * is closed before the new one is made, and length is cleared so leftover partial bytes from
     * the old stream are not joined to the new one; the pulse is not stopped here.
     */
    public void connect(String host, int port) {
        TcpSocket.Builder builder = new TcpSocket.Builder();
        builder.host(host).port(port).headerLength(Protocol.HEADER_LENGTH);
        if (this.socket != null) {
            this.socket.close();
        }
        this.length = 0;

        // handler is replaced only when the calling thread has a Looper; otherwise it keeps its
        // earlier value, and while it is null every event below is dropped without reaching
        // listeners.
        if (Looper.myLooper() != null) {
            this.handler = new Handler(Looper.myLooper());
        }

        this.socket = new TcpSocket(builder.build(), new TcpSocket.Callback() {
            @Override
            public void onConnected() {
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            fireConnected();
                            triggerPulse();
                        }
                    });
                }
            }

            @Override
            public void onData(byte[] input, int count) {
                // The room is made before the copy so that length + count bytes fit. The result is
                // written back to the field because the method's parameter shadows it.
                capacity = ensureCapacity(capacity, count);
                System.arraycopy(input, 0, buffer, length, count);
                length += count;

                while (length >= Protocol.HEADER_LENGTH) {
                    // the body length is stored at offset 8 of the 12-byte header
                    byte[] lenBuf = new byte[4];
                    System.arraycopy(buffer, 8, lenBuf, 0, 4);
                    int pbLength = Protocol.readInt(lenBuf);
                    // Rejects a negative body length, and any length whose packet size would
                    // overflow int once header and trailer are added. The whole buffer is
                    // discarded because the next frame boundary is lost, and the pulse is stopped
                    // along with reporting the error.
                    if (pbLength < 0 || pbLength > Integer.MAX_VALUE - (Protocol.HEADER_LENGTH + Protocol.TRAILER_LENGTH)) {
                        length = 0;
                        final Exception error = new IOException("invalid packet body length " + pbLength);
                        IMLogger.printException(error);
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    haltPulse();
                                    relayError(error);
                                }
                            });
                        }
                        break;
                    }
                    int packetLen = Protocol.HEADER_LENGTH + pbLength + Protocol.TRAILER_LENGTH;
                    // An incomplete packet stays at the front of buffer until later onData calls
                    // bring the rest.
                    if (length < packetLen) {
                        break;
                    }

                    byte[] data = new byte[packetLen];
                    System.arraycopy(buffer, 0, data, 0, packetLen);
                    // Example: with length 700 and packetLen 300, length becomes 400 and bytes
                    // 300..699 move to 0..399, so the next header again starts at offset 0.
                    length -= packetLen;
                    System.arraycopy(buffer, packetLen, buffer, 0, length);

                    Protocol.parse(data, new Protocol.ParserCallback() {
                        @Override
                        public void onMessage(byte type, byte flag, int sequence, byte[] body) {
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        relayMessage(type, flag, sequence, body);
                                    }
                                });
                            }
                        }

                        @Override
                        public void onError(Exception e) {
                            IMLogger.printException(e);
                            e.printStackTrace();
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        relayError(e);
                                    }
                                });
                            }
                        }
                    });
                }
            }

            @Override
            public void onError(final Exception e) {
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            haltPulse();
                            relayError(e);
                        }
                    });
                }
            }
        });
    }

    /**
     * Grows to required + DEFAULT_BUFFER_SIZE when the pending bytes would not fit, and shrinks to
     * exactly required when more than DEFAULT_BUFFER_SIZE would stay unused; only the first length
     * bytes are carried over. Example: capacity 512, length 100, count 600 gives required 700 and
     * a new capacity of 1212; a later call with length 0 and count 50 leaves 1162 spare and
     * shrinks it to 50.
     */
    public final synchronized int ensureCapacity(int capacity, int count) {
        int required = length + count;
        if (required > capacity) {
            capacity = required + DEFAULT_BUFFER_SIZE;
            byte[] buffer = new byte[capacity];
            System.arraycopy(this.buffer, 0, buffer, 0, this.length);
            this.buffer = buffer;
            return capacity;
        }

        if (capacity - required > DEFAULT_BUFFER_SIZE) {
            capacity = required;
            byte[] buffer = new byte[capacity];
            System.arraycopy(this.buffer, 0, buffer, 0, this.length);
            this.buffer = buffer;
        }
        return capacity;
    }

    public void reconnect() {
        connect(host, port);
    }

    /**
     * close stops the pulse and drops the socket first, then reconnect opens a new link to the
     * stored host and port.
     */
    public void restart() {
        close();
        reconnect();
    }

    @Override
    public void close() {
        haltPulse();
        if (this.socket != null) {
            this.socket.close();
            this.socket = null;
        }
    }

    /**
     * type and flag are cast to byte, so only their low 8 bits are packed; for example 300 becomes
     * 44. With no socket the packed frame is discarded.
     */
    public void send(int type, int flag, int sequence, byte[] data) {
        data = Protocol.pack((byte) type, (byte) flag, sequence, data);
        if (socket != null) {
            socket.send(data);
        }
    }

    public synchronized void addListener(Listener listener) {
        this.listeners.add(listener);
    }

    public synchronized void removeListener(Listener listener) {
        this.listeners.remove(listener);
    }

    public synchronized void removeAllListeners() {
        this.listeners.clear();
    }

    /**
     * Shuts down any current pulse before creating one with this connection and pulseInterval, so
     * the connection holds a reference to only one pulse.
     */
    public final void triggerPulse() {
        if (this.pulse != null) {
            this.pulse.shutdown();
            this.pulse = null;
        }
        this.pulse = PulseThread.create(this, this.pulseInterval);
        this.pulse.launch();
    }

    public final void haltPulse() {
        if (this.pulse != null) {
            this.pulse.shutdown();
            this.pulse = null;
        }
    }

    /**
     * The dispatch methods and the listener add/remove methods all lock on this connection, so
     * list changes from other threads wait until a dispatch ends. A listener that adds or removes
     * listeners inside its own callback changes the LinkedList during iteration and can get
     * ConcurrentModificationException.
     */
    public final synchronized void fireConnected() {
        for (Listener listener : this.listeners) {
            listener.onConnected();
        }
    }

    public final synchronized void relayMessage(byte type, int flag, int sequence, byte[] data) {
        for (Listener listener : this.listeners) {
            listener.onMessage(type, flag, sequence, data);
        }
    }

    public final synchronized void relayError(Exception e) {
        for (Listener listener : this.listeners) {
            listener.onError(e);
        }
    }

    public interface Listener {
        void onConnected();

        void onMessage(byte type, int flag, int sequence, byte[] data);

        void onError(Exception e);
    }
}
