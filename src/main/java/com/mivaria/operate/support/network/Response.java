package com.mivaria.operate.support.network;

import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.AlResult;

import org.json.JSONObject;

import java.lang.reflect.Constructor;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * A plain HTTP response: the internal code (0, or 181 to 188 for transport failures), the HTTP
 * status, headers and body.
 */
public class Response {

    public int code;
    public int httpCode;
    public boolean success;
    public Map<String, String> headers;
    public byte[] data;
    /**
     * The length reported with the body; informative only, data holds the whole body.
     */
    public int contentLength;

    public Response code(int code) {
        this.code = code;
        return this;
    }

    public Response httpCode(int httpCode) {
        this.httpCode = httpCode;
        return this;
    }

    public Response success(boolean success) {
        this.success = success;
        return this;
    }

    public Response headers(Map<String, String> headers) {
        this.headers = headers;
        return this;
    }

    public Response body(byte[] data, int length) {
        this.data = data;
        this.contentLength = length;
        return this;
    }

    public boolean success() {
        return success;
    }

    public int status() {
        return httpCode;
    }

    public Map<String, String> headers() {
        return headers;
    }

    public byte[] data() {
        return data;
    }

    /**
     * The body as UTF-8 text, null without a body.
     */
    public String content() {
        return data == null ? null : new String(data, StandardCharsets.UTF_8);
    }

    /**
     * The body as a JSON object, null when it is missing or not a JSON object.
     */
    public JSONObject json() {
        try {
            return new JSONObject(content());
        } catch (Exception e) {
            return null;
        }
    }

    public void print() {
        if (AlLog.debuggable()) {
            AlLog.v("\nResponse: %s, \n\tContent-length: %s \n\tHeaders:%s \n\tBody: %s",
                    httpCode, contentLength, headers, content());
        }
    }

    @Override
    public String toString() {
        return "Response{code=" + code + ", httpCode=" + httpCode + ", success=" + success
                + ", length=" + (data == null ? 0 : data.length) + "}";
    }

    /**
     * Builds the model of a JSON reply: the result carries the body's "code" and "message", and
     * on success the model parsed from the body's "result" object.
     */
    public static <T extends ResponseModel> AlResult<T> toModelResult(int statusCode, JSONObject body, Class<T> responseClass) {
        try {
            // Many models are package-private classes, so the constructor is opened first.
            Constructor<T> constructor = responseClass.getDeclaredConstructor();
            constructor.setAccessible(true);
            T model = constructor.newInstance();
            if (!model.isSuccess(statusCode, body)) {
                return new AlResult<>(body.optInt("code"), false, body.optString("message"));
            }
            model.parse(body.optJSONObject("result"));
            return new AlResult<>(body.optInt("code"), true, body.optString("message"), model);
        } catch (Exception e) {
            AlLog.e(e, "[Response] parse %s failed", responseClass.getName());
            return Request.errorResult(185);
        }
    }
}
