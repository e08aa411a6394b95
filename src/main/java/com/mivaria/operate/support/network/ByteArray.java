package com.mivaria.operate.support.network;

/**
 * The raw bytes of a ByteArrayRequest reply.
 */
public class ByteArray {

    public final byte[] bytes;

    public ByteArray(byte[] bytes) {
        // Kept as given; the array is not copied.
        this.bytes = bytes;
    }
}
