package com.mivaria.operate.support.network;

import java.util.Map;

/**
 * Sees every Volley response after decryption.
 */
public interface AfterMiddleware {

    void handle(String url, Map<String, String> headers, byte[] body);
}
