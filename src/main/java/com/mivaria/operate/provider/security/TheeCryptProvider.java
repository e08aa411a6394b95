package com.mivaria.operate.provider.security;

import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.data.ResultListenerIS;

/**
 * The request crypto of the SDK. The operator back end takes plain form bodies, so no crypt
 * middleware is installed and requests go out as they are. init always calls back (code 0), since
 * startup goes on whatever the outcome.
 */
public class TheeCryptProvider {

    public void init(ResultListenerIS listener) {
        AlLog.v("[Crypt] no request crypto, bodies go out plain");
        // Code 0 even without crypto, so the startup step waiting on this listener always goes on.
        listener.onResult(0, "plain");
    }
}
