/*
 * Gathers device, app, user and account-state values into one JSON string and wraps it as the
 * single "device" entry of a parameter map for server requests. init should run first: it sets up
 * the vending and channel ids and reads the game version, which is "" and 0 before then.
 * buildCurrentUserInfo takes the UID from the current login entity, or "" when there is none,
 * while buildParamsWithUid uses a UID given by the caller. While OperateProvider is enabled, the
 * JSON stops after the identity, account, vending-id and server-serial fields. When it is
 * disabled, the JSON also carries screen, model, system, ROM, vending-app and network fields.
 */
package com.mivaria.operate.provider;

import android.text.TextUtils;

import com.mivaria.operate.account.LoginEntity;
import com.mivaria.operate.account.UserProvider;
import com.mivaria.operate.anti.AntiController;
import com.mivaria.operate.api.TheeOperate;
import com.mivaria.operate.api.TheeOptions;
import com.mivaria.operate.dll.DLLImplApk;
import com.mivaria.operate.support.AlContext;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.App;
import com.mivaria.operate.support.ChainedMap;
import com.mivaria.operate.support.Device;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.data.TimedDataSync;
import com.mivaria.operate.support.persist.SdkPreference;

import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONStringer;

class DeviceProvider {
    public final String deviceModel = Device.Model;
    public final String systemVersion = Device.SystemVersion;
    public String gameVersion = "";
    public long gameVersionCode = 0L;

    public final NetworkType networkType = new NetworkType();
    public final ChannelIdProvider channelIdProvider = new ChannelIdProvider();
    public final VendingIdsProvider vendingIdsProvider = new VendingIdsProvider();
    public final LocalUdidProvider localUdidProvider = new LocalUdidProvider();

    /**
     * Filled lazily by getScreenResolution and kept from then on.
     */
    public String screenResolution;

    public DeviceProvider() {}

    public void init() {
        vendingIdsProvider.init();
        channelIdProvider.init();

        gameVersion = App.versionName();
        gameVersionCode = App.versionCode();

        // Logs the full device JSON; it is built after the version fields are set, so they appear
        // in it.
        AlLog.v("DeviceProvider had init: %s", buildCurrentUserInfo());
    }

    public void setVendingIds(String ids) {
        vendingIdsProvider.setIds(ids);
    }

    public ChainedMap<String, String> buildParamsWithUid(String uid) {
        return buildDeviceParams(buildUidInfo(uid));
    }

    public ChainedMap<String, String> buildCurrentParams() {
        return buildDeviceParams(buildCurrentUserInfo());
    }

    /**
     * The map holds exactly one entry: key "device" with the JSON text as its value.
     */
    public final ChainedMap<String, String> buildDeviceParams(String deviceInfo) {
        ChainedMap<String, String> params = new ChainedMap<>();
        params.put("device", deviceInfo);

        return params;
    }

    public String getUdid() {
        return localUdidProvider.getUdid();
    }

    public String getVendingId() {
        return vendingIdsProvider.getId();
    }

    public String getDeviceModel() {
        return deviceModel;
    }

    public String getChannelId() {
        return channelIdProvider.getChannelId();
    }

    public Map<String, String> getVendingIdsMap() {
        return vendingIdsProvider.getIdMap();
    }

    public String buildCurrentUserInfo() {
        final LoginEntity entity = OperateProvider.getInstance().getUserProvider().getLoginEntity();
        // With no login entity the UID field is written as an empty string rather than skipped.
        return buildUidInfo(entity == null ? "" : entity.getUid());
    }

    /**
     * buildDeviceInfo returns the object still open; this adds UID and closes it. On a
     * JSONException the result is "{}", so callers get an empty object instead of an exception.
     */
    public final String buildUidInfo(String uid) {
        String deviceInfo;
        try {
            deviceInfo = buildDeviceInfo()
                    .key("UID").value(uid)
                    .endObject()
                    .toString();
        } catch (JSONException e) {
            e.printStackTrace();
            deviceInfo = "{}";
        }
        return deviceInfo;
    }

