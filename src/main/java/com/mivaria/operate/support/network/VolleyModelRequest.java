/*
 * Sends requests through Volley's shared queue and turns replies into typed model results. request
 * logs the Request and queues an InnerRequest, which takes its method, URL, headers, form params
 * and retry policy from the Request and passes the body through the encrypt middleware. On reply,
 * parseNetworkResponse decrypts, logs and parses the body into a JSONObject, and deliverResponse
 * builds the model result from it. Failures go through errorToResult, and failures that carry an
 * HTTP reply are also reported to domain recovery.
 */
package com.mivaria.operate.support.network;

import com.android.volley.AuthFailureError;
import com.android.volley.ClientError;
import com.android.volley.NetworkError;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.Res;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class VolleyModelRequest {

    /**
     * Turns any Volley failure into a failed result with a code from 181 to 188 and a localized
     * message. The chain tests subclasses before their parents: in Volley, NoConnectionError
     * extends NetworkError and ClientError extends ServerError. So a lost connection gives 184
     * rather than 183, and a 4xx reply gives 182 rather than 186. Anything unmatched falls to 188.
     */
    public static AlResult<?> errorToResult(VolleyError error) {
        AlResult<?> result;
        error.printStackTrace();
        NetworkResponse response = error.networkResponse;
        if (response != null) {
            try {
                // Used only for logging: the body is decoded with the charset named in the
                // headers, or UTF-8 when none is given, and any failure here is swallowed so the
                // mapping below still runs.
                String body = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
                AlLog.v("\nVolleyError: %s, \n\tContent-length: %s \n\tNetworkTime(ms): %s \n\tHeaders:%s \n\tBody: %s",
                        response.statusCode, body.length(), error.getNetworkTimeMs(), response.headers, body);
            } catch (Exception e) {
            }
        } else {
            // No HTTP reply exists here, as after a timeout or with no connection, so only the
            // elapsed time can be logged.
            AlLog.v("VolleyError: NetworkTime %s ms", error.getNetworkTimeMs());
        }
        if (error instanceof AuthFailureError) {
            result = new AlResult<>(181, false, Res.string("thee_network_error_auth_failure"));
        } else if (error instanceof ClientError) {
            result = new AlResult<>(182, false, Res.string("thee_network_error_client"));
        } else if (error instanceof NoConnectionError) {
            result = new AlResult<>(184, false, Res.string("thee_network_error_no_connection"));
        } else if (error instanceof NetworkError) {
            result = new AlResult<>(183, false, Res.string("thee_network_error_network"));
        } else if (error instanceof ParseError) {
            result = new AlResult<>(185, false, Res.string("thee_network_error_parse"));
        } else if (error instanceof ServerError) {
            result = new AlResult<>(186, false, Res.string("thee_network_error_server"));
        } else if (error instanceof TimeoutError) {
            result = new AlResult<>(187, false, Res.string("thee_network_error_timeout"));
        } else {
            result = new AlResult<>(188, false, Res.string("thee_network_error_normal"));
        }
        return result;
    }

    /**
     * Logs the request and hands it to the shared queue; the listener, when given, is called once,
     * either from deliverResponse or from the error listener.
     */
    public <T extends ResponseModel> void request(Request request, final Class<T> responseClass, final AlListener<T> listener) {
        request.print();
        NetworkContext.queue.add(new InnerRequest<>(request, responseClass, listener));
    }

    public static class InnerRequest<T extends ResponseModel> extends com.android.volley.Request<JSONObject> {

        public final Request request;

        public final Class<T> responseClass;

        public final AlListener<T> listener;

        public int statusCode;

        public InnerRequest(final Request request, Class<T> responseClass, final AlListener<T> listener) {
            // On the error path the listener, if any, gets the mapped failure. The host is
            // reported to domain recovery only when an HTTP reply exists, so timeouts and lost
            // connections never count towards switching domains.
            super(request.method.value(), request.url(), error -> {
                if (listener != null) {
                    listener.onFinished(new AlResult<T>(errorToResult(error)));
                }
                if (error.networkResponse != null) {
                    NetworkContext.recovery().reportHttp(request.apiUrl, error.networkResponse.statusCode);
                }
            });
            this.request = request;
            this.responseClass = responseClass;
            this.listener = listener;
            setRetryPolicy(NetworkContext.retryPolicy);
        }

        @Override
        public Map<String, String> getHeaders() {
            // A fresh map is returned, so Volley's handling of the headers cannot alter the map
            // held by the Request.
            return new HashMap<>(request.headers());
        }

        @Override
        public Map<String, String> getParams() {
            // Volley's default getBody form-encodes this map, so the wire body comes from
            // request.body().
            return request.body();
        }

        @Override
        public byte[] getBody() throws AuthFailureError {
            // super.getBody gives the form-encoded params, or null when there are none. The
            // encrypt middleware then chooses its treatment by apiUrl.
            byte[] body = super.getBody();
            return NetworkContext.applyEncryptMiddleware(request.apiUrl, body);
        }

        @Override
        public synchronized void deliverResponse(JSONObject response) {
            if (listener != null) {
                AlResult<T> result = Response.toModelResult(statusCode, response, responseClass);
                listener.onFinished(result);
            }
        }

        @Override
        public com.android.volley.Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
            try {
                String charset = HttpHeaderParser.parseCharset(response.headers, "UTF-8");
                String body;
                // For Volley's Method.HEAD there is no body, so "{}" is parsed instead; this
                // also skips decryption and the after-middleware.
                if (request.method.value() == Method.HEAD) {
                    body = "{}";
                } else {
                    // A reply counts as encrypted only when its Content-Type header contains
                    // xcrypt=1. The flag goes with apiUrl to the decrypt middleware, and the
                    // after-middleware then sees the decrypted bytes.
                    boolean encrypted = response.headers != null &&
                            response.headers.containsKey("Content-Type") &&
                            String.valueOf(response.headers.get("Content-Type")).contains("xcrypt=1");
                    byte[] bytes = NetworkContext.applyDecryptMiddleware(request.apiUrl, encrypted, response.data);
                    body = new String(bytes, charset);
                    NetworkContext.applyAfterMiddleware(request.apiUrl, response.headers, bytes);
                }

                AlLog.v("\nResponse: %s, \n\tContent-length: %s \n\tHeaders:%s \n\tBody: %s",
                        response.statusCode, body.length(), response.headers, body);

                statusCode = response.statusCode;
                // The body must be a JSON object: an array or plain text throws JSONException.
                // That becomes a ParseError, which the error listener maps to code 185.
                return com.android.volley.Response.success(new JSONObject(body), HttpHeaderParser.parseCacheHeaders(response));
            } catch (UnsupportedEncodingException e) {
                return com.android.volley.Response.error(new ParseError(e));
            } catch (JSONException je) {
                return com.android.volley.Response.error(new ParseError(je));
            }
        }
    }
}
