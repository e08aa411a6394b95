package com.mivaria.operate.support;

/**
 * The result handed to every callback: a code, a success flag, a message for the user and an
 * optional payload.
 */
public class AlResult<T> {

    /**
     * Shared instances with no data. All fields are final, so holders cannot change them.
     */
    public static final AlResult<Void> OK = new AlResult<>(0, true, "OK");
    public static final AlResult<Void> BAD = new AlResult<>(-1, false, "Failed");

    public final int code;
    public final boolean success;
    public final String message;
    public final T data;

    public AlResult(int code, boolean success, String message, T data) {
        this.code = code;
        this.success = success;
        this.message = message;
        this.data = data;
    }

    public AlResult(int code, boolean success, String message) {
        this(code, success, message, null);
    }

    /**
     * The message is the text of a string resource id, as returned by Res.string(..).
     */
    public AlResult(int code, boolean success, int messageResId) {
        // The text is resolved when the result is built, so it follows the locale at that moment.
        this(code, success, Res.getString(messageResId), null);
    }

    /**
     * Copies code, success and message of another result, without its data.
     */
    public AlResult(AlResult<?> src) {
        // Lets a result change its payload type, e.g. turn any AlResult<?> into an AlResult<Void>.
        this(src.code, src.success, src.message, null);
    }

    /**
     * Copies code, success and message of another result and attaches the given data.
     */
    public AlResult(AlResult<?> src, T data) {
        this(src.code, src.success, src.message, data);
    }

    public int code() {
        return code;
    }

    public boolean success() {
        return success;
    }

    public String message() {
        return message;
    }

    public T data() {
        return data;
    }

    /**
     * True for the transport codes that mean no usable answer came back: network failure (183),
     * no connection (184), timeout (187) and other request errors (188). HTTP error statuses
     * (181, 182, 186) and unparsable bodies (185) had an answer, so they are not network errors.
     */
    public boolean isNetworkError() {
        // Network errors are a subset of failures. A result with code 181 is neither success nor a
        // network error.
        return code == 183 || code == 184 || code == 187 || code == 188;
    }

    @Override
    public String toString() {
        return "AlResult{code=" + code + ", success=" + success + ", message=" + message + ", data=" + data + "}";
    }
}