    /**
     * Returns the JSONStringer with its object still open, so the caller must add any last keys
     * and call endObject.
     */
    public final JSONStringer buildDeviceInfo() throws JSONException {
        final OperateProvider operateProvider = OperateProvider.getInstance();
        final TheeOptions options = TheeOperate.getOptions();

        JSONStringer s = new JSONStringer();

        AntiController antiController = OperateProvider.getInstance().getAntiController();
        boolean builtinMode = DLLImplApk.singleton().isBuiltinMode();
        // Empty in builtin mode, otherwise the loaded DLL's version code as text.
        String dllVersion = (builtinMode ? "" : String.valueOf(DLLImplApk.singleton().getVersionCode()));

        s.object()
                .key("DEVICE_IDENTIFIER").value(getUdid())
                .key("PLATFORM_TYPE").value("Android")
                .key("SDK_VERSION").value(OperateProvider.getSdkVersion())
                .key("GAME_KEY").value(options == null ? "" : options.getGameId())
                .key("GAME_VERSION").value(gameVersion)
                .key("GAME_VERSION_CODE").value(gameVersionCode)
                .key("DLL_VERSION_CODE").value(dllVersion)

                .key("BID").value(AlContext.appContext().getPackageName())
                .key("RUNTIME").value(App.runtime())
                .key("CERT_MD5").value(App.certMd5())

                .key("CANAL_IDENTIFIER").value(getChannelId())
        ;

        // Sent as the string "true" or "false", or "" when no options are set.
        s.key("DEBUG").value(options == null ? "" : String.valueOf(options.isDebugEnabled()));

        // Without an antiController, IS_REAL_NAME is false and both status fields are -1.
        s.key("ACCOUNT").value(operateProvider.getUserProvider().getUserInfo().getAccount())
                .key("IS_REAL_NAME").value(antiController != null && antiController.isRealName())
                .key("ID_CARD_STATUS").value(antiController == null ? -1L : antiController.getIdCardStatus())
                .key("VERIFY_STATUS").value(antiController == null ? -1L : antiController.getVerifyStatus())
                .key("LOGIN_TYPE").value(SdkPreference.get("KEY_LOGIN_SOURCE", ""));

        for (Map.Entry<String, String> entry : operateProvider.getVendingIdsMap().entrySet()) {
            // Vending id keys are upper-cased (in any device language) to match the other keys; if
            // two keys differ only in case, both are written under the same key.
            s.key(entry.getKey().toUpperCase(Locale.ROOT)).value(entry.getValue());
        }

        // SERVER_SERIAL is written only when a non-empty serial is available.
        String serverSerial = "";
        UserProvider userProvider = operateProvider.getUserProvider();
        if (userProvider != null) {
            serverSerial = userProvider.getServerSerial();
        }
        if (!TextUtils.isEmpty(serverSerial)) {
            s.key("SERVER_SERIAL").value(serverSerial);
        }

        // While the SDK is enabled the object ends here, without the hardware and network fields
        // below.
        if (operateProvider.isEnabled()) {
            return s;
        }

        // DEVICE_MODEL_VERSION and SYSTEM_VERSION both come from Device.SystemVersion, since
        // systemVersion is initialized from it.
        s.key("SCREEN_RESOLUTION").value(getScreenResolution())
                .key("DEVICE_MODEL").value(deviceModel)
                .key("DEVICE_MODEL_VERSION").value(systemVersion)
                .key("SYSTEM_VERSION").value(Device.SystemVersion)
                .key("ROM_TYPE").value(Device.romType())
                .key("VENDING_VERSION").value(App.vendingAppVersionNameCache())
                .key("NETWORK_TYPE").value(networkType.get());

        return s;
    }

    /**
     * Example: a 1080 by 2340 screen gives "1080*2340". The value is computed once and then
     * reused.
     */
    public final String getScreenResolution() {
        if (null == screenResolution) {
            screenResolution = Res.screenWidth() + "*" + Res.screenHeight();
        }
        return screenResolution;
    }

    /**
     * load reads the name of the current network type; when it is called again is governed by
     * TimedDataSync, which gets 60000L here.
     */
    public static class NetworkType extends TimedDataSync<String> {
        public NetworkType() {
            super(60000L);
        }

        @Override
        public String load() {
            return Device.networkType().name;
        }
    }
}
