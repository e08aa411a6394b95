/*
 * Sends a request through Volley's shared queue and hands back the reply as a raw Response instead
 * of a parsed model. InnerRequest is built like the model variant: copied headers, form params,
 * the encrypt middleware and the shared retry policy. parseNetworkResponse keeps the decrypted
 * bytes, and deliverResponse wraps them in an OK or BAD result. Failures reuse
 * VolleyModelRequest.errorToResult.
 */
package com.mivaria.operate.support.network;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlResult;

import java.util.HashMap;
import java.util.Map;

public class VolleyRawRequest {

    public void request(Request request, AlListener<Response> listener) {
        request.print();
        NetworkContext.queue.add(new InnerRequest(request, listener));
    }

    public static class InnerRequest extends com.android.volley.Request<Response> {

        public final Request request;

        public final AlListener<Response> listener;

        public InnerRequest(final Request request, AlListener<Response> listener) {
            // The listener is called with no null check, here and in deliverResponse, so callers
            // must pass one. Only failures that carry an HTTP reply are reported to domain
            // recovery.
            super(request.method.value(), request.url(), error -> {
                listener.onFinished(new AlResult<>(VolleyModelRequest.errorToResult(error)));
                if (error.networkResponse != null) {
                    NetworkContext.recovery().reportHttp(request.apiUrl, error.networkResponse.statusCode);
                }
            });
            this.request = request;
            this.listener = listener;
            setRetryPolicy(NetworkContext.retryPolicy);
        }

        @Override
        public Map<String, String> getHeaders() {
            return new HashMap<>(request.headers());
        }

        @Override
        public Map<String, String> getParams() {
            return request.body();
        }

        @Override
        public byte[] getBody() throws AuthFailureError {
            byte[] body = super.getBody();
            return NetworkContext.applyEncryptMiddleware(request.apiUrl, body);
        }

        @Override
        public synchronized void deliverResponse(Response response) {
            AlResult<Response> result;
            if (response.success()) {
                result = new AlResult<>(AlResult.OK, response);
            } else {
                result = new AlResult<>(AlResult.BAD, response);
            }
            listener.onFinished(result);
        }

        @Override
        public com.android.volley.Response<Response> parseNetworkResponse(NetworkResponse rawResponse) {
            Response response = new Response();

            // The xcrypt=1 check matches the model variant, but the body stays as decrypted bytes,
            // with no charset decoding or JSON parsing.
            boolean encrypted = rawResponse.headers != null &&
                    rawResponse.headers.containsKey("Content-Type") &&
                    String.valueOf(rawResponse.headers.get("Content-Type")).contains("xcrypt=1");
            byte[] bytes = NetworkContext.applyDecryptMiddleware(request.apiUrl, encrypted, rawResponse.data);
            NetworkContext.applyAfterMiddleware(request.apiUrl, rawResponse.headers, bytes);

            // Only status 200 counts as success, so another 2xx such as 204 still reaches the
            // listener, but as a BAD result.
            response.httpCode(rawResponse.statusCode)
                    .success(rawResponse.statusCode == 200)
                    .headers(rawResponse.headers)
                    .body(bytes, bytes.length);

            response.print();
            return com.android.volley.Response.success(response, HttpHeaderParser.parseCacheHeaders(rawResponse));
        }
    }
}
