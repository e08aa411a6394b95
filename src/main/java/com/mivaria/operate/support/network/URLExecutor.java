/*
 * Runs a Request synchronously over HttpURLConnection and turns the outcome into a Response.
 * Failures are mapped to numeric codes: errorCodeFor covers HTTP error statuses, and the catch
 * blocks in execute cover host lookup, timeout and other I/O errors. Every status received is
 * first reported to NetworkContext's DomainRecovery. Bodies that are read pass through
 * NetworkContext's decrypt middleware before being stored.
 */
package com.mivaria.operate.support.network;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class URLExecutor {

    public static final int BUFFER_SIZE = 1024 * 16;

    public static final int HTTP_CONTINUE = 100;

    public static boolean hasBody(int method, int statusCode) {

        // HEAD requests and 1xx, 204 and 304 replies carry no body under HTTP, so nothing is read
        // for them.
        return !(
                method == Method.HEAD.value() ||
                (HTTP_CONTINUE <= statusCode && statusCode < 200) ||
                statusCode == 204 ||
                statusCode == 304);
    }

    public final InputStream openStream(HttpURLConnection urlConnection) {

        InputStream input;
        try {
            // getInputStream throws for error statuses, and then the error stream is used; that
            // stream can be null, which execute turns into code 183.
            input = urlConnection.getInputStream();
        } catch (IOException e) {
            e.printStackTrace();
            input = urlConnection.getErrorStream();
        }
        return input;
    }

    public static int errorCodeFor(int respCode) {

        if (respCode == -1) { // illegal response from the server
            return 183;
        }
        // Examples: 403 gives 181, 404 and 503 give 182, and 200 or 302 give 0, meaning no error.
        if (respCode == 401 || respCode == 403) {
            return 181;
        }
        if (respCode >= 400 && respCode <= 499 ||
                respCode >= 500 && respCode <= 599) {
            return 182;
        }

        return 0;
    }

    public URLExecutor() {
    }

    public Response execute(Request request) {

        request.print();

        InputStream inputStream = null;
        HttpURLConnection urlConnection;

        try {
            urlConnection = request.method.openConnection(request);
        } catch (Exception e) {
            e.printStackTrace();
            urlConnection = null;
        }

        // A connection that could not be opened gets 184, the same code as an unknown host below.
        if (urlConnection == null) {
            return new Response().code(184);
        }

        Response response = new Response();
        ByteArrayOutputStream byteArrayOutputStream = null;

        // The finally block closes the stream and disconnects on every exit from this try,
        // including the early returns.
        try {
            int statusCode = urlConnection.getResponseCode();

            final int errorCode = errorCodeFor(statusCode);
            // The status is reported before the error check, so DomainRecovery also sees failing
            // statuses.
            NetworkContext.recovery().reportHttp(request.apiUrl, statusCode);
            if (errorCode != 0) {
                response.code(errorCode).httpCode(statusCode);
                return response;
            }

            Map<String, String> headers = new HashMap<String, String>();
            for (Map.Entry<String, List<String>> entry : urlConnection.getHeaderFields().entrySet()) {
                // The null key holds the status line and is skipped; only the first value of a
                // repeated header is kept.
                if (entry.getKey() != null) {
                    headers.put(entry.getKey(), entry.getValue().get(0));
                }
            }
            response.headers(headers).httpCode(statusCode);

            boolean bodyExist = hasBody(request.method.value(), statusCode);
            if (!bodyExist) {
                response.code(0).success(true);
                response.print();
                return response;
            }

            inputStream = openStream(urlConnection);
            if (inputStream == null)
                return response.code(183);

            byteArrayOutputStream = new ByteArrayOutputStream();
            int nRead;
            byte[] data = new byte[BUFFER_SIZE];
            while ((nRead = inputStream.read(data)) != -1) {
                byteArrayOutputStream.write(data, 0, nRead);
            }

            // The lookup is case-sensitive, so decryption is requested only when a header named
            // exactly Content-Type has a value containing xcrypt=1.
            boolean needDecrypt = headers.containsKey("Content-Type")
                    && String.valueOf(headers.get("Content-Type")).contains("xcrypt=1");
            byte[] decode = NetworkContext.applyDecryptMiddleware(
                    request.apiUrl, needDecrypt,
                    byteArrayOutputStream.toByteArray());
            // The length passed is the Content-Length header value, which is -1 when unknown, not
            // the number of bytes read.
            response.body(decode, urlConnection.getContentLength()).success(true);

        } catch (UnknownHostException e) {
            // Caught before IOException, of which it is a subclass, so it gets 184 rather than
            // 185.
            e.printStackTrace();
            response.code(184);

        } catch (SocketTimeoutException e) {
            e.printStackTrace();
            response.code(187);

        } catch (IOException e) {
            e.printStackTrace();
            response.code(185);

        } finally {
            try {
                if (inputStream != null) inputStream.close();
                urlConnection.disconnect();
                if (byteArrayOutputStream != null) byteArrayOutputStream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        response.print();

        return response;
    }
}
