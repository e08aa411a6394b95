package com.mivaria.operate.extension.fab;

import com.mivaria.operate.api.TheeOperate;
import com.mivaria.operate.GameRig;
import com.mivaria.operate.extension.index.UserCenterDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * A 640x360 landscape screen, matching the landscape example game.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land")
public class FabJobTest {

    @After
    public void tearDown() {
        GameRig.stop();
    }

    /**
     * After login the ball shows the unread notice's label; a tap opens the notice's page of the
     * user center and marks it read; the next tap opens the config's page, the label gone.
     */
    @Test
    public void ballShowsNoticeLabelAndTapOpensUserCenter() throws Exception {
        GameRig g = GameRig.start().withIm();
        String mobile = g.signIn().mobile;
        AssistScrollerView ball = (AssistScrollerView) g.device.find("thee_ope_id_fab");
        // The label comes from the unread "gift" notice.
        assertTrue(ball.ballView.hasText);
        assertEquals("Gift", ball.ballView.conf.res.text);

        g.run("tap thee_ope_id_fab");
        UserCenterDialog dialog = (UserCenterDialog) GameRig.dialog();
        assertTrue(dialog.isShowing());
        assertEquals(GameRig.server.baseUrl() + "/page/im#notice", dialog.url);
        // Opening from the label marks that notice read on the back end.
        assertTrue(GameRig.server.user(mobile).readNotices.contains("gift"));
        // The ball hides while the user center shows.
        assertFalse(ball.isShown());

        // hideWindow closes the center and brings the ball back; with "gift" now read, the next
        // tap opens the config's page and no label or dot is left.
        g.run("js fabNativeApi hideWindow", "tap thee_ope_id_fab");
        assertFalse(ball.ballView.hasText || ball.ballView.hasRedDot);
        assertEquals(GameRig.server.baseUrl() + "/page/im", ((UserCenterDialog) GameRig.dialog()).url);
    }

    /**
     * The user center: back goes to the page while it shows its entry page, and closes the dialog
     * after a load error; the close broadcast (the page's hideWindow) and a logout close it.
     */
    @Test
    public void userCenterClosesOnBroadcastBackAndLogout() throws Exception {
        GameRig g = GameRig.start().withIm();
        g.signIn();
        AssistScrollerView ball = (AssistScrollerView) g.device.find("thee_ope_id_fab");
        // Back on the entry page goes to the page's script, so the dialog stays open.
        g.run("tap thee_ope_id_fab", "back");
        UserCenterDialog dialog = (UserCenterDialog) GameRig.dialog();
        assertTrue(dialog.isShowing());
        assertEquals("javascript:window.fabJsApi.onBackKeyEvent();", g.lastScript());
        g.run("js fabNativeApi hideWindow");
        assertFalse(dialog.isShowing());
        assertTrue(ball.isShown());

        g.run("tap thee_ope_id_fab");
        dialog = (UserCenterDialog) GameRig.dialog();
        // After a load error the page can't take the back key, so back closes the dialog directly.
        dialog.onUrlError(dialog.url, "Webpage not available");
        g.run("back");
        assertFalse(dialog.isShowing());
        assertTrue(ball.isShown());

        g.run("tap thee_ope_id_fab", "logout");
        assertFalse(TheeOperate.isLogin());
        assertFalse(GameRig.dialog().isShowing());
        assertFalse(g.shown("thee_ope_id_fab"));
    }

    /** notice-reddot: a notice without text gives a plain dot; with nothing unread the ball stays bare. */
    @Test
    public void redDotFollowsNoticeReddot() throws Exception {
        GameRig g = GameRig.start().withIm();
        String mobile = g.signIn().mobile;
        AssistScrollerView ball = (AssistScrollerView) g.device.find("thee_ope_id_fab");
        // Marking "gift" read leaves "news" the only unread notice; its empty text gives a dot
        // instead of a label.
        GameRig.server.user(mobile).readNotices.add("gift");
        GameRig.server.addNotice("news", "");
        // Called directly to ask the back end again without a new login.
        RedDotProvider.getInstance().loadRedDot(ball);
        g.settle();
        assertTrue(ball.ballView.hasRedDot);
        assertFalse(ball.ballView.hasText);

        GameRig.server.user(mobile).readNotices.add("news");
        RedDotProvider.getInstance().loadRedDot(ball);
        g.settle();
        assertFalse(ball.ballView.hasRedDot || ball.ballView.hasText);
        // GameRig.server is static; the added notice is taken out so it does not carry over.
        GameRig.server.notices.remove("news");
    }

    /**
     * An @-mention before notice-reddot answered anything is only kept; one after a plain dot
     * shows the chat label alone.
     */
    @Test
    public void mentionBeforeRedDotAnswerAndAfterDot() throws Exception {
        GameRig g = GameRig.start().withIm();
        // "gift" is marked read before login so the first notice-reddot answer has nothing to
        // show.
        GameRig.server.user(g.mobile()).readNotices.add("gift");
        g.init();
        GameRig.server.conf.getJSONObject("im").put("enabled", false); // notice-reddot: "No notice"
        g.smsLogin();
        g.pickAccount();
        // Pushes reach only an online IM client, so the test waits until the user is online.
        g.await(() -> GameRig.im.isOnline(g.uid()));
        g.settle();
        AssistScrollerView ball = (AssistScrollerView) g.device.find("thee_ope_id_fab");
        String mention = "push " + g.uid() + " {\"exts\":{\"event_type\":11,\"is_mention\":true,\"target_uids\":[\"" + g.uid() + "\"]}}";
        // This mention arrives before notice-reddot has answered, so the ball stays bare.
        g.run(mention);
        assertFalse(ball.ballView.hasText || ball.ballView.hasRedDot);

        GameRig.server.conf.getJSONObject("im").put("enabled", true);
        GameRig.server.addNotice("news", "");
        RedDotProvider.getInstance().loadRedDot(ball);
        g.settle();
        assertTrue(ball.ballView.hasRedDot);
        // After a plain dot, the mention replaces it with the chat label.
        g.run(mention);
        assertTrue(ball.ballView.hasText);
        assertFalse(ball.ballView.hasRedDot);
        GameRig.server.notices.remove("news");
    }
}
