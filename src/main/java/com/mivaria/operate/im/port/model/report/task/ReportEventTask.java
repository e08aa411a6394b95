/*
 * Sends a batch of events to the report URL and, when the server reports a newer update time,
 * queues a config refresh. run wraps the events and a header in a ReportReq, gzips the serialized
 * bytes when the config asks for it, encrypts them with the app secret and posts them, marking
 * compression with a Content-Encoding header. The update time in the reply is compared with the
 * last one saved in PrefPersist to decide whether to schedule ReportConfTask. Any exception is
 * caught and only logged, so this task never resends the batch itself.
 */
package com.mivaria.operate.im.port.model.report.task;

import android.content.Context;
import android.os.Build;

import com.mivaria.operate.im.message.PBThee;
import com.mivaria.operate.im.port.component.PrefPersist;
import com.mivaria.operate.im.port.model.provider.ImProvider;
import com.mivaria.operate.im.port.model.provider.UrlProvider;
import com.mivaria.operate.im.port.model.report.ReportHelper;
import com.mivaria.operate.im.port.model.report.ReportInstance;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.App;
import com.mivaria.operate.support.Device;
import com.mivaria.operate.support.network.ByteArrayRequest;
import com.mivaria.operate.support.network.Response;
import com.mivaria.operate.support.security.AES;

import java.util.List;

public class ReportEventTask implements Runnable {

  /**
   * The constructor keeps the caller's list itself, so any change the caller makes before run
   * executes reaches the request.
   */
  public final List<PBThee.Event> events;

  public ReportEventTask(List<PBThee.Event> list) {
    this.events = list;
  }

  @Override
  public void run() {
    try {
      Context context = ImProvider.getAppContext();
      // A missing context or an empty or null batch sends nothing.
      if (context == null || events == null || events.size() == 0) {
        return;
      }

      PBThee.Header.Builder header = PBThee.Header.newBuilder();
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

      PBThee.ReportReq.Builder builder = PBThee.ReportReq.newBuilder();
      builder.setHeader(header);
      builder.addAllEvents(events);

      byte[] data = builder.build().toByteArray();

      // Compression needs gzip turned on and a payload longer than gzipSize; with gzipSize 1024, a
      // 3000-byte request is compressed and an 800-byte one is sent as it is.
      boolean isGzip = ReportInstance.getInstance().getConfig().isGzip() && ReportInstance.getInstance().getConfig()
          .getGzipSize() < data.length;
      // len keeps the uncompressed length for the log line below, because data may be replaced by
      // its gzip form.
      int len = data.length;
      int size = events.size();
      if (isGzip) {
        data = ReportHelper.gzip(data);
      }

      // Compression runs before encryption, so the gzip header describes the payload inside the
      // encrypted body.
      byte[] raw = AES.encrypt(data, ImProvider.getAppSecret().getBytes());
      ByteArrayRequest byteArrayRequest = new ByteArrayRequest(UrlProvider.getReportUrl())
          .body(raw)
          .header("Content-Type", "application/octet-stream")
          .header("App-Id", ImProvider.getAppId());

      if (isGzip) {
        byteArrayRequest.header("Content-Encoding", "gzip");
      }
      Response ret = byteArrayRequest.execute();

      if (!ret.success()) {
        AlLog.d("report event fail cause by %s", ret);
        return;
      }
      // A transport failure or a non-SUCCESS Result returns early, so the saved update time stays
      // unchanged and no refresh is queued.
      PBThee.Result result = PBThee.Result.parseFrom(ret.data());
      if (result.getCode() != PBThee.Code.SUCCESS) {
        AlLog.d("report event fail code is %s", result.getCode());
        return;
      }

      PBThee.ReportResp resp = PBThee.ReportResp.parseFrom(result.getData());

      long serviceTime = resp.getUpdateTime();
      //本地时间小于服务端时间时需要重新拉取config
      long localTime = PrefPersist.getLong("lastUpdateTime", 0L);
      // The new time is saved before the refresh is queued, so later replies carrying the same
      // time do not queue it again; a saved 0 and a server time of 500 store 500 and pull the
      // config once.
      if (localTime < serviceTime) {
        PrefPersist.putLong("lastUpdateTime", serviceTime);
        //拉取最新的configuration
        ReportInstance.getInstance().execute(new ReportConfTask());
      }

      AlLog.d("report event --> eventLen=%s,size=%s,needGzip=%s,zipSize=%s,successful;serviceTime=%s,localTime=%s", size, len, isGzip, data.length, serviceTime, localTime);
    } catch (Exception ignore) {
      AlLog.d("report event fail");
    }
  }
}
