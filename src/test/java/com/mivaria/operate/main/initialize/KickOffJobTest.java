/*
 * Kick-off tests built on loggedInElsewhere. That helper shortens the server's timers, signs in,
 * registers a user listener that counts logouts, and waits for one oauth-check that shows no
 * dialog. It then has BackendServer kick the account and waits for the dialog. One test ends the
 * dialog by letting its 10-second countdown run out, the other by tapping its positive button.
 */
package com.mivaria.operate.main.initialize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.mivaria.operate.GameRig;
import com.mivaria.operate.api.TheeOperate;
import com.mivaria.operate.api.TheeUser;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The kick check after the example game's login: it passes while the stand-in holds the session's
 * game token as current, and once the account logs in elsewhere the kick-off dialog logs the user
 * out. The stand-in's config is set to check every 2 seconds.
 */
@RunWith(RobolectricTestRunner.class)
public class KickOffJobTest {
    GameRig rig;
    final List<String> logouts = new CopyOnWriteArrayList<>();

    @After
    public void close() {
        GameRig.stop();
    }

    String loggedInElsewhere() throws Exception {
        rig = GameRig.start();
        // Short statistics and report timers make the checks come quickly enough for the waits
        // below.
        GameRig.server.conf.getJSONObject("statistics").put("foreground_tick", 0).put("period", 1);
        GameRig.server.conf.getJSONObject("report").put("interval", 2);
        rig.signIn();
        String account = TheeOperate.getCurrentUser().getAccount();
        TheeOperate.setUserListener(new TheeOperate.UserListener() {
            @Override
            public void onSwitch(TheeUser user) {
            }

            @Override
            public void onLogout() {
                logouts.add("logout");
            }
        });
        // At least one check must pass before the kick, which shows that the dialog comes from the
        // kick and not from sign-in.
        long checks = GameRig.calls("oauth-check");
        rig.await(() -> GameRig.calls("oauth-check") > checks);
        assertFalse(rig.shown("Your account has logged in on another device."));

        GameRig.server.kick(account);
        rig.await(() -> rig.shown("Your account has logged in on another device."));
        return account;
    }

    @Test
    public void theCountdownLogsTheKickedUserOut() throws Exception {
        loggedInElsewhere();
        assertEquals("Log in again (10 s)", rig.text("thee_id_tv_positive"));
        // After 9 of the 10 seconds the user is still logged in; the last second brings the
        // logout.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
        assertTrue(TheeOperate.isLogin());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(TheeOperate.isLogin());
        // onLogout runs exactly once, and the dialog is gone.
        assertEquals(1, logouts.size());
        assertFalse(rig.shown("Your account has logged in on another device."));
    }

    @Test
    public void theButtonLogsTheKickedUserOut() throws Exception {
        loggedInElsewhere();
        rig.device.tap("thee_id_tv_positive");
        // settle lets the logout started by the tap finish before the checks.
        rig.settle();

        assertFalse(TheeOperate.isLogin());
        assertEquals(1, logouts.size());
        assertFalse(rig.shown("Your account has logged in on another device."));
    }
}
