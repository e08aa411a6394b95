/*
 * Produces the IM client configuration. load asks a config endpoint for connector nodes and
 * settings, turns the reply into an IMConfig, and stores every field in a preference store tied to
 * the app, tenant, product and channel ids. From the third call of load onward, the stored copy is
 * returned when one exists, and the server is asked only when it does not. fetchCloudConfig sends
 * an AES-encrypted protobuf request and maps the response; saveConfig and loadLocalConfig write
 * and read the same keys, with KEY_CONFIG_EXIST marking a finished save. isExpired checks against
 * the static time of the latest fetch.
 */
package com.mivaria.operate.im.port.model.im.maker;

import android.os.Build;

import com.mivaria.operate.im.message.PBThee;
import com.mivaria.operate.im.port.component.MultiPersist;
import com.mivaria.operate.im.port.component.SimplePref;
import com.mivaria.operate.im.port.model.im.IMConfig;
import com.mivaria.operate.im.port.model.im.IMLogger;
import com.mivaria.operate.im.port.model.provider.ImProvider;
import com.mivaria.operate.im.port.model.provider.KProvider;
import com.mivaria.operate.im.port.model.provider.UrlProvider;
import com.mivaria.operate.im.port.model.report.Report;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.App;
import com.mivaria.operate.support.Device;
import com.mivaria.operate.support.network.ByteArrayRequest;
import com.mivaria.operate.support.security.AES;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

public class CloudConfigMaker extends LoopMaker<IMConfig> {
    /**
     * Preference keys shared by saveConfig and loadLocalConfig; renaming one leaves values already
     * stored under the old name unread.
     */
    private static final String KEY_CONFIG_HEARTBEAT = "CONFIG_HEARTBEAT_KEY";
    private static final String KEY_CONFIG_HEARTBEAT_MAX = "CONFIG_HEARTBEAT_MAX_KEY";
    private static final String KEY_CONFIG_HEARTBEAT_STEP = "CONFIG_HEARTBEAT_STEP_KEY";
    private static final String KEY_CONFIG_EXIST = "CONFIG_EXIST_KEY";
    private static final String KEY_CONFIG_NODES = "CONFIG_NODES_KEY";
    private static final String KEY_CONFIG_BASE_DELAY = "CONFIG_RETRY_BASE_DELAY_KEY";
    private static final String KEY_CONFIG_MIN_DELAY = "CONFIG_RETRY_MIN_DELAY_KEY";
    private static final String KEY_CONFIG_MAX_DELAY = "CONFIG_RETRY_MAX_DELAY_KEY";
    private static final String KEY_CONFIG_FACTOR = "CONFIG_RETRY_FACTOR_KEY";
    private static final String KEY_CONFIG_JITTER = "CONFIG_RETRY_JITTER_KEY";
    private static final String KEY_CONFIG_LAST_UPDATE_TIME = "CONFIG_LAST_UPDATE_TIME_KEY";
    private static final String KEY_CONFIG_CACHE_MAX_AGE = "CONFIG_CACHE_MAX_AGE_KEY";
    private static final String KEY_CONFIG_IS_SYNC_OFFLINE_MESSAGE = "CONFIG_IS_SYNC_OFFLINE_MESSAGE_KEY";
    private static final String KEY_CONFIG_IS_REPORT_ENABLED = "CONFIG_IS_REPORT_ENABLED_KEY";
    private static final String KEY_CONFIG_REPORT_EXCLUDE_FIELDS = "CONFIG_REPORT_EXCLUDE_FIELDS_KEY";
    private static final String KEY_CONFIG_REPORT_OFFLINE_SYNC = "CONFIG_REPORT_OFFLINE_ENABLED_KEY";
    private static final String KEY_CONFIG_REPORT_RUNTIME_LOG_ENABLED = "CONFIG_REPORT_RUNTIME_LOG_ENABLED_KEY";
    private static final String KEY_CONFIG_REPORT_RUNTIME_LOG_EVENT_LEVEL = "CONFIG_REPORT_RUNTIME_LOG_EVENT_LEVEL_KEY";
    private static final String KEY_CONFIG_REPORT_RUNTIME_LOG_INTERVAL = "CONFIG_REPORT_RUNTIME_LOG_INTERVAL_KEY";
    private static final String KEY_CONFIG_REPORT_RUNTIME_LOG_COMPRESS_ENABLED = "CONFIG_REPORT_RUNTIME_LOG_COMPRESS_ENABLED_KEY";
    private static final String KEY_CONFIG_REPORT_RUNTIME_LOG_LIMIT = "CONFIG_REPORT_RUNTIME_LOG_LIMIT_KEY";
    private static final String KEY_CONFIG_RUNTIME_LOG_COMPRESS_MIN_BYTES = "CONFIG_RUNTIME_LOG_COMPRESS_MIN_BYTES_KEY";
    private static final String KEY_CONFIG_SERVICE_STATUS = "CONFIG_SERVICE_STATUS_KEY";

