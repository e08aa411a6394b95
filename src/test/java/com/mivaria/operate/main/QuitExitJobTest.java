/*
 * Robolectric tests of TheeOperate.quitGame and TheeOperate.exit after init. They check which
 * exit-popup buttons end the process and what the quit callback hears. Several tests edit
 * BackendServer's exit_popup text before the popup is fetched, to change its buttons. Each test
 * gets a new GameRig in init and stops it in close, and the quit helper records every callback
 * value into quits and then waits for the popup.
 */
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

import com.mivaria.operate.GameRig;
import com.mivaria.operate.api.TheeOperate;
import com.mivaria.operate.im.port.control.service.HostService;
import com.mivaria.operate.provider.OperateProvider;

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
    GameRig rig;
    /** What the game heard, and whether the process had been quit by then. */
    final List<String> quits = new CopyOnWriteArrayList<>();

    @Before
    public void init() throws Exception {
        rig = GameRig.start();
    }

    @After
    public void close() {
        GameRig.stop();
    }

    void quit() throws Exception {
        // The suffix records whether the process was already killed when the callback ran, so the
        // tests can check the order of the kill and the callback.
        TheeOperate.quitGame(rig.game, quit -> quits.add(quit + (ShadowProcess.wasKilled(Process.myPid()) ? " after exit" : "")));
        // Waiting for the popup's title makes its buttons ready to tap.
        rig.await(() -> rig.shown("Leave the game?"));
    }

    @Test
    public void quitExitsTheGameThenTellsIt() throws Exception {
        rig.init();
        quit();
        rig.device.tap("Quit");
        // Right after Quit nothing has been heard yet; the callback and the kill come later.
        assertTrue(quits.isEmpty());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        // After 600 ms the callback has run once with true, and only after the process was killed.
        assertEquals(Arrays.asList("true after exit"), quits);
    }

    @Test
    public void keepPlayingAndCloseLeaveThePlayerInTheGame() throws Exception {
        rig.init();
        // The exit-popup requests are counted before the two quits; the second quit reuses the
        // first answer, so only one more request is made.
        long asks = GameRig.calls("game-exitPopup");
        quit();
        rig.device.tap("Keep playing");
        quit();
        rig.device.tap("thee_ope_quit_dialog_iv_close");
        // Idling for a second lets any delayed exit run, which gives the no-kill check below its
        // meaning.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        assertEquals(Arrays.asList("false", "false"), quits);
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));
        assertEquals(asks + 1, GameRig.calls("game-exitPopup")); // asked once, then kept
    }

    @Test
    public void afterAFailedAskTheNextQuitShowsTheServersPopupAndTellsItsCaller() throws Exception {
        rig.init();
        // With exit_popup removed the first ask fails, and the dialog shows its close button
        // without the "Leave the game?" title.
        Object popup = GameRig.server.texts.remove("exit_popup");
        TheeOperate.quitGame(rig.game, quit -> quits.add("first " + quit));
        rig.await(() -> rig.shown("thee_ope_quit_dialog_iv_close"));
        assertFalse(rig.shown("Leave the game?"));
        rig.device.tap("thee_ope_quit_dialog_iv_close");
        // With the text put back, the next quit asks again and shows the server's popup, so a
        // failed ask is not kept.
        GameRig.server.texts.put("exit_popup", popup);
        quit();
        rig.device.tap("Keep playing");
        assertEquals(Arrays.asList("first false", "false"), quits);
    }

    @Test
    public void aPopupWithoutALeftButtonShowsTheRightOne() throws Exception {
        // Without left_button there is no Quit, and the right button, Keep playing, still shows.
        GameRig.server.texts.getJSONObject("exit_popup").remove("left_button");
        rig.init();
        quit();
        assertFalse(rig.shown("Quit"));
        rig.device.tap("Keep playing");
        assertEquals(Arrays.asList("false"), quits);
    }

    @Test
    public void aLeftButtonThatOnlyClosesKeepsThePlayTimeCheck() throws Exception {
        // A left button whose func is dismiss closes the popup; tapping it reports false and
        // leaves getAntiController().pending false.
        GameRig.server.texts.getJSONObject("exit_popup").put("left_button", new org.json.JSONObject().put("name", "Later").put("func", "dismiss"));
        rig.signIn();
        quit();
        rig.device.tap("Later");
        assertFalse(OperateProvider.getInstance().getAntiController().pending);
        assertEquals(Arrays.asList("false"), quits);
    }

    @Test
    public void anotherButtonFunctionOpensTheStoreApp() throws Exception {
        // The vending func makes the button launch another app, so the store package is installed
        // with a launcher activity for the intent to resolve.
        GameRig.server.texts.getJSONObject("exit_popup").put("right_button", new org.json.JSONObject().put("name", "More games").put("func", "vending"));
        ComponentName store = new ComponentName("com.ssbq.vending", "com.ssbq.vending.Main");
        PackageInfo info = new PackageInfo();
        info.packageName = store.getPackageName();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).installPackage(info);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(store);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(store, launcher);
        rig.init();
        quit();

        rig.device.tap("More games");

        // The started activity is in the store's package, and the quit callback hears false.
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals("com.ssbq.vending", started.getPackage());
        assertEquals(Arrays.asList("false"), quits);
    }

    @Test
    public void exitDisconnectsImStopsTheHostServiceAndQuitsTheProcess() throws Exception {
        rig.withIm().signIn();

        TheeOperate.exit(rig.game);
        // exit empties the IM server's online list, stops HostService, finishes the game activity
        // and kills the process.
        rig.await(() -> GameRig.im.online.isEmpty());
        Intent stopped = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService();
        assertEquals(HostService.class.getName(), stopped.getComponent().getClassName());
        assertTrue(rig.game.isFinishing());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }
}
