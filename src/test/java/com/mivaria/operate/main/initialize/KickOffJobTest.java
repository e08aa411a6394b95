package com.mivaria.operate.main.initialize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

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
    StartupJobsRig rig;
    final List<String> logouts = new CopyOnWriteArrayList<>();

    @After
    public void close() {
        rig.close();
    }

    String loggedInElsewhere(String mobile) throws Exception {
        rig = new StartupJobsRig();
        rig.server.conf.getJSONObject("statistics").put("foreground_tick", 0).put("period", 1);
        rig.server.conf.getJSONObject("report").put("interval", 2);
        rig.initToSuccess();
        String account = rig.loginBySms(mobile);
        TheeOperate.setUserListener(new TheeOperate.UserListener() {
            @Override
            public void onSwitch(TheeUser user) {
            }

            @Override
            public void onLogout() {
                logouts.add("logout");
            }
        });
        long checks = rig.calls("oauth-check");
        rig.until(() -> rig.calls("oauth-check") > checks, "a kick check");
        assertFalse(rig.shown("Your account has logged in on another device."));

        rig.server.kick(account);
        rig.until(() -> rig.shown("Your account has logged in on another device."), "kick-off dialog");
        return account;
    }

    @Test
    public void theCountdownLogsTheKickedUserOut() throws Exception {
        loggedInElsewhere("13800138001");
        assertEquals("Log in again (10 s)", rig.text("thee_id_tv_positive"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
        assertTrue(TheeOperate.isLogin());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(TheeOperate.isLogin());
        assertEquals(1, logouts.size());
        assertFalse(rig.shown("Your account has logged in on another device."));
    }

    @Test
    public void theButtonLogsTheKickedUserOut() throws Exception {
        loggedInElsewhere("13800138002");
        rig.device.tap("thee_id_tv_positive");
        rig.device.settle();

        assertFalse(TheeOperate.isLogin());
        assertEquals(1, logouts.size());
        assertFalse(rig.shown("Your account has logged in on another device."));
    }
}
