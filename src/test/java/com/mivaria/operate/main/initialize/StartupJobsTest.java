package com.mivaria.operate.main.initialize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.Process;

import com.android.volley.DefaultRetryPolicy;
import com.mivaria.operate.api.TheeOperate;
import com.mivaria.operate.api.TheeOptions;
import com.mivaria.operate.dll.DLLImplApk;
import com.mivaria.operate.support.network.NetworkContext;
import com.mivaria.stub.backend.BackendServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProcess;

import java.time.Duration;
import java.util.Arrays;

/**
 * Startup as the example game runs it: game start notice, init refused while running, config retry,
 * upgrade prompt and maintenance notice, each from the back-end stand-in's data.
 */
@RunWith(RobolectricTestRunner.class)
public class StartupJobsTest {
    StartupJobsRig rig;

    @After
    public void close() {
        rig.close();
    }

    @Test
    public void gameStartReachesTheGameToolsHostAndASecondInitWhileInitializingIsRefused() throws Exception {
        DLLImplApk.singleton().hostVersionCode = 0;
        rig = new StartupJobsRig(); // the game's onCreate notifies the start
        assertEquals(183, DLLImplApk.singleton().hostVersionCode);
        long confs = rig.configCalls();

        TheeOptions options = new TheeOptions(BackendServer.GAME_ID, 0);
        TheeOperate.init(rig.game, options, (success, code, message) -> rig.inits.add("first " + success + "/" + code));
        TheeOperate.init(rig.game, options, (success, code, message) -> rig.inits.add("second " + success + "/" + code));
        rig.untilInitAgreeing();
        rig.device.settle();

        assertEquals(Arrays.asList("first true/0"), rig.inits);
        assertEquals(confs + 1, rig.configCalls());
    }

    @Test
    public void withTheNetworkDownTheConfigRetryAsksAgain() throws Exception {
        DefaultRetryPolicy policy = NetworkContext.retryPolicy;
        NetworkContext.retryPolicy = new NetworkContext.FixedRetryPolicy(500, -1, 1f); // time out soon
        try {
            rig = new StartupJobsRig();
            long confs = rig.configCalls();
            rig.server.offline = true;
            rig.init(BackendServer.GAME_ID);
            rig.until(() -> rig.shown("Retry"), "network error dialog");
            assertTrue(rig.inits.isEmpty());

            rig.server.offline = false;
            rig.device.tap("Retry");
            rig.untilInitAgreeing();
            assertEquals(confs + 1, rig.configCalls());
        } finally {
            NetworkContext.retryPolicy = policy;
        }
        assertEquals(Arrays.asList("true/0"), rig.inits);
    }

    @Test
    public void aNewerVersionShowsTheUpgradeDialogAndNextTimeLetsStartupGoOn() throws Exception {
        rig = new StartupJobsRig();
        rig.server.setUpgrade("2.0", 2, false, "apk".getBytes());
        rig.init(BackendServer.GAME_ID);
        rig.until(() -> rig.shown("New version 2.0"), "upgrade dialog");
        assertTrue(rig.inits.isEmpty());

        rig.device.tap("Next time");
        rig.untilInitAgreeing();
        assertEquals(Arrays.asList("true/0"), rig.inits);
    }

    @Test
    public void aForcedUpgradeHasNoNextTimeHoldsStartupAndTwoBacksQuit() throws Exception {
        rig = new StartupJobsRig();
        rig.server.setUpgrade("2.0", 2, true, "apk".getBytes());
        rig.init(BackendServer.GAME_ID);
        rig.until(() -> rig.shown("New version 2.0"), "upgrade dialog");
        assertFalse(rig.shown("Next time"));

        rig.device.back();
        rig.device.settle();
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));
        assertTrue(rig.shown("New version 2.0"));
        rig.device.back();

        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        assertTrue(rig.inits.isEmpty());
    }

    @Test
    public void noNewerVersionShowsNoUpgradeDialog() throws Exception {
        rig = new StartupJobsRig();
        rig.server.setUpgrade("1.0", 1, true, "apk".getBytes()); // the game's own version
        long asks = rig.calls("game-upgrade");
        rig.init(BackendServer.GAME_ID);
        rig.untilInitAgreeing();

        assertEquals(asks + 1, rig.calls("game-upgrade"));
        assertFalse(rig.shown("New version 1.0"));
        assertEquals(Arrays.asList("true/0"), rig.inits);
    }

    @Test
    public void aMaintenanceNoticeShowsAndInitCompletesWhenItIsClosed() throws Exception {
        rig = new StartupJobsRig();
        rig.server.conf.getJSONObject("maintain").put("enabled", true).put("closable", true);
        rig.init(BackendServer.GAME_ID);
        rig.until(() -> rig.shown("thee_ope_id_iv_maintain_close"), "maintenance notice");
        assertEquals("Maintenance", rig.text("thee_id_tv_title"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(rig.inits.isEmpty());

        rig.device.tap("thee_ope_id_iv_maintain_close");
        rig.untilInitAgreeing();
        assertEquals(Arrays.asList("true/0"), rig.inits);
    }
}
