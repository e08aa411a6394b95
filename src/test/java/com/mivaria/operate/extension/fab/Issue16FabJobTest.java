package com.mivaria.operate.extension.fab;

import com.mivaria.operate.api.TheeOperate;
import com.mivaria.operate.extension.Issue16Game;
import com.mivaria.operate.extension.index.UserCenterDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land")
public class Issue16FabJobTest {

    @After
    public void tearDown() {
        Issue16Game.stop();
    }

    /**
     * After login the ball shows the unread notice's label; a tap opens the notice's page of the
     * user center and marks it read; the next tap opens the config's page, the label gone.
     */
    @Test
    public void ballShowsNoticeLabelAndTapOpensUserCenter() throws Exception {
        Issue16Game g = Issue16Game.start();
        String mobile = g.login();
        AssistScrollerView ball = (AssistScrollerView) g.device.find("thee_ope_id_fab");
        assertTrue(ball.ballView.hasText);
        assertEquals("Gift", ball.ballView.conf.res.text);

        g.run("tap thee_ope_id_fab");
        UserCenterDialog dialog = (UserCenterDialog) Issue16Game.dialog();
        assertTrue(dialog.isShowing());
        assertEquals(Issue16Game.server.baseUrl() + "/page/im#notice", dialog.url);
        assertTrue(Issue16Game.server.user(mobile).readNotices.contains("gift"));
        assertFalse(ball.isShown());

        g.run("js fabNativeApi hideWindow", "tap thee_ope_id_fab");
        assertFalse(ball.ballView.hasText || ball.ballView.hasRedDot);
        assertEquals(Issue16Game.server.baseUrl() + "/page/im", ((UserCenterDialog) Issue16Game.dialog()).url);
    }

    /**
     * The user center: back goes to the page while it shows its entry page, and closes the dialog
     * after a load error; the close broadcast (the page's hideWindow) and a logout close it.
     */
    @Test
    public void userCenterClosesOnBroadcastBackAndLogout() throws Exception {
        Issue16Game g = Issue16Game.start();
        g.login();
        AssistScrollerView ball = (AssistScrollerView) g.device.find("thee_ope_id_fab");
        g.run("tap thee_ope_id_fab", "back");
        UserCenterDialog dialog = (UserCenterDialog) Issue16Game.dialog();
        assertTrue(dialog.isShowing());
        assertEquals("javascript:window.fabJsApi.onBackKeyEvent();", g.lastScript());
        g.run("js fabNativeApi hideWindow");
        assertFalse(dialog.isShowing());
        assertTrue(ball.isShown());

        g.run("tap thee_ope_id_fab");
        dialog = (UserCenterDialog) Issue16Game.dialog();
        dialog.onUrlError(dialog.url, "Webpage not available");
        g.run("back");
        assertFalse(dialog.isShowing());
        assertTrue(ball.isShown());

        g.run("tap thee_ope_id_fab", "logout");
        assertFalse(TheeOperate.isLogin());
        assertFalse(Issue16Game.dialog().isShowing());
        assertFalse(g.shown("thee_ope_id_fab"));
    }

    /** notice-reddot: a notice without text gives a plain dot; with nothing unread the ball stays bare. */
    @Test
    public void redDotFollowsNoticeReddot() throws Exception {
        Issue16Game g = Issue16Game.start();
        String mobile = g.login();
        AssistScrollerView ball = (AssistScrollerView) g.device.find("thee_ope_id_fab");
        Issue16Game.server.user(mobile).readNotices.add("gift");
        Issue16Game.server.addNotice("news", "");
        RedDotProvider.getInstance().loadRedDot(ball);
        g.settle();
        assertTrue(ball.ballView.hasRedDot);
        assertFalse(ball.ballView.hasText);

        Issue16Game.server.user(mobile).readNotices.add("news");
        RedDotProvider.getInstance().loadRedDot(ball);
        g.settle();
        assertFalse(ball.ballView.hasRedDot || ball.ballView.hasText);
        Issue16Game.server.notices.remove("news");
    }
}
