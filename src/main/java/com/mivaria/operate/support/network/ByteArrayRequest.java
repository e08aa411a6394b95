/*
 * Builds a Volley POST request whose headers and raw body are set through chained header and body
 * calls, then runs it synchronously with execute. execute hands the request straight to
 * NetworkContext's shared Network instead of the request queue, so the error listener and
 * deliverResponse, which only log, are not part of that path. The reply is accepted only as HTTP
 * 200 with a non-empty body and is copied into a Response with its code, body, length and headers.
 */
package com.mivaria.operate.support.network;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.mivaria.operate.support.AlLog;

import java.util.HashMap;
import java.util.Map;

public class ByteArrayRequest extends com.android.volley.Request<ByteArray> {

    public final Map<String, String> headers;
    public byte[] body;

    public ByteArrayRequest(String url) {

        super(com.android.volley.Request.Method.POST, url, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                AlLog.wtf("Never arrived here: onErrorResponse");
            }
        });

        this.headers = new HashMap<String, String>();
    }

    @Override
    public com.android.volley.Response<ByteArray> parseNetworkResponse(NetworkResponse response) {

        return com.android.volley.Response.success(new ByteArray(response.data),
                                HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    public void deliverResponse(ByteArray response) {
        AlLog.wtf("Never arrived here: deliverResponse");
    }

    @Override
    public Map<String, String> getHeaders() {

        // Returns the live map that header() fills, so headers added after construction are still
        // sent.
        return headers;
    }

    @Override
    public byte[] getBody() {

        return body;
    }

    public ByteArrayRequest header(String key, String content) {

        headers.put(key, content);
        return this;
    }

    public ByteArrayRequest body(byte[] body) {

        this.body = body;
        return this;
    }

    public final void logRequest() {

        if (getMethod() == com.android.volley.Request.Method.POST) {

            AlLog.v("\n%s %s\n \tHeaders:%s\n \tBody: (%s)",
                    "POST",
                    getUrl(), headers, body.length);
        } else {

            AlLog.v("\n%s %s\n \tHeaders:%s", getMethod(), getUrl(), headers);
        }
    }

    public Response execute() throws VolleyError {

        logRequest();
        Response response = new Response();

        NetworkResponse nr = NetworkContext.network().performRequest(ByteArrayRequest.this);
        byte[] resBytes = nr.data;
        // Any other status or an empty body, for example 204 or a 200 with zero bytes, ends in a
        // ParseError carrying the NetworkResponse.
        if (nr.statusCode == 200 && resBytes.length > 0) {
            response.code(200).success(true);
        } else {

            throw new ParseError(nr);
        }

        // code is set again from the status code, which at this point can only be 200.
        response
                .code(nr.statusCode)
                .httpCode(nr.statusCode)
                .body(resBytes, resBytes.length)
                .headers(nr.headers);

        AlLog.v("\nResponse: %s, \n" + "\tContent-length: (%s) \n" + "\tHeaders:%s \n" + "\tBody: (%s)",
                response.status(), resBytes.length, response.headers(), resBytes.length);

        return response;
    }

}
