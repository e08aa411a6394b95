package com.mivaria.operate.impl;

import com.mivaria.operate.dll.DLLImplApk;
import com.mivaria.operate.dll.ProviderExt;
import com.mivaria.operate.impl.clicker.ClickerConfProvider;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.network.Request;

import java.util.HashMap;

/**
 * Loads and keeps the tool conf (clicker, floater, speedup) of the logged-in user.
 */
public class GameToolProvider {

    public interface Callback {
        /**
         * The conf, or null when it could not be loaded.
         */
        void onLoaded(GameToolConf conf);
    }

    /**
     * The last conf loaded; null until a load succeeds.
     */
    public GameToolConf conf;

    public GameToolConf getConf() {
        return conf;
    }

    /**
     * POSTs the device params and the user's token to "tool-conf". A failed load keeps the conf
     * already held and reports null.
     */
    public void load(Callback callback) {
        ProviderExt provider = DLLImplApk.singleton().getProvider();
        HashMap<String, String> body = provider.devBody();
        // The token travels with the device params in the same form body.
        body.put("token", provider.getToken());
        Request.post().api(ClickerConfProvider.toolConfUrl)
                .body(body)
                .execute(GameToolConf.class, result -> {
                    AlLog.v("[GT] tool conf: %s", result);
                    // Only a success replaces the held conf. A failure keeps the previous one,
                    // which may still be null.
                    if (result.success()) {
                        conf = result.data();
                    }
                    // Called once per reply, success or not, so callback must not be null.
                    callback.onLoaded(result.success() ? result.data() : null);
                });
    }
}
