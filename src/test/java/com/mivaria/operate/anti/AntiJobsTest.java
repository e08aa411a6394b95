package com.mivaria.operate.anti;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.os.Process;
import android.widget.TextView;

import com.mivaria.example.ExampleGameActivity;
import com.mivaria.example.ExampleLauncher;
import com.mivaria.operate.api.TheeOperate;
import com.mivaria.operate.api.TheeOptions;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.support.AlContext;
import com.mivaria.operate.support.App;
import com.mivaria.stub.backend.BackendServer;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Anti-addiction jobs run as a player does in the example game: the facade's init and login, the
 * SDK's own dialogs tapped through their views, the back-end stand-in deciding from what it is sent
 * and the play time it counts.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land")
public class AntiJobsTest {
    static final String ADULT_ID = "110101199003074514";
    static final String MINOR_ID = "110101201201011231";
    static BackendServer server;
    static int mobiles;

    final ExampleLauncher device = new ExampleLauncher();
    final List<String> logins = new ArrayList<>();
    final List<Boolean> inits = new ArrayList<>();
    ExampleGameActivity game;
    String mobile;

    @BeforeClass
    public static void startServer() throws Exception {
        server = BackendServer.start();
        // the foreground is sampled every second, without a cached answer
        server.conf.getJSONObject("statistics").put("period", 1).put("foreground_tick", 0);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void startGame() throws Exception {
        ExampleLauncher.writeSdkExt(server, "Builtin");
        // a new process (the clock starts again): the state timers start again at init, the foreground is looked up anew
        java.lang.reflect.Field started = Class.forName("com.mivaria.operate.main.initialize.StateObserver").getField("started");
        started.setAccessible(true);
        started.setBoolean(null, false);
        App.foregroundCheckedAt = -1;
        server.minorAllowanceSeconds = 3600;
        mobile = String.valueOf(13700000000L + (++mobiles));
        game = Robolectric.buildActivity(ExampleGameActivity.class).setup().get();
        TheeOperate.init(game, new TheeOptions(ExampleGameActivity.GAME_ID, ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE),
                (success, code, message) -> inits.add(success));
        until(() -> !inits.isEmpty() || shown("Agree"));
        if (shown("Agree")) {
            device.tap("Agree");
            until(() -> !inits.isEmpty());
        }
        assertEquals(Collections.singletonList(true), inits);
    }

    @After
    public void logout() {
        TheeOperate.logout();
        settle();
        // the process ends: its state sampler and the anti popups too
        OperateProvider.getInstance().getTimeMachine().stop();
        AntiUIRenderImpl render = OperateProvider.getInstance().getAntiController().bridge.render;
        render.release();
        render.dialog = null;
        render.progressDialog = null;
    }

    // ---- jobs ----

    /** The check at login shows the real-name dialog; an adult's ID lets the login go on, cached as adult. */
    @Test
    public void adultGivesRealNameAndLoginGoesOn() throws Exception {
        login();
        until(() -> shown("thee_ope_id_edt_name"));
        assertEquals("", heartbeats().get(0).p("token"));

        device.type("thee_ope_id_edt_identify", ADULT_ID);
        assertFalse(view("thee_ope_id_tv_commit").isEnabled()); // no name
        device.type("thee_ope_id_edt_name", "Li Lei");
        device.type("thee_ope_id_edt_identify", "110101199003074515"); // check digit wrong
        device.tap("thee_ope_id_tv_commit");
        until(() -> text("thee_ope_id_atv_warn_tip").equals("Name or ID number is not valid"));
        assertEquals("", server.user(mobile).idCard);

        device.type("thee_ope_id_edt_identify", ADULT_ID);
        device.tap("thee_ope_id_tv_commit");
        until(() -> !logins.isEmpty());
        assertEquals(Collections.singletonList("ok"), logins);
        assertEquals(ADULT_ID, server.user(mobile).idCard);
        assertTrue(AdultStatusProvider.isCachedAdult());
        idle(1000);
        assertFalse(shown("thee_ope_id_edt_name"));

        int sent = heartbeats().size();
        idle(60000);
        until(() -> heartbeats().size() == sent + 1);
        settle();
        assertFalse(shown("thee_ope_id_atv_title"));
    }

    /**
     * A minor: the AGA notice counts down the time the stand-in has left, Play lets the login go on
     * with the bubble, the delay notice comes near the limit and the forced-exit popup at it.
     */
    @Test
    public void minorIsCountedDownToTheForcedExit() throws Exception {
        server.minorAllowanceSeconds = 400;
        server.user(mobile).idCard = MINOR_ID;
        login();
        until(() -> text("thee_ope_id_atv_content").equals("You have 0 h 6 min 40 s of play left today."));
        idle(10000);
        until(() -> text("thee_ope_id_atv_content").equals("You have 0 h 6 min 30 s of play left today."));

        device.tap("Play");
        pickAccount();
        assertEquals(Collections.singletonList("ok"), logins);
        until(() -> shown("Minors: 7 min of play left today."));

        idle(60000);
        idle(60000);
        until(() -> shown("5 min of play left today. The game closes when the time is up."));
        device.tap("OK");
        idle(1000);
        assertFalse(shown("OK"));

        idle(300000);
        until(() -> shown("Play time is over"));
        int sent = heartbeats().size();
        idle(120000);
        assertEquals(sent, heartbeats().size());
        device.tap("Quit");
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    /** The stand-in's queued popups: loading pause then manual check, the bubble, the manual check closed. */
    @Test
    public void loadingBubbleAndManualCheckComeWithTheHeartbeat() throws Exception {
        server.user(mobile).idCard = ADULT_ID;
        login();
        pickAccount();
        assertEquals(Collections.singletonList("ok"), logins);
        assertFalse(shown("thee_ope_id_atv_title"));

        server.queueAntiPopup(mobile, "loading");
        idle(60000);
        until(() -> shown("Checking your play time..."));
        idle(3000);
        until(() -> shown("Check your real name"));
        device.tap("thee_ope_id_tv_commit");
        settle();
        idle(1000);
        until(() -> !shown("Check your real name"));

        server.queueAntiPopup(mobile, "bubble");
        idle(60000);
        until(() -> shown("Rest your eyes for a while."));
        device.tap("Got it");
        idle(1000);
        assertFalse(shown("Rest your eyes for a while."));

        server.queueAntiPopup(mobile, "manual_check");
        idle(60000);
        until(() -> shown("Check your real name"));
        device.tap("thee_ope_id_iv_close"); // exit_popup
        settle();
        idle(1000);
        until(() -> !shown("Check your real name"));
    }

    /** The channel's real name is synced at login; a heartbeat with a login the server no longer knows gets the 401 dialog. */
    @Test
    public void channelSyncThenParameterError() throws Exception {
        server.setChannelRealName(mobile, ADULT_ID);
        login();
        until(() -> shown("Use it"));
        device.tap("Use it");
        pickAccount();
        assertEquals(Collections.singletonList("ok"), logins);
        assertEquals(ADULT_ID, server.user(mobile).idCard);
        idle(1000);
        assertFalse(shown("Use it"));

        server.expireSessions(mobile);
        idle(60000);
        until(() -> shown("The play-time check got wrong parameters. The game will close."));
        int sent = heartbeats().size();
        idle(120000);
        assertEquals(sent, heartbeats().size());
        device.tap("Quit game");
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    /** A failed login check shows the retry dialog; Retry sends the heartbeat again. */
    @Test
    public void networkFailureShowsRetryAndRetrySendsAgain() throws Exception {
        server.failHeartbeats(1);
        login();
        until(() -> shown("The play-time check could not reach the server. Check your network and retry."));
        int sent = heartbeats().size();
        device.tap("Retry");
        until(() -> shown("thee_ope_id_edt_name"));
        assertEquals(sent + 1, heartbeats().size());
    }

    /** Play time sent with the heartbeat counts only while the game is in the foreground. */
    @Test
    public void playTimeCountsOnlyInForeground() throws Exception {
        server.user(mobile).idCard = MINOR_ID;
        login();
        until(() -> shown("Play"));
        device.tap("Play");
        pickAccount();
        long played = server.user(mobile).minorSeconds;

        setForeground(false);
        int sent = heartbeats().size();
        idle(60000);
        until(() -> heartbeats().size() == sent + 1);
        assertEquals("0", last(heartbeats()).p("duration"));
        assertEquals(played, server.user(mobile).minorSeconds);

        setForeground(true);
        idle(60000);
        until(() -> heartbeats().size() == sent + 2);
        assertTrue(server.user(mobile).minorSeconds > played);
    }

    // ---- branches ----

    /** The guest notice from the real-name dialog's close, back to it, the sync dialog and back, leaving. */
    @Test
    public void realNamePopupButtons() throws Exception {
        login();
        until(() -> shown("thee_ope_id_iv_close"));
        device.tap("thee_ope_id_iv_close"); // new_popups -> guest
        idle(1000);
        assertTrue(shown("Guest mode"));
        device.tap("Back"); // pop_back
        idle(1000);
        assertFalse(shown("Guest mode"));
        assertTrue(shown("thee_ope_id_edt_name"));

        device.tap("thee_ope_id_atv_sync"); // new_popups -> sync
        idle(1000);
        device.tap("Use it");
        until(() -> "No real name on channel ".equals(ShadowToast.getTextOfLatestToast()));
        device.tap("Enter it myself"); // new_popups -> auth
        idle(1000);
        assertFalse(shown("Use it"));
        assertTrue(shown("thee_ope_id_edt_name"));

        device.tap("thee_ope_id_iv_close");
        idle(1000);
        device.tap("Leave"); // exit_game: logged out, heartbeats stop
        settle();
        assertFalse(TheeOperate.isLogin());
        int sent = heartbeats().size();
        idle(120000);
        assertEquals(sent, heartbeats().size());
    }

    /** An adult's failed heartbeats bring no retry dialog; the switch-account button opens the login. */
    @Test
    public void adultFailuresAreQuietAndSwitchAccountOpensLogin() throws Exception {
        server.user(mobile).idCard = ADULT_ID;
        login();
        pickAccount();
        server.failHeartbeats(3);
        for (int i = 1; i <= 3; i++) {
            idle(60000);
        }
        until(() -> server.heartbeatFailures == 0);
        settle();
        assertFalse(shown("Retry"));

        server.queueAntiPopup(mobile, "manual_check");
        idle(60000);
        until(() -> shown("Check your real name"));
        device.tap("thee_ope_id_ll_account"); // switch_account
        until(() -> shown("thee_ope_account_id_edt_mobile"));
    }

    // ---- the player's part ----

    /** Logs in with the code texted to this test's mobile, as the example's player does. */
    public void login() throws Exception {
        TheeOperate.login(game, (success, code, message, user) -> logins.add(success ? "ok" : code + " " + message));
        until(() -> shown("thee_ope_account_id_edt_mobile"));
        device.type("thee_ope_account_id_edt_mobile", mobile);
        device.tap("thee_ope_account_id_cb_agreement");
        device.tap("thee_ope_account_id_tv_code");
        until(() -> server.smsCode(mobile) != null);
        device.type("thee_ope_account_id_edt_code", server.smsCode(mobile));
        device.tap("thee_ope_account_mobile_id_tv_commit");
        until(() -> !shown("thee_ope_account_id_edt_mobile"));
        settle();
    }

    /** A returning user picks the game account in the selector; the login ends. */
    public void pickAccount() {
        until(() -> shown("thee_ope_account_selector_item_rl_container"));
        device.tap("thee_ope_account_selector_item_rl_container");
        until(() -> !logins.isEmpty());
    }

    public void setForeground(boolean foreground) {
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo(
                RuntimeEnvironment.getApplication().getApplicationInfo().processName, Process.myPid(), null);
        info.importance = foreground ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                : ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        // the process list as the SDK reads it (its context is kept from the first init in this JVM)
        shadowOf((ActivityManager) AlContext.appContext().getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(Collections.singletonList(info));
        until(() -> OperateProvider.getInstance().isTimeMachineStopped() != foreground);
    }

    /** This test's user's heartbeats (not the duration reports, which send no channel). */
    public List<BackendServer.Call> heartbeats() {
        List<BackendServer.Call> list = new ArrayList<>();
        for (BackendServer.Call call : server.calls) {
            if (call.endpoint.equals("heartbeat") && call.p("uid").equals(server.user(mobile).uid) && call.params.containsKey("channel")) {
                list.add(call);
            }
        }
        return list;
    }

    public static <T> T last(List<T> list) {
        return list.get(list.size() - 1);
    }

    public boolean shown(String name) {
        return device.shown(name);
    }

    public TextView view(String name) {
        return (TextView) device.find(name);
    }

    public String text(String name) {
        return shown(name) ? view(name).getText().toString() : "";
    }

    /** The clock moves on by ms, then what that set off (answers of the stand-in) is run. */
    public void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        settle();
    }

    /** Runs the main looper until it stays quiet (the stand-in's answers arrive on other threads), at most 3 s. */
    public void settle() {
        long quiet = System.currentTimeMillis();
        long deadline = quiet + 3000;
        while (System.currentTimeMillis() - quiet < 150 && System.currentTimeMillis() < deadline) {
            if (!shadowOf(Looper.getMainLooper()).isIdle()) {
                shadowOf(Looper.getMainLooper()).idle();
                quiet = System.currentTimeMillis();
            }
            sleep(10);
        }
    }

    /** Settles until the condition holds (slow answers, timers that tick each real second), at most 20 s. */
    public void until(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            settle();
        }
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
