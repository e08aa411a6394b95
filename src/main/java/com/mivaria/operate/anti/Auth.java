/*
 * Sends real-name submissions and real-name channel queries to the info API as POST requests
 * carrying the logged-in user's token in the MTOKEN header. Both helpers hand their replies to
 * CommitEntity, whose success test checks the code field against 0 with JSONLint and reads no
 * other data. Callers therefore learn only whether the request succeeded and what message came
 * back.
 */
package com.mivaria.operate.anti;

import com.mivaria.operate.account.UserProvider;
import com.mivaria.operate.provider.ApiProvider;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.network.Request;
import com.mivaria.operate.support.network.ResponseModel;
import com.mivaria.operate.support.network.toolbox.JSONLint;

import java.util.HashMap;

import org.json.JSONObject;

class Auth {
    /**
     * Both endpoint paths are built once, when the class loads.
     */
    public static final String realnameEditApi = ApiProvider.buildApi("info", "realname-edit");
    public static final String realnameChannelApi = ApiProvider.buildApi("info", "realname-channel");

    public Auth() {
    }

    public static void submitRealname(String name, String identify, AlListener<CommitEntity> listener) {
        // The token is read from the provider's login entity when the request is built, so a login
        // must exist first.
        UserProvider provider = OperateProvider.getInstance().getUserProvider();
        HashMap<String, String> params = new HashMap<>();
        params.put("realname", name);
        params.put("idcard", identify);
        Request.post()
                .header("MTOKEN", provider.getLoginEntity().getToken())
                .api(realnameEditApi)
                .body(params)
                .execute(CommitEntity.class, listener);
    }

    /**
     * 按当前渠道请求实名渠道接口
     *
     * @param listener 查询结果
     */
    public static void queryChannel(AlListener<CommitEntity> listener) {
        UserProvider provider = OperateProvider.getInstance().getUserProvider();
        HashMap<String, String> params = new HashMap<>();
        // The channel id is read from OperateProvider at call time.
        params.put("channel", OperateProvider.getInstance().getChannelId());
        Request.post()
                .header("MTOKEN", provider.getLoginEntity().getToken())
                .api(realnameChannelApi)
                .body(params)
                .execute(CommitEntity.class, listener);
    }

    public static class CommitEntity implements ResponseModel {

        /**
         * Stores nothing, so callers rely only on the result's status and message.
         */
        @Override
        public void parse(JSONObject json) {
        }

        @Override
        public boolean isSuccess(int status, JSONObject json) {
            return new JSONLint()
                    .same(0, "code")
                    .on(json);
        }
    }
}
