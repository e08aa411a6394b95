/*
 * Reports a game role's server, identity and progress details for the signed-in user to the
 * account service and passes the server's verdict to a listener. The shared instance's send builds
 * a form from the device parameters plus the stored user token and account. It fills absent role
 * fields with defaults, posts the form with the login token as the MTOKEN header, and maps the
 * reply onto onResult.
 */
package com.mivaria.operate.account;

import android.text.TextUtils;

import com.mivaria.operate.api.TheeListener;
import com.mivaria.operate.api.TheeRoleInfo;
import com.mivaria.operate.provider.ApiProvider;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.network.Request;

import java.util.AbstractMap;

import org.json.JSONObject;

public class SendRoleInfo {
    public static final String setRoleUrl = ApiProvider.baseUrl + "oauth-setRole";

    public static final SendRoleInfo INSTANCE = new SendRoleInfo();

    public static SendRoleInfo getInstance() {
        return INSTANCE;
    }

    /**
     * Both the login entity and the user info must already be present in the user provider,
     * because their tokens and account are read without null checks.
     */
    public void send(TheeRoleInfo data, TheeListener listener) {
        UserProvider provider = OperateProvider.getInstance().getUserProvider();
        LoginEntity loginEntity = provider.getLoginEntity();
        UserInfoEntity userEntity = provider.getUserInfo();
        AbstractMap params = OperateProvider.getInstance().getDeviceParams();
        params.put("token", userEntity.getToken());
        params.put("guid", userEntity.getAccount());
        // Text fields default to an empty string, while the level, combat, stage, recharge and
        // guild fields below default to "-1". For example, a role with no level is sent as
        // roleLevel=-1.
        params.put("serverId", TextUtils.isEmpty(data.getServerId()) ? "" : data.getServerId());
        params.put("serverName", TextUtils.isEmpty(data.getServerName()) ? "" : data.getServerName());
        params.put("roleId", TextUtils.isEmpty(data.getRoleId()) ? "" : data.getRoleId());
        params.put("roleName", TextUtils.isEmpty(data.getRoleName()) ? "" : data.getRoleName());
        params.put("roleLevel", TextUtils.isEmpty(data.getRoleLevel()) ? "-1" : data.getRoleLevel());
        params.put("roleCE", TextUtils.isEmpty(data.getRoleCE()) ? "-1" : data.getRoleCE());
        params.put("roleStage", TextUtils.isEmpty(data.getRoleStage()) ? "-1" : data.getRoleStage());
        params.put("roleRechargeAmount", TextUtils.isEmpty(data.getRoleRechargeAmount()) ? "-1" : data.getRoleRechargeAmount());
        params.put("roleGuild", TextUtils.isEmpty(data.getRoleGuild()) ? "-1" : data.getRoleGuild());

        // The header token comes from the login entity, while the body token comes from the user
        // info, so the request carries both.
        Request.post()
                .header("MTOKEN", loginEntity.getToken())
                .api(setRoleUrl)
                .body(params)
                .execute(result -> {
                    if (result.success()) {
                        JSONObject object = result.data().json();
                        // optInt returns 0 when "code" is absent, so a reply body without a code
                        // is reported to the listener as success.
                        int code = object.optInt("code");
                        listener.onResult(code == 0, code, object.optString("message"));
                    } else {
                        // Every transport failure is reported with the fixed code 3 and the
                        // localized no-connection text, whatever the underlying error was.
                        listener.onResult(false, 3,
                                Res.getString(Res.string("thee_network_error_no_connection")));
                    }
                });
    }
}
