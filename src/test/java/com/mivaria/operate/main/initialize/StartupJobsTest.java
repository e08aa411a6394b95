/*
 * Startup tests run through GameRig against BackendServer. They cover the game-start notice, a
 * second init during the first, the config retry dialog with the network off, the upgrade dialog,
 * the maintenance notice and a resumed upgrade download. Most tests call initOnly, wait for a
 * dialog, act on it, and then wait with untilInitAgreeing for init to finish. configCalls counts
 * plain conf requests so a test can check that exactly one more was sent.
 */
package com.mivaria.operate.main.initialize;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.Process;

import com.android.volley.DefaultRetryPolicy;
import com.mivaria.operate.GameRig;
import com.mivaria.operate.api.TheeOperate;
import com.mivaria.operate.api.TheeOptions;
import com.mivaria.operate.dll.DLLImplApk;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.support.AlContext;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.download.TaskDownload;
import com.mivaria.operate.support.network.NetworkContext;
import com.mivaria.stub.backend.BackendServer;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

/**
 * Startup as the example game runs it: game start notice, init refused while running, config retry,
 * upgrade prompt and maintenance notice, each from the back-end stand-in's data.
 */
@RunWith(RobolectricTestRunner.class)
public class StartupJobsTest {
    GameRig rig;

    @After
    public void close() {
        GameRig.stop();
    }

    @Test
    public void gameStartReachesTheGameToolsHostAndASecondInitWhileInitializingIsRefused() throws Exception {
        // Zeroing hostVersionCode first shows that GameRig.start sets it, to 183.
        DLLImplApk.singleton().hostVersionCode = 0;
        rig = GameRig.start(); // the game's onCreate notifies the start
        assertEquals(183, DLLImplApk.singleton().hostVersionCode);
        long confs = configCalls();

        TheeOptions options = new TheeOptions(BackendServer.GAME_ID, 0);
        // Two inits back to back: only the first callback is heard and only one conf request is
        // sent.
        TheeOperate.init(rig.game, options, (success, code, message) -> rig.heard.add("init " + success + " " + code + " first"));
        TheeOperate.init(rig.game, options, (success, code, message) -> rig.heard.add("init " + success + " " + code + " second"));
        rig.untilInitAgreeing();
        rig.settle();

        assertEquals(Arrays.asList("init true 0 first"), rig.heard);
        assertEquals(confs + 1, configCalls());
    }

    @Test
    public void withTheNetworkDownTheConfigRetryAsksAgain() throws Exception {
        DefaultRetryPolicy policy = NetworkContext.retryPolicy;
        // A 500 ms timeout with the server offline makes the conf request fail soon enough to
        // bring up Retry; finally restores the old policy for other tests.
        NetworkContext.retryPolicy = new NetworkContext.FixedRetryPolicy(500, -1, 1f); // time out soon
        try {
            rig = GameRig.start();
            long confs = configCalls();
            GameRig.server.offline = true;
            rig.initOnly(BackendServer.GAME_ID);
            rig.await(() -> rig.shown("Retry"));
            // Nothing is heard while the Retry dialog is up.
            assertTrue(rig.heard.isEmpty());

            GameRig.server.offline = false;
            rig.device.tap("Retry");
            rig.untilInitAgreeing();
            // After Retry, exactly one more conf request has been answered.
            assertEquals(confs + 1, configCalls());
        } finally {
            NetworkContext.retryPolicy = policy;
        }
        assertEquals(Arrays.asList("init true 0"), rig.heard);
    }

    @Test
    public void aRetryWhileTheNetworkIsStillDownLeavesOneDialog() throws Exception {
        DefaultRetryPolicy policy = NetworkContext.retryPolicy;
        NetworkContext.retryPolicy = new NetworkContext.FixedRetryPolicy(500, -1, 1f); // time out soon
        try {
            rig = GameRig.start();
            OperateProvider.getInstance().configProvider.lastRetryTime = 0; // a new process
            GameRig.server.offline = true;
            rig.initOnly(BackendServer.GAME_ID);
            rig.await(() -> rig.shown("Retry"));
            // A Retry while still offline fails again and brings the Retry dialog back.
            rig.device.tap("Retry");
            rig.settle();
            rig.await(() -> rig.shown("Retry"));

            GameRig.server.offline = false;
            OperateProvider.getInstance().configProvider.lastRetryTime = 0; // no wait for the retry's 5 s
            rig.device.tap("Retry");
            rig.untilInitAgreeing();
            // After the last Retry no Retry dialog is left, so the repeated failure did not leave
            // a second dialog behind.
            assertFalse(rig.shown("Retry"));
        } finally {
            NetworkContext.retryPolicy = policy;
        }
    }