    /**
     * Static, so every instance shares it. It is set at the start of each fetch, before the
     * request, so a failed fetch still moves it; it is zero until the first fetch.
     */
    public static long lastSyncTime = 0L;

    /**
     * Counts calls of load on this instance; nothing in this class resets it.
     */
    public final AtomicInteger attemptCount = new AtomicInteger(0);
    public final String appId;
    public final String appKey;
    public final String tenantId;
    public final String productId;
    public final String channelId;
    public final SimplePref prefs;

    public CloudConfigMaker(
            String appId,
            String appKey,
            String tenantId,
            String productId,
            String channelId
    ) {
        this.appId = appId;
        this.appKey = appKey;
        this.tenantId = tenantId;
        this.productId = productId;
        this.channelId = channelId;
        // The preference store is picked by appId, tenantId, productId and channelId, so each
        // combination keeps its own cached configuration.
        this.prefs = MultiPersist.getInstance(appId, tenantId, productId, channelId).getPref("CONFIG_INFO");
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    /**
     * cacheMaxAge is in seconds. Example: cacheMaxAge 600 and lastSyncTime T make the config
     * expired once the clock passes T + 600000 ms. With cacheMaxAge 0, it is expired as soon as
     * the clock passes lastSyncTime, and before any fetch lastSyncTime is 0.
     */
    public static boolean isExpired(IMConfig configure) {
        long delta = configure.getCacheMaxAge() * 1000L;
        return (lastSyncTime + delta) < System.currentTimeMillis();
    }

    @Override
    public IMConfig load() throws Exception {
        IMLogger.debug("number of request attempts %d", attemptCount.get());
        // The first two calls (count becoming 1 and 2) always go to the server; the third and
        // later ones try the stored copy first. A stored config returned here is not saved again,
        // and a fetch exception propagates without anything being saved.
        if (attemptCount.incrementAndGet() >= 3) {
            IMConfig configure = new IMConfig();
            if (loadLocalConfig(configure)) {
                return configure;
            }
        }

        IMConfig configure = fetchCloudConfig();
        saveConfig(configure);
        return configure;
    }

    public final IMConfig fetchCloudConfig() throws Exception {
        IMLogger.debug("read cloud configuration");
        lastSyncTime = System.currentTimeMillis();
        PBThee.Header.Builder headerBuilder = PBThee.Header.newBuilder();
        Report.debug("===== appId=%s", appId);
        headerBuilder.setAppId(appId).setExtraData(productId).setCustom(channelId).setOsVersion(tenantId).setDeviceId(App.versionName()).setTokenValue(ImProvider.getAppContext().getPackageName()).setSign("").setSdkVersion(Build.VERSION.RELEASE).setAppVersion("1.0.0-SNAPSHOT").setProtocolVersion(16).setTimestamp(ImProvider.currentTimeSeconds()).setPlatform(PBThee.Header.Platform.ANDROID).setNetwork(PBThee.Header.Network.forNumber(Device.networkType().code)).setUid(Build.BRAND).setChannel(Build.MODEL);
        PBThee.Header header = headerBuilder.build();

        PBThee.ConnectorNodeReq.Builder connectorNodeRequest = PBThee.ConnectorNodeReq.newBuilder();
        connectorNodeRequest.setHeader(header);
        // The request bytes are AES-encrypted with appKey's bytes in the platform default charset;
        // appKey must be set, since a null key throws here.
        byte[] requestBytes = AES.encrypt(connectorNodeRequest.build().toByteArray(), this.appKey.getBytes());

        ByteArrayRequest byteArrayRequest = new ByteArrayRequest(UrlProvider.getConfigUrl());
        // Sent as raw octets with the app id header. The reply is a Result wrapper whose data
        // field holds another protobuf message.
        PBThee.Result result = PBThee.Result.parseFrom(byteArrayRequest.body(requestBytes).header("Content-Type", "application/octet-stream").header("App-Id", this.appId).execute().data());
        // A non-zero result code becomes an exception carrying the code and the server message, so
        // load saves nothing for that call.
        if (result.getCode().getNumber() != 0) {
            throw new Exception(String.format("request of configure; code=%d; message=%s", result.getCode().getNumber(), result.getMessage()));
        }
        PBThee.ConnectorNodeResp connectorNodeResponse = PBThee.ConnectorNodeResp.parseFrom(result.getData());
        PBThee.Node linkNode = connectorNodeResponse.getNode();
        PBThee.Config protoBufConfig = connectorNodeResponse.getConfig();

        PBThee.Config.ReportEvent reportEvent = protoBufConfig.getReportEvent();

        // The queue is sized to the number of labels, which are added in the order the response
        // lists them.
        IMConfig.RingQueue linkNodeQueue = new IMConfig.RingQueue(linkNode.getLabelsList().size());
        for (String link : linkNode.getLabelsList()) {
            AlLog.d(link);
            linkNodeQueue.add(link);
        }
        IMConfig configure = new IMConfig();
        configure.setNodes(linkNodeQueue);
        // The minimum retry delay is fixed at 1 instead of being read from the response; the other
        // backoff values come from the node.
        configure.setRetryMinDelay(1);
        configure.setRetryMaxDelay(linkNode.getBackoff().getMaxDelay());
        configure.setRetryBaseDelay(linkNode.getBackoff().getBaseDelay());
        configure.setRetryFactor(linkNode.getBackoff().getFactor());
        configure.setRetryJitter(linkNode.getBackoff().getJitter());
        // Heartbeat, its maximum and its step are read from the node's priority, weight and ttl,
        // and cacheMaxAge from the response code; saveConfig stores them under the heartbeat and
        // cache keys.
        configure.setHeartbeat(linkNode.getPriority());
        configure.setHeartbeatMax(linkNode.getWeight());
        configure.setHeartbeatStep(linkNode.getTtl());
        configure.setLastUpdateTime(protoBufConfig.getTimestamp2());
        configure.setCacheMaxAge(connectorNodeResponse.getCode());
        configure.setSyncOfflineMessage(connectorNodeResponse.getEnabled());

        PBThee.Config.ReportEvent.MessageReceipt messageReceipt = reportEvent.getMessageReceipt();
        configure.setReportEnabled(messageReceipt.getEnabled());
        List<String> excludeFieldList = messageReceipt.getExcludeFieldsList();
        configure.setReportExcludeFields(new HashSet<>(excludeFieldList));
        configure.setReportOfflineEnabled(messageReceipt.getOfflineEnabled());

        PBThee.Config.ReportEvent.RuntimeLog runtimeLog = reportEvent.getRuntimeLog();
        configure.setRuntimeLogEnabled(runtimeLog.getEnabled());
        // Enum fields such as the log level and the service status are kept as their numbers.
        configure.setRuntimeLogEventLevel(runtimeLog.getLevel().getNumber());
        configure.setRuntimeLogInterval(reportEvent.getInterval());
        configure.setRuntimeLogLimit(reportEvent.getLimit());
        configure.setRuntimeLogCompressEnabled(reportEvent.getCompressEnabled());
        // The compress type is set here, but saveConfig stores no key for it, so a config read
        // back by loadLocalConfig keeps the value a new IMConfig starts with.
        configure.setRuntimeLogCompressType(reportEvent.getCompressType());
        configure.setRuntimeLogCompressMinBytes(reportEvent.getCompressMinBytes());
        configure.setServiceStatus(protoBufConfig.getStatus().getNumber());
        return configure;
    }

    public final boolean loadLocalConfig(IMConfig configure) {
        try {
            // Without the flag, no complete save has happened; returning false makes load fetch
            // from the server.
            boolean keyExists = this.prefs.get(KEY_CONFIG_EXIST, false);
            if (!keyExists) {
                return false;
            }

            IMLogger.debug("read local configuration");
            // Each get falls back to its default when that key is absent, for example retry delays
            // of 1, 300 and 3 with factor 1.8 and jitter 0.3, and a heartbeat of 60 up to 240 in
            // steps of 2.
            Set<String> linkNodes = this.prefs.get(KEY_CONFIG_NODES, new HashSet<String>());
            IMConfig.RingQueue linkNodeQueue = new IMConfig.RingQueue(linkNodes.size());
            for (String link : linkNodes) {
                linkNodeQueue.add(link);
            }
            configure.setNodes(linkNodeQueue);
            configure.setRetryMinDelay(this.prefs.get(KEY_CONFIG_MIN_DELAY, 1));
            configure.setRetryMaxDelay(this.prefs.get(KEY_CONFIG_MAX_DELAY, 300));
            configure.setRetryBaseDelay(this.prefs.get(KEY_CONFIG_BASE_DELAY, 3));
            configure.setRetryFactor(this.prefs.get(KEY_CONFIG_FACTOR, 1.8f));
            configure.setRetryJitter(this.prefs.get(KEY_CONFIG_JITTER, 0.3f));
            configure.setHeartbeat(this.prefs.get(KEY_CONFIG_HEARTBEAT, 60.0));
            configure.setHeartbeatMax(this.prefs.get(KEY_CONFIG_HEARTBEAT_MAX, 240.0));
            configure.setHeartbeatStep(this.prefs.get(KEY_CONFIG_HEARTBEAT_STEP, 2.0));
            configure.setLastUpdateTime(this.prefs.get(KEY_CONFIG_LAST_UPDATE_TIME, 0L));
            configure.setCacheMaxAge(this.prefs.get(KEY_CONFIG_CACHE_MAX_AGE, 0));
            configure.setSyncOfflineMessage(this.prefs.get(KEY_CONFIG_IS_SYNC_OFFLINE_MESSAGE, false));
            configure.setReportEnabled(this.prefs.get(KEY_CONFIG_IS_REPORT_ENABLED, false));
            configure.setReportExcludeFields(this.prefs.get(KEY_CONFIG_REPORT_EXCLUDE_FIELDS, KProvider.CONFIG.DEFAULT_EXCLUDE_FIELDS));
            configure.setReportOfflineEnabled(this.prefs.get(KEY_CONFIG_REPORT_OFFLINE_SYNC, false));
            configure.setRuntimeLogEnabled(this.prefs.get(KEY_CONFIG_REPORT_RUNTIME_LOG_ENABLED, false));
            configure.setRuntimeLogEventLevel(this.prefs.get(KEY_CONFIG_REPORT_RUNTIME_LOG_EVENT_LEVEL, 1));
            configure.setRuntimeLogInterval(this.prefs.get(KEY_CONFIG_REPORT_RUNTIME_LOG_INTERVAL, 10_000));
            configure.setRuntimeLogLimit(this.prefs.get(KEY_CONFIG_REPORT_RUNTIME_LOG_LIMIT, 100));
            configure.setRuntimeLogCompressEnabled(this.prefs.get(KEY_CONFIG_REPORT_RUNTIME_LOG_COMPRESS_ENABLED, false));
            configure.setRuntimeLogCompressMinBytes(this.prefs.get(KEY_CONFIG_RUNTIME_LOG_COMPRESS_MIN_BYTES, 1024));
            configure.setServiceStatus(this.prefs.get(KEY_CONFIG_SERVICE_STATUS, 0));
            return true;
        } catch (Exception ex) {
            IMLogger.printException(ex);
        }
        return false;
    }

    public final void saveConfig(IMConfig configure) {
        // Nodes are stored as a set, so duplicate labels collapse to one entry.
        Set<String> nodes = configure.getNodes().toSet();
        this.prefs.put(KEY_CONFIG_NODES, nodes);
        this.prefs.put(KEY_CONFIG_MIN_DELAY, configure.getRetryMinDelay());
        this.prefs.put(KEY_CONFIG_MAX_DELAY, configure.getRetryMaxDelay());
        this.prefs.put(KEY_CONFIG_BASE_DELAY, configure.getRetryBaseDelay());
        this.prefs.put(KEY_CONFIG_FACTOR, configure.getRetryFactor());
        this.prefs.put(KEY_CONFIG_JITTER, configure.getRetryJitter());
        this.prefs.put(KEY_CONFIG_HEARTBEAT, configure.getHeartbeat());
        this.prefs.put(KEY_CONFIG_HEARTBEAT_MAX, configure.getHeartbeatMax());
        this.prefs.put(KEY_CONFIG_HEARTBEAT_STEP, configure.getHeartbeatStep());
        this.prefs.put(KEY_CONFIG_LAST_UPDATE_TIME, configure.getLastUpdateTime());
        this.prefs.put(KEY_CONFIG_CACHE_MAX_AGE, configure.getCacheMaxAge());
        this.prefs.put(KEY_CONFIG_IS_SYNC_OFFLINE_MESSAGE, configure.isSyncOfflineMessage());
        this.prefs.put(KEY_CONFIG_IS_REPORT_ENABLED, configure.isReportEnabled());
        this.prefs.put(KEY_CONFIG_REPORT_EXCLUDE_FIELDS, new HashSet<>(configure.getReportExcludeFields()));
        this.prefs.put(KEY_CONFIG_REPORT_OFFLINE_SYNC, configure.isReportOfflineEnabled());
        this.prefs.put(KEY_CONFIG_REPORT_RUNTIME_LOG_ENABLED, configure.isRuntimeLogEnabled());
        this.prefs.put(KEY_CONFIG_REPORT_RUNTIME_LOG_EVENT_LEVEL, configure.getRuntimeLogEventLevel());
        this.prefs.put(KEY_CONFIG_REPORT_RUNTIME_LOG_INTERVAL, configure.getRuntimeLogInterval());
        this.prefs.put(KEY_CONFIG_REPORT_RUNTIME_LOG_LIMIT, configure.getRuntimeLogLimit());
        this.prefs.put(KEY_CONFIG_REPORT_RUNTIME_LOG_COMPRESS_ENABLED, configure.isRuntimeLogCompressEnabled());
        this.prefs.put(KEY_CONFIG_RUNTIME_LOG_COMPRESS_MIN_BYTES, configure.getRuntimeLogCompressMinBytes());
        this.prefs.put(KEY_CONFIG_SERVICE_STATUS, configure.getServiceStatus());
        // The flag is written last, so it is set only after every other key has been put.
        this.prefs.put(KEY_CONFIG_EXIST, true);
    }

    /**
     * Fields left unset stay null and go straight to the constructor. appId, tenantId, productId
     * and channelId also pick the preference store, and a missing appKey fails later during
     * encryption.
     */
    public static class Builder {
        public String appId;
        public String appKey;
        public String productId;
        public String channelId;
        public String tenantId;

        public Builder withAppId(String appId) {
            this.appId = appId;
            return this;
        }

        public Builder withAppKey(String appKey) {
            this.appKey = appKey;
            return this;
        }

        public Builder withTenantId(String tenantId) {
            this.tenantId = tenantId;
            return this;
        }

        public Builder withProductAndChannel(String productId, String channelId) {
            this.productId = productId;
            this.channelId = channelId;
            return this;
        }

        public CloudConfigMaker build() {
            return new CloudConfigMaker(
                    appId, appKey,
                    tenantId, productId, channelId
            );
        }
    }
}
