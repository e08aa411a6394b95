package com.mivaria.operate.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.os.Process;

import com.mivaria.operate.api.TheeOperate;
import com.mivaria.operate.im.port.control.service.HostService;
import com.mivaria.operate.im.port.model.provider.KProvider;
import com.mivaria.operate.im.port.model.provider.UrlProvider;
import com.mivaria.operate.main.initialize.StartupJobsRig;
import com.mivaria.stub.im.ImServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Quit with the stand-in's exit popup, and exit, as the example game calls them after init. */
@RunWith(RobolectricTestRunner.class)
public class QuitExitJobTest {
    StartupJobsRig rig;
    /** What the game heard, and whether the process had been quit by then. */
    final List<String> quits = new CopyOnWriteArrayList<>();

    @Before
    public void init() throws Exception {
        rig = new StartupJobsRig();
    }

    @After
    public void close() {
        rig.close();
    }

    void quit() throws Exception {
        TheeOperate.quitGame(rig.game, quit -> quits.add(quit + (ShadowProcess.wasKilled(Process.myPid()) ? " after exit" : "")));
        rig.until(() -> rig.shown("Leave the game?"), "exit popup");
    }

    @Test
    public void quitExitsTheGameThenTellsIt() throws Exception {
        rig.initToSuccess();
        quit();
        rig.device.tap("Quit");
        assertTrue(quits.isEmpty());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(Arrays.asList("true after exit"), quits);
    }

    @Test
    public void keepPlayingAndCloseLeaveThePlayerInTheGame() throws Exception {
        rig.initToSuccess();
        long asks = rig.calls("game-exitPopup");
        quit();
        rig.device.tap("Keep playing");
        quit();
        rig.device.tap("thee_ope_quit_dialog_iv_close");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        assertEquals(Arrays.asList("false", "false"), quits);
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));
        assertEquals(asks + 1, rig.calls("game-exitPopup")); // asked once, then kept
    }

    @Test
    public void anotherButtonFunctionOpensTheStoreApp() throws Exception {
        rig.server.texts.getJSONObject("exit_popup").put("right_button", new org.json.JSONObject().put("name", "More games").put("func", "vending"));
        ComponentName store = new ComponentName("com.ssbq.vending", "com.ssbq.vending.Main");
        PackageInfo info = new PackageInfo();
        info.packageName = store.getPackageName();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).installPackage(info);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(store);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(store, launcher);
        rig.initToSuccess();
        quit();

        rig.device.tap("More games");

        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals("com.ssbq.vending", started.getPackage());
        assertEquals(Arrays.asList("false"), quits);
    }

    @Test
    public void exitDisconnectsImStopsTheHostServiceAndQuitsTheProcess() throws Exception {
        ImServer im = ImServer.start("example-im", "example-im-key16");
        try {
            UrlProvider.setDomain(im.httpUrl());
            KProvider.setPublicKey(im.publicKeyPem());
            rig.server.conf.getJSONObject("im").put("enabled", true).put("app_key", "example-im").put("app_secret", "example-im-key16");
            rig.initToSuccess();
            rig.loginBySms("13800138009");
            rig.until(() -> !im.online.isEmpty(), "IM connection");

            TheeOperate.exit(rig.game);
            rig.until(() -> im.online.isEmpty(), "IM disconnection");
        } finally {
            im.stop();
        }
        Intent stopped = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService();
        assertEquals(HostService.class.getName(), stopped.getComponent().getClassName());
        assertTrue(rig.game.isFinishing());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }
}
