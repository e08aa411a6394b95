/*
 * Exercises the report pipeline: Report calls queue work on ReportInstance, which stores receipts
 * and logs through DBManager's managers and uploads them in batches to an ImServer. setUp points
 * ImProvider at the server, rebuilds the database handle and installs a config with reporting on,
 * log level 0 and gzip above 64 bytes, then clears the cached events held by the ReportInstance
 * singleton. drain submits an empty task three times and blocks on each, giving queued work time
 * to finish before the assertions. The second test checks which ImProvider options make it count
 * as configured.
 */
package com.mivaria.operate.im.port.model.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import org.robolectric.RuntimeEnvironment;

import com.google.protobuf.ByteString;
import com.mivaria.operate.im.message.PBThee;
import com.mivaria.operate.im.port.bean.Config;
import com.mivaria.operate.im.port.bean.LogModel;
import com.mivaria.operate.im.port.component.PrefPersist;
import com.mivaria.operate.im.port.model.provider.ImProvider;
import com.mivaria.operate.im.port.model.provider.UrlProvider;
import com.mivaria.operate.im.port.model.report.database.DBManager;
import com.mivaria.operate.im.port.model.report.database.log.LogManager;
import com.mivaria.operate.im.port.model.report.database.receipt.ReceiptManager;
import com.mivaria.stub.im.ImServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ImReportPipelineTest {
    static final String APP_ID = "app-1";
    static final String SECRET = "0123456789abcdef";

    ImServer server;
    Config config = new Config();

    @Before
    public void setUp() throws Exception {
        server = ImServer.start(APP_ID, SECRET);
        UrlProvider.setDomain(server.httpUrl());
        Application app = RuntimeEnvironment.getApplication();
        // the host app's versionName goes into every IM header
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "1.0";
        ImProvider.init(new ImProvider.Options(app).setAppId(APP_ID).setAppSecret(SECRET).setEnv("ONLINE").setExtra("device-1"));
        // Nulling the helper makes init build a new one for this test's application rather than
        // keeping one from an earlier test.
        DBManager.getInstance().helper = null;
        DBManager.getInstance().init(app);
        config.setEnable(true);
        config.setLogLevel(0);
        config.setGzip(true);
        config.setGzipSize(64);
        ReportInstance.getInstance().setConfig(config);
        // ReportInstance is a singleton, so events cached by an earlier test would otherwise end
        // up in this test's batch.
        ReportInstance.getInstance().getCachedEvents().clear();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    static void drain() throws Exception {
        for (int i = 0; i < 3; i++) {
            ReportInstance.getInstance().submit(() -> { }).get();
        }
    }

    @Test
    public void eventsAreStoredInOrderTrimmedAndUploadedInABatch() throws Exception {
        ReceiptManager receipts = DBManager.getInstance().getReceiptManager();
        LogManager logs = DBManager.getInstance().getLogManager();

        // With maxCount 5, ten receipts go over the limit.
        config.setMaxCount(5);
        for (int i = 0; i < 10; i++) {
            Report.reportMessageReceipt(PBThee.Message.newBuilder().setId("m" + i).setBody(ByteString.copyFromUtf8("x")).build(), false);
        }
        drain();
        // All ten receipts are stored even though maxCount is 5; the trimming appears only at the
        // next write, below.
        assertEquals(10, receipts.count());
        for (int i = 0; i < 10; i++) {
            Report.info("log %d", i);
        }
        drain();
        // over maxCount: logs are cleared first, then receipts, before the new batch is written
        assertEquals(0, receipts.count());
        List<LogModel> stored = logs.query(-1);
        assertEquals(10, stored.size());
        // Index 9 holds "log 9", so the logs keep the order in which they were reported.
        assertEquals("log 9", PBThee.RuntimeLogEvent.parseFrom(stored.get(9).getEvent().getData()).getContent().toStringUtf8());

        // The limit is raised so that adding "tail" to the ten stored logs causes no trimming.
        config.setMaxCount(1000);
        Report.info("tail");
        Report.forceUpload();
        drain();
        assertEquals(1, server.reports.size());
        List<PBThee.Event> events = server.reports.get(0).getEventsList();
        // The batch holds the ten logs plus "tail", in order; the receipts were cleared earlier,
        // so none are included.
        assertEquals(11, events.size());
        for (int i = 0; i < 11; i++) {
            String text = PBThee.RuntimeLogEvent.parseFrom(events.get(i).getData()).getContent().toStringUtf8();
            assertEquals(i < 10 ? "log " + i : "tail", text);
        }
        // Uploaded logs are deleted from the database.
        assertEquals(0, logs.count());
        PBThee.Header header = server.reports.get(0).getHeader();
        // The header's osVersion carries the env string given by setEnv, and extra carries the
        // setExtra value.
        assertEquals("ONLINE", header.getOsVersion());
        assertEquals("device-1", header.getExtra());
        // no update time was stored yet: the server's is kept and the config pulled again
        assertEquals(1, PrefPersist.getLong("lastUpdateTime", 0));
        assertNotSame(config, ReportInstance.getInstance().getConfig());
    }

    @Test
    public void providerIsConfiguredOnlyWithContextIdAndSecretAndTheEnvDefaultsToOnline() {
        // Clearing the context alone makes the provider count as not configured.
        ImProvider.setAppContext(null);
        assertTrue(ImProvider.isNotConfigured());
        Application app = RuntimeEnvironment.getApplication();
        // An app id without a secret still leaves it not configured; id plus secret is enough, and
        // with no setEnv the env reads "ONLINE".
        ImProvider.init(new ImProvider.Options(app).setAppId(APP_ID));
        assertTrue(ImProvider.isNotConfigured());
        ImProvider.init(new ImProvider.Options(app).setAppId(APP_ID).setAppSecret(SECRET));
        assertFalse(ImProvider.isNotConfigured());
        assertEquals("ONLINE", ImProvider.getEnv());
    }
}
