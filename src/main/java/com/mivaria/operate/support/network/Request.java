package com.mivaria.operate.support.network;

import com.mivaria.operate.support.AlContext;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.Res;

import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Fluent HTTP request: build it with get()/post()/head(), then run it with one of the execute
 * forms or commit(). A request can be executed again; each run reads its current settings.
 */
public class Request {

    /**
     * Messages of the transport codes 181 to 188, the same as VolleyModelRequest.errorToResult.
     */
    public static final String[] ERROR_MESSAGES = {"auth_failure", "client", "network", "no_connection",
            "parse", "server", "timeout", "normal"};

    public final Method method;
    /**
     * The url given to api(); the crypt middlewares and domain recovery key on it.
     */
    public String apiUrl;
    /**
     * Domain recovery is on unless recoverable(false) is called.
     */
    public boolean recoverable = true;
    public final Map<String, String> headers = new HashMap<>();
    /**
     * Query parameters, appended to the url.
     */
    public final Map<String, String> params = new LinkedHashMap<>();
    /**
     * Form body, sent by POST.
     */
    public Map<String, String> body = new HashMap<>();

    public Request(Method method) {
        this.method = method;
    }

    public static Request get() {
        return new Request(Method.GET);
    }

    public static Request post() {
        return new Request(Method.POST);
    }

    public static Request head() {
        return new Request(Method.HEAD);
    }

    public Request api(String url) {
        this.apiUrl = url;
        return this;
    }

    public Request header(String key, String value) {
        headers.put(key, value);
        return this;
    }

    public Request params(String key, String value) {
        // params keeps insertion order; a repeated key keeps its first position but takes the new
        // value.
        params.put(key, value);
        return this;
    }

    public Request params(Map<String, String> map) {
        if (map != null) {
            params.putAll(map);
        }
        return this;
    }

    /**
     * Replaces the form body; values are sent as strings (null as empty), a null map sends none.
     */
    public Request body(Map<String, ?> map) {
        // A fresh map on every call, so earlier body() calls are discarded and the caller's map is
        // not kept.
        body = new HashMap<>();
        if (map != null) {
            for (Map.Entry<String, ?> entry : map.entrySet()) {
                // Example: {a=1, b=null} becomes a="1" and b="".
                body.put(entry.getKey(), entry.getValue() == null ? "" : String.valueOf(entry.getValue()));
            }
        }
        return this;
    }

    /**
     * With false the url is used as given, without domain recovery's lookup.
     */
    public Request recoverable(boolean recoverable) {
        this.recoverable = recoverable;
        return this;
    }

    /**
     * The url to connect to: apiUrl on the domain recovery's current domain, plus the query.
     */
    public String url() {
        // apiUrl must be set through api() before this is called.
        String url = recoverable ? NetworkContext.recovery().lookup(apiUrl) : apiUrl;
        if (!params.isEmpty()) {
            // Appends with & when the url already has a query: "/x?a=1" with {b=2} gives
            // "/x?a=1&b=2".
            url = url + (url.contains("?") ? "&" : "?") + encode(params);
        }
        return url;
    }

    /**
     * The SDK-wide headers of AlContext.Options and the user agent, then this request's own.
     */
    public Map<String, String> headers() {
        Map<String, String> map = new HashMap<>();
        if (AlContext.options() != null) {
            map.putAll(AlContext.options().headers);
        }
        // The order sets precedence: this request's headers override User-Agent, which overrides
        // the option headers.
        map.put("User-Agent", Headers.userAgent());
        map.putAll(headers);
        return map;
    }

    public Map<String, String> body() {
        return body;
    }

    public void print() {
        if (AlLog.debuggable()) {
            // url() and headers() are only built when debuggable, since url() does a recovery
            // lookup.
            AlLog.v("\n%s %s\n \tHeaders:%s\n \tBody: %s", method, url(), headers(), body);
        }
    }

    /**
     * Asynchronous, through the Volley queue; the listener gets the parsed model.
     */
    public <T extends ResponseModel> void execute(Class<T> responseClass, AlListener<T> listener) {
        new VolleyModelRequest().request(this, responseClass, listener);
    }

    /**
     * Asynchronous, through the Volley queue; the listener gets the raw response.
     */
    public void execute(AlListener<Response> listener) {
        new VolleyRawRequest().request(this, listener);
    }

    /**
     * Synchronous, on the calling thread (never the main thread).
     */
    public <T extends ResponseModel> AlResult<T> execute(Class<T> responseClass) {
        Response response = new URLExecutor().execute(this);
        // A transport failure carries a code from 181 to 188, which errorResult turns into a
        // message.
        if (!response.success()) {
            return errorResult(response.code);
        }
        JSONObject json = response.json();
        if (json == null) {
            // 185 is "parse": a reply that is not a JSON object.
            return errorResult(185);
        }
        return Response.toModelResult(response.status(), json, responseClass);
    }

    /**
     * Fire and forget.
     */
    public void commit() {
        // The empty listener drops the result; the request still runs through the Volley queue.
        execute(result -> {
        });
    }

    public static <T> AlResult<T> errorResult(int code) {
        // code must be 181..188: 181 maps to index 0 ("auth_failure") and 188 to "normal".
        return new AlResult<>(code, false, Res.string("thee_network_error_" + ERROR_MESSAGES[code - 181]));
    }

    /**
     * Form-encodes the map as UTF-8 "k1=v1&k2=v2".
     */
    public static String encode(Map<String, String> map) {
        StringBuilder builder = new StringBuilder();
        try {
            for (Map.Entry<String, String> entry : map.entrySet()) {
                if (builder.length() > 0) {
                    builder.append('&');
                }
                builder.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(entry.getValue() == null ? "" : entry.getValue(), "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always supported by the platform, so this is not expected to run.
            throw new RuntimeException(e);
        }
        return builder.toString();
    }
}
