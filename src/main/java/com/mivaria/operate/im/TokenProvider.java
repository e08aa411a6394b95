package com.mivaria.operate.im;

import com.mivaria.operate.provider.ApiProvider;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.network.Request;
import com.mivaria.operate.support.network.ResponseModel;
import com.mivaria.operate.support.network.toolbox.JSONLint;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Exchanges the platform login for the IM identity (uid and IM token) the IM connection uses.
 */
class TokenProvider {
    public static final String TOKEN_API = ApiProvider.baseUrl + "im-token";

    public static class TokenModel implements ResponseModel {
        public String uid;
        public String token;

        @Override
        public boolean isSuccess(int code, JSONObject json) {
            // Success needs code 0 and a non-empty "result" in the response.
            return new JSONLint().same(0, "code").notEmpty("result").on(json);
        }

        @Override
        public void parse(JSONObject json) {
            uid = json.optString("uid");
            token = json.optString("token");
        }

        @Override
        public String toString() {
            // The token is left out so that logs show only the uid.
            return "TokenModel{uid='" + uid + "'}";
        }
    }

    /**
     * POSTs the uid with the user token (as mtoken); the listener gets the IM uid and token.
     */
    public static void requestToken(String uid, String userToken, AlListener<TokenModel> listener) {
        HashMap<String, String> params = OperateProvider.getInstance().getDeviceParams();
        // The device params plus uid form the body. The user token goes only in the mtoken header.
        params.put("uid", uid);
        Request.post().api(TOKEN_API)
                .header("mtoken", userToken)
                .body(params)
                .execute(TokenModel.class, listener);
    }
}
