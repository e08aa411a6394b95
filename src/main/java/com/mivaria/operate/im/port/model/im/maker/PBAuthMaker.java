/*
 * Builds the handshake request. A protobuf header describing the app, device and network is
 * AES-encrypted with plainText's bytes as the key, and plainText itself is RSA-encrypted with the
 * embedded PEM public key, so the request carries both. Any failure is logged and answered with an
 * empty HandshakeReq instead of an exception.
 */
package com.mivaria.operate.im.port.model.im.maker;

import android.os.Build;

import com.google.protobuf.ByteString;
import com.mivaria.operate.im.message.PBThee;
import com.mivaria.operate.im.port.model.im.IMLogger;
import com.mivaria.operate.im.port.model.provider.ImProvider;
import com.mivaria.operate.im.port.model.provider.KProvider;
import com.mivaria.operate.support.App;
import com.mivaria.operate.support.Device;
import com.mivaria.operate.support.security.AES;
import com.mivaria.operate.support.security.RSA;

public class PBAuthMaker implements SimpleMaker<PBThee.HandshakeReq> {
    public final String appId;
    public final String channelId;
    public final String productId;
    public final String tenantId;
    public final String plainText;

    public PBAuthMaker(String appId, String channelId, String productId, String tenantId, String plainText) {
        this.appId = appId;
        this.channelId = channelId;
        this.productId = productId;
        this.tenantId = tenantId;
        this.plainText = plainText;
    }

    @Override
    public PBThee.HandshakeReq make() {
        try {
            PBThee.Header.Builder headerBuilder = PBThee.Header.newBuilder();
            headerBuilder.setAppId(appId).setExtraData(productId).setCustom(tenantId).setOsVersion(channelId).setDeviceId(App.versionName()).setTokenValue(ImProvider.getAppContext().getPackageName()).setSign("").setSdkVersion(Build.VERSION.RELEASE).setAppVersion("1.0.0-SNAPSHOT").setProtocolVersion(16).setTimestamp(ImProvider.currentTimeSeconds()).setPlatform(PBThee.Header.Platform.ANDROID).setNetwork(PBThee.Header.Network.forNumber(Device.networkType().code)).setUid(Build.BRAND).setChannel(Build.MODEL);
            PBThee.Header header = headerBuilder.build();

            // The RSA output goes into encryptedKey and the AES output into encryptedHeader. Both
            // use plainText.getBytes() in the platform default charset, so the two stay in step
            // only while that charset is the same.
            byte[] authorization = RSA.encryptByPublic(this.plainText.getBytes(), RSA.getPemPublicKey(KProvider.publicKey("-----BEGIN PUBLIC KEY-----\nMIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCj4XJd6rE0G6UxtOQFsc+SaM4Y\nU/W0KyhHTZEFyIgR51AHC8D46PHk4SoAAxu0EU5Kxjf+VWVdjgMGQ3gdJnRIR+CV\nJcBrN/W/vmui2BbifcFCno0cq4b7waW4rzs51fgUOttqiGF4ZYbuvhVIwq2QRKaw\nkGG7saNvyELyPFdODQIDAQAB\n-----END PUBLIC KEY-----")));
            byte[] bytes = AES.encrypt(header.toByteArray(), this.plainText.getBytes());

            PBThee.HandshakeReq.Builder builder = PBThee.HandshakeReq.newBuilder();
            builder.setEncryptedKey(ByteString.copyFrom(authorization));
            builder.setEncryptedHeader(ByteString.copyFrom(bytes));
            return builder.build();
        } catch (Exception ex) {
            IMLogger.error("authorize error");
            IMLogger.printException(ex);
        }
        // Reached only after an exception, for example a null plainText. The returned request has
        // neither field set, and callers get no exception to tell it apart from a real one.
        return PBThee.HandshakeReq.newBuilder().build();
    }
}
