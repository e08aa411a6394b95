package com.mivaria.operate.support.network;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * HTTP methods; value() is the matching com.android.volley.Request.Method int.
 */
public enum Method {

    /**
     * The ints mirror Volley's Request.Method constants (GET 0, POST 1, HEAD 4); other values
     * would send Volley a different method.
     */
    GET(0),
    POST(1),
    HEAD(4);

    private final int value;

    Method(int value) {
        this.value = value;
    }

    public int value() {
        return value;
    }

    /**
     * Opens a connection to request.url() with the request headers; a POST also writes its
     * form body (through the encrypt middleware), otherwise nothing is sent yet.
     */
    public HttpURLConnection openConnection(Request request) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(request.url()).openConnection();
        // Both timeouts take the retry policy's current timeout, the same one the Volley path
        // uses.
        int timeout = NetworkContext.retryPolicy.getCurrentTimeout();
        connection.setConnectTimeout(timeout);
        connection.setReadTimeout(timeout);
        connection.setUseCaches(false);
        connection.setDoInput(true);
        // name() doubles as the HTTP verb, so each constant must be named after its verb.
        connection.setRequestMethod(name());
        for (Map.Entry<String, String> header : request.headers().entrySet()) {
            connection.setRequestProperty(header.getKey(), header.getValue());
        }
        if (this == POST) {
            // Keyed on apiUrl, not the recovered url, so the middleware matches whatever domain
            // recovery picked.
            byte[] body = NetworkContext.applyEncryptMiddleware(request.apiUrl,
                    Request.encode(request.body()).getBytes("UTF-8"));
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            // Opening the output stream connects, so every header has to be set before this point.
            OutputStream output = connection.getOutputStream();
            output.write(body);
            output.close();
        }
        return connection;
    }
}
