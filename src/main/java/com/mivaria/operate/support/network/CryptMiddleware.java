package com.mivaria.operate.support.network;

/**
 * Encrypts request bodies and decrypts response bodies of the urls it accepts.
 */
public interface CryptMiddleware {

    /**
     * Only urls for which this returns true are encrypted or decrypted.
     */
    boolean acceptable(String url);

    byte[] encrypt(byte[] data);

    byte[] decrypt(byte[] cipher);

    /**
     * Whether the server answered that the crypt parameters have expired.
     */
    boolean isParamsExpired(byte[] cipher);

    void onParamsExpired();
}