    @Test
    public void aNewerVersionShowsTheUpgradeDialogAndNextTimeLetsStartupGoOn() throws Exception {
        rig = GameRig.start();
        // Version 2 is above the game's own 1, and false marks the upgrade as optional, so Next
        // time is offered.
        GameRig.server.setUpgrade("2.0", 2, false, "apk".getBytes());
        rig.initOnly(BackendServer.GAME_ID);
        rig.await(() -> rig.shown("New version 2.0"));
        // Init is held while the prompt is up.
        assertTrue(rig.heard.isEmpty());

        rig.device.tap("Next time");
        rig.untilInitAgreeing();
        assertEquals(Arrays.asList("init true 0"), rig.heard);
    }

    @Test
    public void aForcedUpgradeHasNoNextTimeHoldsStartupAndTwoBacksQuit() throws Exception {
        rig = GameRig.start();
        GameRig.server.setUpgrade("2.0", 2, true, "apk".getBytes());
        rig.initOnly(BackendServer.GAME_ID);
        rig.await(() -> rig.shown("New version 2.0"));
        assertFalse(rig.shown("Next time"));

        // The first back press keeps both the forced dialog and the process; the second kills the
        // process, and init never reports.
        rig.device.back();
        rig.settle();
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));
        assertTrue(rig.shown("New version 2.0"));
        rig.device.back();

        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        assertTrue(rig.heard.isEmpty());
    }

    @Test
    public void noNewerVersionShowsNoUpgradeDialog() throws Exception {
        rig = GameRig.start();
        GameRig.server.setUpgrade("1.0", 1, true, "apk".getBytes()); // the game's own version
        long asks = GameRig.calls("game-upgrade");
        rig.initOnly(BackendServer.GAME_ID);
        rig.untilInitAgreeing();

        // The upgrade check still runs once, but the same version shows no dialog.
        assertEquals(asks + 1, GameRig.calls("game-upgrade"));
        assertFalse(rig.shown("New version 1.0"));
        assertEquals(Arrays.asList("init true 0"), rig.heard);
    }

    @Test
    public void aMaintenanceNoticeShowsAndInitCompletesWhenItIsClosed() throws Exception {
        rig = GameRig.start();
        // enabled puts up the notice, and closable gives it a close button.
        GameRig.server.conf.getJSONObject("maintain").put("enabled", true).put("closable", true);
        rig.initOnly(BackendServer.GAME_ID);
        rig.await(() -> rig.shown("thee_ope_id_iv_maintain_close"));
        assertEquals("Maintenance", rig.text("thee_id_tv_title"));
        // Even after 5 s the notice holds init back; closing it lets init finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(rig.heard.isEmpty());

        rig.device.tap("thee_ope_id_iv_maintain_close");
        rig.untilInitAgreeing();
        assertEquals(Arrays.asList("init true 0"), rig.heard);
    }

    /** An upgrade download resumed from a server that ignores Range keeps only the whole file it sends. */
    @Test
    public void aResumedDownloadAnsweredWithTheWholeFileKeepsOnlyIt() throws Exception {
        // The download runs without a rig, so AlContext is set up here directly.
        AlContext.init(new AlContext.Options(RuntimeEnvironment.getApplication()));
        byte[] apk = "apk 2.0".getBytes();
        // A local server on a free port answers every request with 200 and the full file, whatever
        // Range is asked; HEAD gets the headers only.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/2.apk", exchange -> {
            boolean head = exchange.getRequestMethod().equals("HEAD");
            exchange.getResponseHeaders().set("Content-Length", String.valueOf(apk.length));
            exchange.sendResponseHeaders(200, head ? -1 : apk.length);
            exchange.getResponseBody().write(head ? new byte[0] : apk);
            exchange.close();
        });
        server.start();
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "2.apk");
        Files.write(file.toPath(), "apk".getBytes()); // the part an earlier try left
        // doInBackground runs on the test thread. The 3 bytes already on disk must be dropped
        // rather than kept in front, so the file ends up as the 7 bytes sent and not as 10.
        AlResult<Void> result = new TaskDownload(null).doInBackground(
                "http://127.0.0.1:" + server.getAddress().getPort() + "/2.apk", file.getPath());
        server.stop(0);
        assertTrue(result.toString(), result.success());
        assertArrayEquals(apk, Files.readAllBytes(file.toPath()));
    }

    /** How many config requests (conf without a func) the stand-in has answered. */
    static long configCalls() {
        // Filtering on an empty func leaves out conf calls made for a named func.
        return GameRig.server.calls.stream().filter(c -> c.endpoint.equals("conf") && c.p("func").isEmpty()).count();
    }
}
