package com.mivaria.operate.anti;

import android.os.Process;

import com.mivaria.operate.GameRig;
import com.mivaria.operate.api.TheeOperate;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.stub.backend.BackendServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import static com.mivaria.operate.GameRig.ADULT_ID;
import static com.mivaria.operate.GameRig.server;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Anti-addiction jobs run as a player does in the example game: the facade's init and login, the
 * SDK's own dialogs tapped through their views, the back-end stand-in deciding from what it is sent
 * and the play time it counts.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land")
public class AntiJobsTest {
    /**
     * This ID number is the one the tests below use for a minor; ADULT_ID is used for an adult.
     */
    static final String MINOR_ID = "110101201201011231";

    GameRig g;
    /** This test's user, a new number the back end holds no real name for. */
    String mobile;

    @Before
    public void startGame() throws Exception {
        g = GameRig.start();
        // the foreground is sampled every second, without a cached answer
        server.conf.getJSONObject("statistics").put("period", 1).put("foreground_tick", 0);
        // A minor has an hour of play by default. The countdown test lowers it to 400 s.
        server.minorAllowanceSeconds = 3600;
        mobile = g.mobile = GameRig.newNumber();
        g.init();
        // a new process: the lifecycle callback went with the last test's application
        OperateProvider.getInstance().getAntiController().bridge.model.lifecycleCallback = null;
    }

    @After
    public void logout() {
        GameRig.stop();
        // the process ends: the anti popups too
        AntiUIRenderImpl render = OperateProvider.getInstance().getAntiController().bridge.render;
        render.release();
        render.dialog = null;
        render.progressDialog = null;
    }

    // ---- jobs ----

    /** The check at login shows the real-name dialog; an adult's ID lets the login go on, cached as adult. */
    @Test
    public void adultGivesRealNameAndLoginGoesOn() throws Exception {
        g.smsLogin();
        g.await(() -> g.shown("thee_ope_id_edt_name"));
        // The check at login is sent before the login completes, so its token is empty.
        assertEquals("", heartbeats().get(0).p("token"));

        g.device.type("thee_ope_id_edt_identify", ADULT_ID);
        assertFalse(g.device.find("thee_ope_id_tv_commit").isEnabled()); // no name
        g.device.type("thee_ope_id_edt_name", "Li Lei");
        g.device.type("thee_ope_id_edt_identify", "110101199003074515"); // check digit wrong
        g.device.tap("thee_ope_id_tv_commit");
        g.await(() -> g.text("thee_ope_id_atv_warn_tip").equals("Name or ID number is not valid"));
        // An ID with a wrong check digit is refused before it reaches the back end, which keeps no
        // ID card.
        assertEquals("", server.user(mobile).idCard);

        g.device.type("thee_ope_id_edt_identify", ADULT_ID);
        g.device.tap("thee_ope_id_tv_commit");
        g.await(g::loginHeard);
        assertEquals(Collections.singletonList("ok"), logins());
        assertEquals(ADULT_ID, server.user(mobile).idCard);
        assertTrue(AdultStatusProvider.isCachedAdult());
        g.run("wait 1000");
        assertFalse(g.shown("thee_ope_id_edt_name"));

        // A minute later exactly one more heartbeat goes out, and an adult gets no anti popup from
        // it.
        int sent = heartbeats().size();
        g.run("wait 60000");
        g.await(() -> heartbeats().size() == sent + 1);
        g.settle();
        assertFalse(g.shown("thee_ope_id_atv_title"));
    }

