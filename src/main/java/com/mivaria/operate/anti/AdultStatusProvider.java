/*
 * Asks the server whether the current user is an adult and keeps a positive answer in a static
 * flag for the rest of the process. fetchAdultStatus builds the request from the device parameters
 * plus the user token and login token. clearCache resets the flag, so the next fetch goes back to
 * the network.
 */
package com.mivaria.operate.anti;

import com.mivaria.operate.account.UserProvider;
import com.mivaria.operate.provider.ApiProvider;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.network.Request;
import com.mivaria.operate.support.network.toolbox.JSONModel;

import java.util.HashMap;

public class AdultStatusProvider {

    public static final String adultStatusUrl = ApiProvider.baseUrl + "oauth-isAdult";
    /**
     * Only a response with code 0 sets this true, and once it is true fetchAdultStatus answers
     * from it without a request.
     */
    public static boolean adult = false;

    public static boolean isCachedAdult() {
        return adult;
    }

    public static void fetchAdultStatus(final AlListener<Boolean> listener) {
        if (adult) {
            listener.onFinished(new AlResult<Boolean>(AlResult.OK, true));
            return;
        }

        HashMap<String, String> deviceParams = OperateProvider.getInstance().getDeviceParams();
        UserProvider userProvider = OperateProvider.getInstance().getUserProvider();
        if (userProvider.getUserInfo() != null) {
            deviceParams.put("token", userProvider.getUserInfo().getToken());
        }

        Request.post().api(adultStatusUrl).body(deviceParams).header("MTOKEN", userProvider.getLoginEntity() != null ? userProvider.getLoginEntity().getToken() : "").execute(JSONModel.class, result -> {
            // A failed request leaves the flag unchanged, and the listener still receives OK with
            // that old value.
            if (result.success()) {
                adult = result.code() == 0;
            }
            listener.onFinished(new AlResult<>(AlResult.OK, adult));
        });
    }

    public static void clearCache() {
        adult = false;
    }
}
