package com.mivaria.operate.anti;

import com.mivaria.operate.account.UserProvider;
import com.mivaria.operate.provider.ApiProvider;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.network.Request;
import com.mivaria.operate.support.network.toolbox.JSONModel;

import java.util.HashMap;

/**
 * Holds the adult flag in one static field shared by every caller; clearCache resets it, so a
 * later fetch asks the server again.
 */
public class AdultStatusProvider {

    public static final String adultStatusUrl = ApiProvider.BASE_URL + "oauth-isAdult";
    public static boolean adult = false;

    public static boolean isCachedAdult() {
        return adult;
    }

    public static void fetchAdultStatus(final AlListener<Boolean> wrapper) {
        // A cached true answers at once with no request; a false result is never cached and is
        // fetched again on each call.
        if (adult) {
            wrapper.onFinished(new AlResult<Boolean>(AlResult.OK, true));
            return;
        }

        HashMap<String, Object> deviceParams = OperateProvider.getInstance().getDeviceParams();
        UserProvider userProvider = OperateProvider.getInstance().getUserProvider();
        if (userProvider.getCurrentUser() != null) {
            deviceParams.put("token", userProvider.getCurrentUser().getToken());
        }

        Request.post().api(adultStatusUrl).body(deviceParams).header("MTOKEN", userProvider.getMainUser() != null ? userProvider.getMainUser().getToken() : "").execute(JSONModel.class, result -> {
            if (result.success()) {
                // Only a successful response updates the flag; on failure the previous value is
                // kept and still reported with OK.
                adult = result.code() == 0;
            }
            // The listener always gets AlResult.OK, even when the request failed, so callers
            // cannot tell a failure from a "not adult" answer.
            wrapper.onFinished(new AlResult<>(AlResult.OK, adult));
        });
    }

    public static void clearCache() {
        adult = false;
    }
}
