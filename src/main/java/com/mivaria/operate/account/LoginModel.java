/*
 * Builds and sends the account and login requests to the passport API. Each method fills a form
 * body and passes a callback to the Request builder, so results arrive asynchronously through an
 * AlListener. Most login calls tag the body with the game id from the TheeOperate options. Calls
 * made after login carry the session token in an MTOKEN header instead. clientLogin and
 * requestClientCode also attach a device_info JSON string built from the vending id, screen size,
 * device model and the CPU name read from /proc/cpuinfo.
 */
package com.mivaria.operate.account;

import android.app.Activity;

import com.mivaria.operate.api.TheeOperate;
import com.mivaria.operate.provider.ApiProvider;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.Device;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.network.Request;
import com.mivaria.operate.support.network.Response;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.AbstractMap;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginModel {

    /**
     * These endpoint URLs are resolved once at class load through ApiProvider, so every request
     * reuses the same strings.
     */
    public static final String smsSendUrl = passportApi("sms-send");
    public static final String smsLoginUrl = passportApi("sms-login");
    public static final String clientGrantUrl = passportApi("client-grant");
    public static final String passwordLoginUrl = passportApi("password-login");
    public static final String onekeyLoginUrl = passportApi("onekey-login");
    public static final String gameAccountsUrl = passportApi("game-accounts");
    /**
     * Built under the "info" group rather than "passport".
     */
    public static final String userDetailUrl = ApiProvider.buildApi("info", "user-detail");
    public static final String gameLoginUrl = passportApi("game-login");
    public static final String gameCreateUrl = passportApi("game-create");
    public static final String clientLoginUrl = passportApi("client-login");
    public static final String gameSetDefaultUrl = passportApi("game-setDefault");
    public static final String clientCodeUrl = passportApi("client-code");
    /**
     * Unlike the other endpoints, this one is formed by appending directly to ApiProvider.baseUrl
     * instead of going through buildApi.
     */
    public static final String labelSingleUrl = ApiProvider.baseUrl + "label-single";

    public static String passportApi(String endpoint) {
        return ApiProvider.buildApi("passport", endpoint);
    }

    /**
     * Returns the "udid" member of a JSON string. Null or malformed input gives null, and an
     * absent member gives an empty string, as optString does.
     */
    public final String parseUdid(String input) {
        if (input == null) {
            return null;
        }

        try {
            JSONObject json = new JSONObject(input);
            return json.optString("udid");
        } catch (JSONException ignore) {
            return null;
        }
    }

    public void onekeyLogin(String uid, String accessToken, AlListener<LoginEntity> listener) {
        Map<String, String> body = new HashMap<>();
        body.put("game_key", TheeOperate.getOptions().getGameId());
        body.put("uid", uid);
        body.put("access_token", accessToken);

        Request.post().api(onekeyLoginUrl).body(body).execute(LoginEntity.class, listener);
    }

    public void smsLogin(String mobile, String code, AlListener<LoginEntity> listener) {
        Map<String, String> body = new HashMap<>();
        body.put("game_key", TheeOperate.getOptions().getGameId());
        body.put("mobile", mobile);
        body.put("code", code);

        Request.post().api(smsLoginUrl).body(body).execute(LoginEntity.class, listener);
    }

    public void sendSms(String mobile, AlListener<SmsEntity> listener) {
        Map<String, String> body = new HashMap<>();
        body.put("game_key", TheeOperate.getOptions().getGameId());
        body.put("mobile", mobile);

        Request.post().api(smsSendUrl).body(body).execute(SmsEntity.class, listener);
    }

    public void passwordLogin(String username, String password, AlListener<LoginEntity> listener) {
        Map<String, String> body = new HashMap<>();
        body.put("game_key", TheeOperate.getOptions().getGameId());
        body.put("username", username);
        body.put("password", password);

        Request.post().api(passwordLoginUrl).body(body).execute(LoginEntity.class, listener);
    }

    public void clientGrant(String uid, String accessToken, AlListener<LoginEntity> listener) {
        Map<String, String> body = new HashMap<>();
        body.put("game_key", TheeOperate.getOptions().getGameId());
        body.put("uid", uid);
        body.put("access_token", accessToken);

        Request.post().api(clientGrantUrl).body(body).execute(LoginEntity.class, listener);
    }

    public void clientLogin(String way, String code, AlListener<LoginEntity> listener) {
        Map<String, String> body = new HashMap<>();
        body.put("game_key", TheeOperate.getOptions().getGameId());
        body.put("way", way);
        body.put("code", code);

        // All the puts share one try block, so if one throws, the later fields are left out and
        // the partial object is still sent.
        JSONObject info = new JSONObject();
        String udid = parseUdid(OperateProvider.getInstance().getVendingId());
        try {
            info.put("udid", udid);

            Activity activity = OperateProvider.getInstance().getActivity();
            // Portrait gives width x height, and landscape swaps the two. For example, a real
            // width of 2400 and height of 1080 in landscape give "1080x2400".
            info.put("screen", TheeOperate.getOptions().isPortrait() ? Res.getRealWidth(activity) + "x" + Res.getRealHeight(activity) : Res.getRealHeight(activity) + "x" + Res.getRealWidth(activity));

            info.put("model", Device.Model);
            info.put("cpu_model", readCpuModel());
        } catch (JSONException ignored) {
        }
        // The device info goes as one form field holding the JSON text, not as nested fields.
        body.put("device_info", info.toString());

        Request.post().body(body).api(clientLoginUrl).execute(LoginEntity.class, listener);
    }

    /**
     * Only the account goes in the body. The session is identified by the MTOKEN header, and no
     * game_key is added.
     */
    public void gameLogin(String token, String account, AlListener<UserInfoEntity> listener) {
        Map<String, String> body = new HashMap<>();
        body.put("account", account);
        Request.post().header("MTOKEN", token).api(gameLoginUrl).body(body).execute(UserInfoEntity.class, listener);
    }

    public void requestClientCode(String token, AlListener<String> listener) {
        // If storage login is disabled in the config or the provider has not started, the method
        // returns at once and the listener is never called.
        if (!OperateProvider.getInstance().getConfigModel().login.storageLogin || !OperateProvider.getInstance().isStarted()) {
            return;
        }

        Map<String, String> body = new HashMap<>();
        body.put("game_key", TheeOperate.getOptions().getGameId());
        // The way value "3" is fixed here, whereas clientLogin takes it from its caller.
        body.put("way", "3");

        JSONObject info = new JSONObject();
        String udid = parseUdid(OperateProvider.getInstance().getVendingId());
        try {
            info.put("udid", udid);

            Activity activity = OperateProvider.getInstance().getActivity();
            info.put("screen", TheeOperate.getOptions().isPortrait() ? Res.getRealWidth(activity) + "x" + Res.getRealHeight(activity) : Res.getRealHeight(activity) + "x" + Res.getRealWidth(activity));

            info.put("model", Device.Model);
            info.put("cpu_model", readCpuModel());
        } catch (JSONException ignored) {
        }

        body.put("device_info", info.toString());
        // The token travels both as this body field and as the MTOKEN header below.
        body.put("MTOKEN", token);

        Request.post().header("MTOKEN", token).api(clientCodeUrl).body(body).execute(response -> {
            // The listener fires only on success with a non-null "result" object, and other
            // outcomes produce no callback. The code comes from optString, so it is empty if
            // missing.
            if (response.success()) {
                JSONObject json = response.data().json().optJSONObject("result");
                if (json != null) {
                    listener.onFinished(new AlResult<>(AlResult.OK, json.optString("code")));
                }
            }
        });
    }

    public void fetchUserDetail(String token, AlListener<PlatformUserInfoEntity> listener) {
        Request.get().header("MTOKEN", token).api(userDetailUrl).execute(PlatformUserInfoEntity.class, listener);
    }

    public void createGameAccount(String token, AlListener<CreateAccountEntity> listener) {
        Request.post().header("MTOKEN", token).api(gameCreateUrl).execute(CreateAccountEntity.class, listener);
    }

    public void fetchAccountTips(AlListener<AccountTipsEntity> listener) {
        // The provider's device parameters form the base of the body, and the label key is added
        // to them.
        AbstractMap body = OperateProvider.getInstance().getDeviceParams();
        body.put("key", "sdk_popup_maxsub");
        Request.post().api(labelSingleUrl).body(body).execute(AccountTipsEntity.class, listener);
    }

    public void setDefaultAccount(String token, String account, boolean cancel, AlListener<Response> listener) {
        AbstractMap body = OperateProvider.getInstance().getDeviceParams();
        body.put("accountId", account);
        // Without cancel, no action field is sent at all.
        if (cancel) {
            body.put("action", "cancel");
        }

        // Executed without a model class, so the listener receives the raw Response.
        Request.post().header("MTOKEN", token).api(gameSetDefaultUrl).body(body).execute(listener);
    }

    public void fetchGameAccounts(String token, AlListener<AccountsEntity> listener) {
        Map<String, String> body = new HashMap<>();
        body.put("MTOKEN", token);
        // This GET also passes a body map that repeats the token beside the header.
        Request.get().header("MTOKEN", token).api(gameAccountsUrl).body(body).execute(AccountsEntity.class, listener);
    }

    // Reads the "Hardware" entry of /proc/cpuinfo, dropping a leading vendor part
    public final String readCpuModel() {
        // Stays empty if the file cannot be read or has no matching line.
        String cpuModel = "";

        try {
            BufferedReader reader = new BufferedReader(new FileReader(new File("/proc/cpuinfo")));
            String line;
            while ((line = reader.readLine()) != null) {
                // The match ignores case. Only the first matching line is used, because the loop
                // breaks after it whatever the parsing yields.
                if (line.toLowerCase().contains("hardware")) {
                    String[] array = line.split(":");
                    // A value containing another colon splits into more than two parts and leaves
                    // the model empty.
                    if (array != null && array.length == 2) {
                        if (!array[1].contains(",")) {
                            cpuModel = array[1].trim();
                        } else {
                            // For "Hardware : Vendor, Inc X100" the second part " Inc X100" trims
                            // to "Inc X100", and the leading "Inc" is stripped to give "X100".
                            String[] modelLine = array[1].split(",");
                            if (modelLine.length == 2) {
                                cpuModel = modelLine[1].trim();
                                if (cpuModel.contains("Inc")) {
                                    if (cpuModel.startsWith("Inc")) {
                                        cpuModel = cpuModel.substring(3).trim();
                                    }
                                }
                            } else {
                                // With more than one comma, the whole trimmed value after the
                                // colon is kept.
                                cpuModel = array[1].trim();
                            }
                        }
                    }
                    break;
                }
            }
            reader.close();
        } catch (IOException ignored) {
        }

        return cpuModel;
    }
}
