/*
 * Holds static network state shared across the app: the Volley request queue, the base Network
 * used for synchronous requests, the retry policy, optional crypt and after-request middleware,
 * and the DomainRecovery instance. init must run before addRequest or network() are used, since
 * init is what creates the queue and the base network. The longer init overload also registers
 * hosts and salts with DomainRecovery. Request code calls the apply methods to pass bodies through
 * the middleware before sending or after receiving.
 */
package com.mivaria.operate.support.network;

import android.content.Context;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Network;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.Volley;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.network.toolbox.DomainRecovery;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

public class NetworkContext {

    public static RequestQueue queue;
    public static Network baseNetwork;
    public static CryptMiddleware cryptMiddleware;
    public static List<AfterMiddleware> afterMiddlewares = new ArrayList<AfterMiddleware>();
    /**
     * With DefaultRetryPolicy a retry limit of -1 leaves no attempt remaining, so a failed request
     * is not retried and the 15000 ms initial timeout is the one used.
     */
    public static DefaultRetryPolicy retryPolicy = new FixedRetryPolicy(
            15000,
            -1,
            1.0F);
    public static DomainRecovery domainRecovery = new DomainRecovery();

    public static void init(Context context, String initHosts[][], String backupSalts[], String domainLeavesHost,
                     DomainRecovery.Listener listener) {

        init(context);

        domainRecovery.register(initHosts, backupSalts, domainLeavesHost, listener);
    }

    public static void init(Context context) {

        // The queue and base network are created only on the first call and share one HurlStack;
        // later calls keep them but still run trustHttpsHost again.
        if (queue == null) {
            HurlStack stack = new HurlStack();
            baseNetwork = new BasicNetwork(stack);
            queue = Volley.newRequestQueue(context, stack);
        }
        try {
            trustHttpsHost();
        } catch (Throwable e) {
            AlLog.e(e, "set network context error");
        }
    }

    public static void trustHttpsHost() throws NoSuchAlgorithmException, KeyManagementException {

        // platform default trust managers and hostname verification stay in effect
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, null, new SecureRandom());
        // Replaces the default socket factory for HttpsURLConnection instances opened after this
        // call; init catches and logs any failure.
        HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
    }

    public static Network network() {

        return baseNetwork;
    }

    public static DomainRecovery recovery() {

        return domainRecovery;
    }

    public static void addAfterMiddleware(AfterMiddleware middleware) {

        afterMiddlewares.add(middleware);
    }

    public static void applyAfterMiddleware(String url, Map<String, String> headers, byte[] body) {

        // Middleware runs in the order it was added, each getting the same url, headers and body.
        for (AfterMiddleware middleware : afterMiddlewares) {
            middleware.handle(url, headers, body);
        }
    }

    public static void setCryptMiddleware(CryptMiddleware middleware) {

        cryptMiddleware = middleware;
    }

    public static byte[] applyEncryptMiddleware(String url, byte[] contentBytes) {

        byte[] result = contentBytes;
        // The bytes come back unchanged when no middleware is set, the content is null, or the
        // middleware does not accept the url.
        if (cryptMiddleware != null && result != null) {
            if (cryptMiddleware.acceptable(url)) {
                int originLength = result.length;
                result = cryptMiddleware.encrypt(result);
                AlLog.v("[Crypt] encrypt url: %s, raw length: %s, cipher length: %s",
                        url, originLength, result.length);
            }
        }
        return result;
    }

    public static byte[] applyDecryptMiddleware(String url, boolean needDecrypt, byte[] contentBytes) {

        byte[] result = contentBytes;
        if (cryptMiddleware != null && result != null && cryptMiddleware.acceptable(url)) {
            if (needDecrypt) {
                // The expiry check runs on the still-encrypted bytes before decrypting; a null
                // decrypt result is logged as length 0 and returned as is.
                if (cryptMiddleware.isParamsExpired(result))
                    cryptMiddleware.onParamsExpired();
                result = cryptMiddleware.decrypt(result);
                AlLog.v("[Crypt] encrypt url: %s, raw length: %s, decrypt length: %s",
                        url, contentBytes.length, result != null ? result.length : 0);
            }
        }
        return result;
    }

    public static void addRequest(com.android.volley.Request<?> request) {

        // Each request is tagged with its class name, so queue.cancelAll with that name reaches
        // every queued request of one class.
        request.setTag(request.getClass().getName());
        request.setRetryPolicy(retryPolicy);
        queue.add(request);
    }

    public static class FixedRetryPolicy extends DefaultRetryPolicy {

        public FixedRetryPolicy(int initialTimeoutMs, int maxNumRetries, float backoffMultiplier) {
            super(initialTimeoutMs, maxNumRetries, backoffMultiplier);
        }

        @Override
        public int getCurrentTimeout() {
            // E.g. when each retry doubles the timeout under multiplier 1.0, 15000 becomes 30000,
            // then 60000, then 120000, which is over 65536 and so comes back as 15000.
            int cTimeout = super.getCurrentTimeout();
            // A timeout that is negative or above 65536 ms is replaced by the 15000 ms base
            // timeout, so a bad value never gets through.
            if ((cTimeout < 0) || (cTimeout > 65536)) {
                return 15000;
            }
            return cTimeout;
        }
    }
}
