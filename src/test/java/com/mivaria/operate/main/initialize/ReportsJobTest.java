/*
 * Tests of what init reports to BackendServer: app-state actions and events, and a crash that
 * CrashInterceptor writes to disk and uploads on the next CrashInterceptor.init. sampleEverySecond
 * starts a rig and shortens the server's timers before each test, and close stops the rig after
 * it. actions(from) maps the server's action records from that index on to their action names.
 */
package com.mivaria.operate.main.initialize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.mivaria.operate.GameRig;
import com.mivaria.operate.support.AlContext;
import com.mivaria.operate.support.crash.CrashInterceptor;
import com.mivaria.stub.backend.BackendServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;
import java.util.stream.Collectors;

/**
 * App-state actions and heartbeat, event tracking and crash upload, as they reach the back-end
 * stand-in after the example game's init. The stand-in's config is set to sample every second and
 * beat every 2 seconds.
 */
@RunWith(RobolectricTestRunner.class)
public class ReportsJobTest {
    GameRig rig;
    BackendServer server;

    @Before
    public void sampleEverySecond() throws Exception {
        rig = GameRig.start();
        server = GameRig.server;
        server.conf.getJSONObject("statistics").put("foreground_tick", 0).put("period", 1);
        server.conf.getJSONObject("report").put("interval", 2);
    }

    @After
    public void close() {
        GameRig.stop();
    }

    @Test
    public void launchHeartbeatBackgroundForegroundAndEventsReachTheStandIn() throws Exception {
        // Actions recorded before init are skipped, so get(0) below is the first action of this
        // launch.
        int before = server.actions.size();
        rig.init();
        rig.await(() -> actions(before).contains("APP_HEARTBEAT"));
        assertEquals("APP_DID_FINISH_LAUNCHING", actions(before).get(0));

        // Going to the background posts APP_WILL_RESIGN_ACTIVE, and coming back posts
        // APP_DID_BECOME_ACTIVE.
        GameRig.setForeground(false);
        rig.await(() -> actions(before).contains("APP_WILL_RESIGN_ACTIVE"));
        GameRig.setForeground(true);
        rig.await(() -> actions(before).contains("APP_DID_BECOME_ACTIVE"));

        assertTrue(server.events.stream().anyMatch(e -> "$AppStart".equals(e.get("event"))));
    }

    @Test
    public void aCrashInSdkCodeIsUploadedAtTheNextStart() throws Exception {
        long uploads = GameRig.calls("report-crash");
        rig.init();
        // The default handler set up by init is a CrashInterceptor, and its crashDir is where
        // crash files are written.
        String dir = ((CrashInterceptor) Thread.getDefaultUncaughtExceptionHandler()).crashDir;
        RuntimeException crash = new RuntimeException("broken on purpose");
        // The single frame lies in the com.mivaria.operate package, which matches the SDK-code
        // case this test covers.
        crash.setStackTrace(new StackTraceElement[]{new StackTraceElement("com.mivaria.operate.Game", "play", "Game.java", 7)});
        // A new interceptor on the same dir writes the crash as exactly one file.
        new CrashInterceptor(dir, null).uncaughtException(Thread.currentThread(), crash);
        assertEquals(1, new File(dir).list().length);

        CrashInterceptor.init(); // what AlContext.init does when the game starts again
        // The wait ends when one more upload has reached the server and the crash dir is empty
        // again.
        rig.await(() -> GameRig.calls("report-crash") == uploads + 1 && new File(dir).list().length == 0);

        // reduce keeps the last matching call, which is the upload just made.
        BackendServer.Call upload = server.calls.stream().filter(c -> c.endpoint.equals("report-crash")).reduce((a, b) -> b).get();
        assertEquals(BackendServer.GAME_ID, upload.p("app_game_key"));
        assertTrue(upload.p("error_msg").contains("broken on purpose"));
        assertEquals(AlContext.appContext().getPackageName(), upload.p("app_pkg_name"));
    }

    /** The actions posted since the first few. */
    List<String> actions(int from) {
        return server.actions.subList(from, server.actions.size()).stream().map(a -> a.get("action")).collect(Collectors.toList());
    }
}
