package com.mivaria.operate.extension.fab;

import com.mivaria.example.ExampleLauncher;
import com.mivaria.operate.GameRig;
import com.mivaria.operate.extension.index.UserCenterDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land", shadows = ExampleLauncher.BackShadow.class)
public class ImMentionJobTest {

    @After
    public void tearDown() {
        GameRig.stop();
    }

    /**
     * An IM @-mention of this user (not of another) labels the ball with the chat text; a tap opens
     * the chat entry in the user center, whose page then gets the pushed messages.
     */
    @Test
    public void mentionLabelsBallAndUserCenterPageGetsPushes() throws Exception {
        GameRig g = GameRig.start().withIm();
        g.signIn();
        AssistScrollerView ball = (AssistScrollerView) g.device.find("thee_ope_id_fab");
        // Null when the ball has no label, so the comparison below holds whether or not a label
        // was there.
        String label = ball.ballView.hasText ? ball.ballView.conf.res.text : null;
        // A mention aimed at another uid must leave the label as it was.
        g.run("push " + g.uid() + " {\"exts\":{\"event_type\":11,\"is_mention\":true,\"target_uids\":[\"someone-else\"]}}");
        assertEquals(label, ball.ballView.hasText ? ball.ballView.conf.res.text : null);
        g.run("push " + g.uid() + " {\"exts\":{\"event_type\":11,\"is_mention\":true,\"target_uids\":[\"" + g.uid() + "\"]}}");
        assertTrue(ball.ballView.hasText);
        assertEquals("New chat mention", ball.ballView.conf.res.text);

        g.run("tap thee_ope_id_fab");
        assertEquals(GameRig.server.baseUrl() + "/page/chat", ((UserCenterDialog) ShadowDialog.getLatestDialog()).url);
        // registerEvent takes "event|callback"; after that, each pushed message calls the named
        // window function with the message JSON in single quotes.
        g.run("js ssbq_chat registerEvent chat_msg_event|onChat", "push " + g.uid() + " {\"text\":\"hi\"}");
        assertEquals("javascript:window.onChat('{\"text\":\"hi\"}');", g.lastScript());
    }

    /** A pushed text with an apostrophe reaches the page's handler inside its string. */
    @Test
    public void pushedApostropheStaysInsideThePageScriptString() throws Exception {
        GameRig g = GameRig.start().withIm();
        g.signIn();
        g.run("tap thee_ope_id_fab", "js ssbq_chat registerEvent chat_msg_event|onChat", "push " + g.uid() + " {\"text\":\"it's\"}");
        // The apostrophe arrives backslash-escaped (it\'s in the script), so the single-quoted
        // argument is not cut short.
        assertEquals("javascript:window.onChat('{\"text\":\"it\\'s\"}');", g.lastScript());
    }
}
