package com.mivaria.operate.im.port.model.im.internal;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.zip.CRC32;

/**
 * The TCP frame: a 12-byte header (magic, version, type, flag, sequence, body length; big-endian),
 * the body, then a 4-byte CRC32 of header and body.
 */
public class Protocol {
    public static final byte MAGIC = 0x54;
    public static final byte VERSION = 1;
    /**
     * Header offsets: 0 magic, 1 version, 2 type, 3 flag, 4 to 7 sequence, 8 to 11 body length.
     */
    public static final int HEADER_LENGTH = 12;
    public static final int TRAILER_LENGTH = 4;

    /** Client sends HandshakeReq, server answers HandshakeResp. */
    public static final int TYPE_HANDSHAKE = 1;
    /** Empty body both ways. */
    public static final int TYPE_HEARTBEAT = 2;
    /** Server sends one Message. */
    public static final int TYPE_PUSH = 3;

    public static final int FLAG_REQUEST = 0;
    public static final int FLAG_RESPONSE = 1;

    /**
     * Needs at least 4 bytes; the first four are read as a big-endian int, e.g. 00 00 01 00 gives
     * 256.
     */
    public static int readInt(byte[] bytes) {
        return ByteBuffer.wrap(bytes).getInt();
    }

    public static byte[] pack(byte type, byte flag, int sequence, byte[] body) {
        // A null body is sent as empty, which gives a 16-byte frame.
        if (body == null) {
            body = new byte[0];
        }
        ByteBuffer buffer = ByteBuffer.allocate(HEADER_LENGTH + body.length + TRAILER_LENGTH);
        buffer.put(MAGIC).put(VERSION).put(type).put(flag).putInt(sequence).putInt(body.length).put(body);
        // The CRC covers header and body but not the trailer. The unsigned 32-bit value is cut to
        // an int, the same way parse compares it.
        buffer.putInt((int) crc(buffer.array(), HEADER_LENGTH + body.length));
        return buffer.array();
    }

    /**
     * Checks one whole frame and hands its parts to the callback, or the reason to onError.
     */
    public static void parse(byte[] frame, ParserCallback callback) {
        // The 16-byte minimum is checked first, so the fixed offsets below can be read.
        if (frame.length < HEADER_LENGTH + TRAILER_LENGTH || frame[0] != MAGIC || frame[1] != VERSION) {
            callback.onError(new IOException("bad frame header"));
            return;
        }
        ByteBuffer buffer = ByteBuffer.wrap(frame);
        byte type = frame[2];
        byte flag = frame[3];
        int sequence = buffer.getInt(4);
        int length = buffer.getInt(8);
        // A negative or oversized length fails here, before the body array is made.
        if (frame.length != HEADER_LENGTH + length + TRAILER_LENGTH) {
            callback.onError(new IOException("bad frame length " + length));
            return;
        }
        if (buffer.getInt(HEADER_LENGTH + length) != (int) crc(frame, HEADER_LENGTH + length)) {
            callback.onError(new IOException("bad frame checksum"));
            return;
        }
        byte[] body = new byte[length];
        System.arraycopy(frame, HEADER_LENGTH, body, 0, length);
        callback.onMessage(type, flag, sequence, body);
    }

    public static long crc(byte[] bytes, int length) {
        CRC32 crc = new CRC32();
        crc.update(bytes, 0, length);
        return crc.getValue();
    }

    public interface ParserCallback {
        void onMessage(byte type, byte flag, int sequence, byte[] body);

        void onError(Exception e);
    }
}