    /**
     * A minor: the AGA notice counts down the time the stand-in has left, Play lets the login go on
     * with the bubble, the delay notice comes near the limit and the forced-exit popup at it.
     */
    @Test
    public void minorIsCountedDownToTheForcedExit() throws Exception {
        server.minorAllowanceSeconds = 400;
        server.user(mobile).idCard = MINOR_ID;
        g.smsLogin();
        // 400 s is shown as 0 h 6 min 40 s; ten seconds later it shows 6 min 30 s.
        g.await(() -> g.text("thee_ope_id_atv_content").equals("You have 0 h 6 min 40 s of play left today."));
        g.run("wait 10000");
        g.await(() -> g.text("thee_ope_id_atv_content").equals("You have 0 h 6 min 30 s of play left today."));

        g.device.tap("Play");
        g.pickAccount();
        assertEquals(Collections.singletonList("ok"), logins());
        // The bubble shows whole minutes: 6 min 30 s left reads as 7 min.
        g.await(() -> g.shown("Minors: 7 min of play left today."));

        g.run("wait 60000");
        g.run("wait 60000");
        // Two minutes on, 270 s are left, shown as 5 min, near enough to the limit for the delay
        // notice.
        g.await(() -> g.shown("5 min of play left today. The game closes when the time is up."));
        g.device.tap("OK");
        g.run("wait 1000");
        assertFalse(g.shown("OK"));

        // Another 300 s passes the 270 s left, so the forced-exit popup comes.
        g.run("wait 300000");
        g.await(() -> g.shown("Play time is over"));
        int sent = heartbeats().size();
        // Once the exit is forced, no heartbeat is sent for two more minutes.
        g.run("wait 120000");
        assertEquals(sent, heartbeats().size());
        g.device.tap("Quit");
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    /** The stand-in's queued popups: loading pause then manual check, the bubble, the manual check closed. */
    @Test
    public void loadingBubbleAndManualCheckComeWithTheHeartbeat() throws Exception {
        server.user(mobile).idCard = ADULT_ID;
        g.smsLogin();
        g.pickAccount();
        assertEquals(Collections.singletonList("ok"), logins());
        assertFalse(g.shown("thee_ope_id_atv_title"));

        // A queued popup comes back with the next heartbeat's answer, so the test waits a minute
        // for it.
        server.queueAntiPopup(mobile, "loading");
        g.run("wait 60000");
        g.await(() -> g.shown("Checking your play time..."));
        // The loading popup pauses before it turns into the manual check.
        g.run("wait 3000");
        g.await(() -> g.shown("Check your real name"));
        g.device.tap("thee_ope_id_tv_commit");
        g.settle();
        g.run("wait 1000");
        g.await(() -> !g.shown("Check your real name"));

        server.queueAntiPopup(mobile, "bubble");
        g.run("wait 60000");
        g.await(() -> g.shown("Rest your eyes for a while."));
        g.device.tap("Got it");
        g.run("wait 1000");
        assertFalse(g.shown("Rest your eyes for a while."));

        server.queueAntiPopup(mobile, "manual_check");
        g.run("wait 60000");
        g.await(() -> g.shown("Check your real name"));
        g.device.tap("thee_ope_id_iv_close"); // exit_popup
        g.settle();
        g.run("wait 1000");
        g.await(() -> !g.shown("Check your real name"));
    }

    /** The channel's real name is synced at login; a heartbeat with a login the server no longer knows gets the 401 dialog. */
    @Test
    public void channelSyncThenParameterError() throws Exception {
        // The channel already holds an adult real name; "Use it" copies it to the back-end user at
        // login.
        server.setChannelRealName(mobile, ADULT_ID);
        g.smsLogin();
        g.await(() -> g.shown("Use it"));
        g.device.tap("Use it");
        g.pickAccount();
        assertEquals(Collections.singletonList("ok"), logins());
        assertEquals(ADULT_ID, server.user(mobile).idCard);
        g.run("wait 1000");
        assertFalse(g.shown("Use it"));

        // The back end forgets this login, so the next heartbeat is answered with the 401 dialog.
        server.expireSessions(mobile);
        g.run("wait 60000");
        g.await(() -> g.shown("The play-time check got wrong parameters. The game will close."));
        int sent = heartbeats().size();
        g.run("wait 120000");
        assertEquals(sent, heartbeats().size());
        g.device.tap("Quit game");
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    /** A failed login check shows the retry dialog; Retry sends the heartbeat again. */
    @Test
    public void networkFailureShowsRetryAndRetrySendsAgain() throws Exception {
        // Only the first heartbeat fails: the check at login.
        server.failHeartbeats(1);
        g.smsLogin();
        g.await(() -> g.shown("The play-time check could not reach the server. Check your network and retry."));
        int sent = heartbeats().size();
        g.device.tap("Retry");
        g.await(() -> g.shown("thee_ope_id_edt_name"));
        // Retry sends exactly one heartbeat, and its answer brings the real-name dialog.
        assertEquals(sent + 1, heartbeats().size());
    }

    /** Play time sent with the heartbeat counts only while the game is in the foreground. */
    @Test
    public void playTimeCountsOnlyInForeground() throws Exception {
        server.user(mobile).idCard = MINOR_ID;
        g.smsLogin();
        g.await(() -> g.shown("Play"));
        g.device.tap("Play");
        g.pickAccount();
        long played = server.user(mobile).minorSeconds;

        // In the background the heartbeat reports a duration of "0", and the back end adds nothing
        // to the minor's play time.
        setForeground(false);
        int sent = heartbeats().size();
        g.run("wait 60000");
        g.await(() -> heartbeats().size() == sent + 1);
        assertEquals("0", last(heartbeats()).p("duration"));
        assertEquals(played, server.user(mobile).minorSeconds);

        setForeground(true);
        g.run("wait 60000");
        g.await(() -> heartbeats().size() == sent + 2);
        assertTrue(server.user(mobile).minorSeconds > played);
    }

    // ---- branches ----

    /** The guest notice from the real-name dialog's close, back to it, the sync dialog and back, leaving. */
    @Test
    public void realNamePopupButtons() throws Exception {
        g.smsLogin();
        g.await(() -> g.shown("thee_ope_id_iv_close"));
        g.device.tap("thee_ope_id_iv_close"); // new_popups -> guest
        g.run("wait 1000");
        assertTrue(g.shown("Guest mode"));
        g.device.tap("Back"); // pop_back
        g.run("wait 1000");
        assertFalse(g.shown("Guest mode"));
        assertTrue(g.shown("thee_ope_id_edt_name"));

        g.device.tap("thee_ope_id_atv_sync"); // new_popups -> sync
        g.run("wait 1000");
        g.device.tap("Use it");
        g.await(() -> "No real name on channel ".equals(ShadowToast.getTextOfLatestToast()));
        g.device.tap("Enter it myself"); // new_popups -> auth
        g.run("wait 1000");
        assertFalse(g.shown("Use it"));
        assertTrue(g.shown("thee_ope_id_edt_name"));

        g.device.tap("thee_ope_id_iv_close");
        g.run("wait 1000");
        g.device.tap("Leave"); // exit_game: logged out, heartbeats stop
        g.settle();
        assertFalse(TheeOperate.isLogin());
        int sent = heartbeats().size();
        g.run("wait 120000");
        assertEquals(sent, heartbeats().size());
    }

    /** The game coming back asks quietly: one failed heartbeat then brings no retry dialog. */
    @Test
    public void failedHeartbeatOnReturnIsQuiet() throws Exception {
        server.user(mobile).idCard = MINOR_ID;
        g.smsLogin();
        g.await(() -> g.shown("Play"));
        g.device.tap("Play");
        g.pickAccount();
        int sent = heartbeats().size();
        server.failHeartbeats(1);
        // The heartbeat sent when the game comes back fails once, and that failure must show no
        // retry dialog.
        g.leaveAndReturn();
        g.await(() -> heartbeats().size() == sent + 1);
        g.settle();
        assertFalse(g.shown("Retry"));
    }

    /** pop_back from the sync popup shows the real-name dialog again, whose own link then closes it. */
    @Test
    public void buttonsOfADialogShownAgainActOnIt() throws Exception {
        // The sync popup's link button is switched to pop_back before login, so the popup is built
        // with it.
        server.texts.getJSONObject("anti").getJSONObject("popups").getJSONObject("sync").getJSONObject("btn_link").put("func", "pop_back");
        g.smsLogin();
        g.await(() -> g.shown("thee_ope_id_atv_sync"));
        g.device.tap("thee_ope_id_atv_sync"); // new_popups -> sync
        g.run("wait 1000");
        g.device.tap("Enter it myself"); // pop_back
        g.run("wait 1000");
        assertTrue(g.shown("thee_ope_id_edt_name"));
        g.device.tap("thee_ope_id_atv_sync");
        g.run("wait 1000");
        assertTrue(g.shown("Use it"));
        assertFalse(g.shown("thee_ope_id_edt_name"));
    }

    /** An adult's failed heartbeats bring no retry dialog; the switch-account button opens the login. */
    @Test
    public void adultFailuresAreQuietAndSwitchAccountOpensLogin() throws Exception {
        server.user(mobile).idCard = ADULT_ID;
        g.smsLogin();
        g.pickAccount();
        server.failHeartbeats(3);
        for (int i = 1; i <= 3; i++) {
            g.run("wait 60000");
        }
        g.await(() -> server.heartbeatFailures == 0);
        g.settle();
        assertFalse(g.shown("Retry"));

        server.queueAntiPopup(mobile, "manual_check");
        g.run("wait 60000");
        g.await(() -> g.shown("Check your real name"));
        g.device.tap("thee_ope_id_ll_account"); // switch_account
        g.await(() -> g.shown("thee_ope_account_id_edt_mobile"));
    }

    // ---- the player's part ----

    /** The game's login results, "ok" for a success. */
    public List<String> logins() {
        // A success is reported as "login true 0"; any other login line is kept whole so a failure
        // shows in the assertion.
        return g.heard.stream().filter(line -> line.startsWith("login ")).map(line -> line.startsWith("login true 0") ? "ok" : line)
                .collect(Collectors.toList());
    }

    /** The system reports the process in the foreground or not, until the SDK's clock sampler follows. */
    public void setForeground(boolean foreground) throws Exception {
        GameRig.setForeground(foreground);
        // The SDK's sampler stops its clock when the game leaves the foreground. This waits until
        // the sampler has followed the system's report.
        g.await(() -> OperateProvider.getInstance().isTimeMachineStopped() != foreground);
    }

    /** This test's user's heartbeats (not the duration reports, which send no channel). */
    public List<BackendServer.Call> heartbeats() {
        List<BackendServer.Call> list = new ArrayList<>();
        for (BackendServer.Call call : server.calls) {
            // The uid keeps only this test's user. The channel parameter leaves out the duration
            // reports.
            if (call.endpoint.equals("heartbeat") && call.p("uid").equals(server.user(mobile).uid) && call.params.containsKey("channel")) {
                list.add(call);
            }
        }
        return list;
    }

    public static <T> T last(List<T> list) {
        // On an empty list this throws.
        return list.get(list.size() - 1);
    }
}
