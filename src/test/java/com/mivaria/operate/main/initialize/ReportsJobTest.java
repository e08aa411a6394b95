package com.mivaria.operate.main.initialize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Process;

import com.mivaria.operate.support.AlContext;
import com.mivaria.operate.support.crash.CrashInterceptor;
import com.mivaria.stub.backend.BackendServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

/**
 * App-state actions and heartbeat, event tracking and crash upload, as they reach the back-end
 * stand-in after the example game's init. The stand-in's config is set to sample every second and
 * beat every 2 seconds.
 */
@RunWith(RobolectricTestRunner.class)
public class ReportsJobTest {
    StartupJobsRig rig;
    BackendServer server;

    @Before
    public void sampleEverySecond() throws Exception {
        rig = new StartupJobsRig();
        server = rig.server;
        server.conf.getJSONObject("statistics").put("foreground_tick", 0).put("period", 1);
        server.conf.getJSONObject("report").put("interval", 2);
    }

    @After
    public void close() {
        rig.close();
    }

    @Test
    public void launchHeartbeatBackgroundForegroundAndEventsReachTheStandIn() throws Exception {
        int before = server.actions.size();
        rig.initToSuccess();
        rig.until(() -> actions(before).contains("APP_HEARTBEAT"), "heartbeat");
        assertEquals("APP_DID_FINISH_LAUNCHING", actions(before).get(0));

        setForeground(false);
        rig.until(() -> actions(before).contains("APP_WILL_RESIGN_ACTIVE"), "background action");
        setForeground(true);
        rig.until(() -> actions(before).contains("APP_DID_BECOME_ACTIVE"), "foreground action");

        assertTrue(server.events.stream().anyMatch(e -> "$AppStart".equals(e.get("event"))));
    }

    @Test
    public void aCrashInSdkCodeIsUploadedAtTheNextStart() throws Exception {
        long uploads = rig.calls("report-crash");
        rig.initToSuccess();
        String dir = ((CrashInterceptor) Thread.getDefaultUncaughtExceptionHandler()).crashDir;
        RuntimeException crash = new RuntimeException("broken on purpose");
        crash.setStackTrace(new StackTraceElement[]{new StackTraceElement("com.mivaria.operate.Game", "play", "Game.java", 7)});
        new CrashInterceptor(dir, null).uncaughtException(Thread.currentThread(), crash);
        assertEquals(1, new File(dir).list().length);

        CrashInterceptor.init(); // what AlContext.init does when the game starts again
        rig.until(() -> rig.calls("report-crash") == uploads + 1 && new File(dir).list().length == 0, "crash upload");

        BackendServer.Call upload = server.calls.stream().filter(c -> c.endpoint.equals("report-crash")).reduce((a, b) -> b).get();
        assertEquals(BackendServer.GAME_ID, upload.p("app_game_key"));
        assertTrue(upload.p("error_msg").contains("broken on purpose"));
        assertEquals(AlContext.appContext().getPackageName(), upload.p("app_pkg_name"));
    }

    /** The actions posted since the first few. */
    List<String> actions(int from) {
        return server.actions.subList(from, server.actions.size()).stream().map(a -> a.get("action")).collect(Collectors.toList());
    }

    /** What the system reports for this process when the game goes to the background and back. */
    static void setForeground(boolean foreground) {
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo(
                RuntimeEnvironment.getApplication().getPackageName(), Process.myPid(), null);
        info.importance = foreground ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                : ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        ActivityManager am = (ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(am).setProcesses(Collections.singletonList(info));
    }
}
