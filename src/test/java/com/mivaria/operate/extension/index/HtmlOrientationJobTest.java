/*
 * Robolectric tests, run under landscape qualifiers, that drive the example game through GameRig
 * and check which kind of window a page opens for each orientation value. The first test signs in,
 * opens the help page, and then calls the page's basicNativeApi performAction with inner_link.
 * Landscape values must give an HtmlFullScreenDialog over the same activity, and any other value
 * must start an OperateActivity. The second test calls HtmlOrientation.openWithOrientationParam
 * directly. Each test starts its own rig, and tearDown stops it.
 */
package com.mivaria.operate.extension.index;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.text.SpannableString;

import com.mivaria.operate.component.HtmlFullScreenDialog;
import com.mivaria.operate.component.OperateActivity;
import com.mivaria.operate.GameRig;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** A page's performAction inner_link with an orientation, in the landscape example game. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land")
public class HtmlOrientationJobTest {

    @After
    public void tearDown() {
        // JUnit runs this after every test, including failed ones, so a rig left running by one
        // test does not carry into the next.
        GameRig.stop();
    }

    /**
     * "horizontal" and "follow_game" keep the game's landscape: a dialog; any other value forces
     * portrait in OperateActivity, set back to the game's orientation when it closes.
     */
    @Test
    public void pageOpensAsDialogOrInActivityWithForcedOrientation() throws Exception {
        GameRig g = GameRig.start().withIm();
        g.init();
        // The help link opens the feedback page, where the g.js calls below run; its activity is
        // kept so the test can prove that the landscape values push no new activity.
        g.run("login", "tap thee_ope_account_id_tv_help");
        Activity feedback = g.top();
        String url = GameRig.server.baseUrl() + "/page/event";
        // Both values take the dialog branch; back closes that dialog before the next value is
        // tried, and the assertion before the loop continues checks that it closed.
        for (String orientation : new String[]{"horizontal", "follow_game"}) {
            g.js("basicNativeApi", "performAction", "{\"action_type\":\"inner_link\",\"action_args\":{\"title\":\"Event\",\"url\":\"" + url + "\",\"orientation\":\"" + orientation + "\"}}");
            assertTrue(GameRig.dialog() instanceof HtmlFullScreenDialog);
            assertTrue(GameRig.dialog().isShowing());
            assertTrue(g.shown("Event"));
            assertEquals(feedback, g.top());
            g.run("back");
            assertFalse(GameRig.dialog().isShowing());
        }

        // "vertical" is neither landscape value, so the page opens in OperateActivity with
        // portrait forced.
        g.js("basicNativeApi", "performAction", "{\"action_type\":\"inner_link\",\"action_args\":{\"title\":\"Rules\",\"url\":\"" + url + "\",\"orientation\":\"vertical\"}}");
        Activity page = g.top();
        assertTrue(page instanceof OperateActivity);
        assertTrue(g.shown("Rules"));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, page.getRequestedOrientation());
        g.run("back");
        assertEquals(feedback, g.top());
        // The closed activity's requested orientation is read after back: it is set back to sensor
        // landscape, which is the game's orientation under these qualifiers.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, page.getRequestedOrientation());
    }

    /** A styled title opens the page as a plain one does; the landscape marker leaves the url. */
    @Test
    public void styledTitleOpensPage() throws Exception {
        GameRig g = GameRig.start();
        g.init();
        String url = GameRig.server.baseUrl() + "/page/event?x=1";
        HtmlOrientation.openWithOrientationParam(g.game, new SpannableString("Event"), url + "&o=landscape", "o");
        g.settle();
        assertTrue(GameRig.dialog() instanceof HtmlFullScreenDialog);
        assertTrue(g.shown("Event"));
        assertEquals(url, ((HtmlFullScreenDialog) GameRig.dialog()).url);
    }
}
