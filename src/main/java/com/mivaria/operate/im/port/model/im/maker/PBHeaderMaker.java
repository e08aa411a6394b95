/*
 * Builds a fresh protobuf header from the four ids given at construction, plus app, package, OS,
 * device and current network values read on each call.
 */
package com.mivaria.operate.im.port.model.im.maker;

import android.os.Build;

import com.mivaria.operate.im.message.PBThee;
import com.mivaria.operate.im.port.model.provider.ImProvider;
import com.mivaria.operate.support.App;
import com.mivaria.operate.support.Device;

public class PBHeaderMaker implements SimpleMaker<PBThee.Header> {
    public final String appId;
    public final String channelId;
    public final String tenantId;
    public final String productId;

    public PBHeaderMaker(
            String appId, String channelId,
            String tenantId, String productId) {
        this.appId = appId;
        this.channelId = channelId;
        this.tenantId = tenantId;
        this.productId = productId;
    }

    /**
     * Timestamp and network type are read on every make, so each header shows the moment it was
     * built; a header kept and reused keeps its old timestamp.
     */
    @Override
    public PBThee.Header make() {
        PBThee.Header.Builder builder = PBThee.Header.newBuilder();
        return builder.setAppId(this.appId)
                .setOsVersion(this.channelId)
                .setExtraData(this.tenantId)
                .setCustom(this.productId)
                .setDeviceId(App.versionName())
                .setTokenValue(ImProvider.getAppContext().getPackageName())
                .setSign("")
                .setSdkVersion(Build.VERSION.RELEASE)
                .setAppVersion("1.0.0-SNAPSHOT")
                .setProtocolVersion(16)
                .setTimestamp(ImProvider.currentTimeSeconds())
                .setPlatform(PBThee.Header.Platform.ANDROID)
                .setNetwork(PBThee.Header.Network.forNumber(Device.networkType().code))
                .setUid(Build.BRAND)
                .setChannel(Build.MODEL)
                .build();
    }
}
