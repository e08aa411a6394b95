/*
 * Pulls the reporting configuration from the server and hands it to Report.init. run builds a
 * protobuf header from ImProvider, app and device values, serializes it in a ConnectorNodeReq,
 * encrypts that with the app secret and posts it to the config URL. The reply must pass two
 * checks, transport success and then a Result code of SUCCESS, before the ConnectorNodeResp inside
 * it is unpacked. Values from the returned Config and its ReportEvent, MessageReceipt and
 * RuntimeLog parts are copied into a Config bean, and any exception after the header is built ends
 * the run with nothing applied.
 */
package com.mivaria.operate.im.port.model.report.task;

import android.content.Context;
import android.os.Build;

import com.mivaria.operate.im.message.PBThee;
import com.mivaria.operate.im.port.bean.Config;
import com.mivaria.operate.im.port.model.provider.ImProvider;
import com.mivaria.operate.im.port.model.provider.UrlProvider;
import com.mivaria.operate.im.port.model.report.Report;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.App;
import com.mivaria.operate.support.Device;
import com.mivaria.operate.support.network.ByteArrayRequest;
import com.mivaria.operate.support.network.Response;
import com.mivaria.operate.support.security.AES;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ReportConfTask implements Runnable {

  public ReportConfTask() {
  }

  @Override
  public void run() {
    // Without an application context there is nothing to send, so the task ends without making a
    // request.
    Context context = ImProvider.getAppContext();
    if (context == null) {
      return;
    }

    PBThee.Header.Builder header = PBThee.Header.newBuilder();
    // The header field order and values are sent as they stand.
    header.setAppId(ImProvider.getAppId())
        .setDeviceId(App.versionName())
        .setTokenValue(context.getPackageName())
        .setSign("")
        .setSdkVersion(Build.VERSION.RELEASE)
        .setAppVersion("1.0.0-SNAPSHOT")
        .setExtraData(ImProvider.getUid())
        .setCustom(ImProvider.getToken())
        .setOsVersion(ImProvider.getEnv())
        .setTimestamp(ImProvider.currentTimeSeconds())
        .setProtocolVersion(16)
        .setExtra(ImProvider.getExtra())
        .setPlatform(PBThee.Header.Platform.ANDROID)
        .setNetwork(PBThee.Header.Network.forNumber(Device.networkType().code))
        .setUid(Build.BRAND)
        .setChannel(Build.MODEL);

    PBThee.ConnectorNodeReq.Builder builder = PBThee.ConnectorNodeReq.newBuilder();
    builder.setHeader(header.build());

    PBThee.ConnectorNodeReq req = builder.build();

    try {
      byte[] data = req.toByteArray();

      // Only the encrypted bytes go in the body, keyed by the app secret's bytes, with App-Id sent
      // beside them as a plain header.
      byte[] raw = AES.encrypt(data, ImProvider.getAppSecret().getBytes());

      Response ret =
          new ByteArrayRequest(UrlProvider.getConfigUrl())
              .body(raw)
              .header("Content-Type", "application/octet-stream")
              .header("App-Id", ImProvider.getAppId())
              .execute();

      // A failed HTTP call and a non-SUCCESS Result code both log and return without calling
      // Report.init, so whatever config was set earlier is not replaced.
      if (!ret.success()) {
        AlLog.e("pull config fail cause by %s", ret);
        return;
      }

      PBThee.Result result = PBThee.Result.parseFrom(ret.data());
      if (result.getCode() != PBThee.Code.SUCCESS) {
        AlLog.e("pull config fail code is %s", result.getCode());
        return;
      }
      // Result.data carries a second serialized message, the ConnectorNodeResp, which holds the
      // Config.
      PBThee.ConnectorNodeResp resp = PBThee.ConnectorNodeResp.parseFrom(result.getData());
      PBThee.Config config = resp.getConfig();

      // Protobuf getters return default instances for absent sub-messages, so a reply without
      // reportEvent yields zeros and false here rather than null.
      PBThee.Config.ReportEvent reportEvent = config.getReportEvent();
      PBThee.Config.ReportEvent.MessageReceipt receipt = reportEvent.getMessageReceipt();
      PBThee.Config.ReportEvent.RuntimeLog runtimeLog = reportEvent.getRuntimeLog();

      Config configProxy = new Config();
      configProxy.setEnable(config.getEnable());

      configProxy.setLogEnable(runtimeLog.getEnabled());
      // The log level is stored as its enum number, not as the enum value itself.
      configProxy.setLogLevel(runtimeLog.getLevel().getNumber());


      configProxy.setReportInterval(reportEvent.getInterval());
      configProxy.setBatchSize(reportEvent.getBatchSize());
      configProxy.setMaxCount(reportEvent.getMaxCount());
      configProxy.setGzip(reportEvent.getGzip());
      configProxy.setGzipSize(reportEvent.getGzipSize());

      configProxy.setReceiptEnable(receipt.getEnabled());
      configProxy.setReceiptMaxCount(receipt.getMaxCount());
      List<String> fields = receipt.getExcludeFieldsList();
      // The set removes duplicate field names.
      Set<String> set = new HashSet<>(fields);
      configProxy.setExcludeFields(set);
      // Report.init gets the bean only after every value has been set, so it never sees a
      // half-filled config.
      Report.init(configProxy);
    } catch (Exception ignore) {

    }
  }
}
