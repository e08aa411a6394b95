package com.mivaria.operate.extension.ics;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.webkit.WebView;

import com.mivaria.operate.component.OperateActivity;
import com.mivaria.operate.GameRig;
import com.mivaria.stub.backend.BackendServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Customer service from the login dialog's help link: conf func=customer picks the page. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land")
public class CustomerJobTest {

    @After
    public void tearDown() throws Exception {
        // The game is put back here too, so a test that fails before re-adding it does not leave
        // the back end without the game.
        GameRig.server.games.add(BackendServer.GAME_ID);
        GameRig.stop();
    }

    /**
     * A failed conf shows its message and opens nothing; then the feedback page opens in
     * OperateActivity, in portrait as the config asks; the page's closeWindow closes it.
     */
    @Test
    public void feedbackPageOpensAndFailureShowsMessage() throws Exception {
        GameRig g = GameRig.start().withIm();
        g.init();
        g.run("login");
        // Without the game the conf request fails, and its message is shown as a toast.
        GameRig.server.games.remove(BackendServer.GAME_ID);
        g.run("tap thee_ope_account_id_tv_help");
        assertEquals("Unknown game: 10001", ShadowToast.getTextOfLatestToast());
        assertFalse(g.top() instanceof OperateActivity);

        GameRig.server.games.add(BackendServer.GAME_ID);
        g.run("tap thee_ope_account_id_tv_help");
        assertTrue(g.top() instanceof OperateActivity);
        // Portrait although the game is landscape, because the customer config asks for it.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, g.top().getRequestedOrientation());
        assertEquals(GameRig.server.baseUrl() + "/page/customer", shadowOf(g.device.page()).getLastLoadedUrl());
        g.js("feedbackNativeApi", "refreshNavigation", "Feedback");
        assertTrue(g.shown("Feedback"));
        g.js("feedbackNativeApi", "closeWindow");
        assertFalse(g.top() instanceof OperateActivity);
    }

    /**
     * is_54kf "1" opens the 54kf chat page: its links go to the browser, back asks first, and a
     * confirmed leave closes the chat in the page, then the page.
     */
    @Test
    public void kf54PageAsksBeforeLeaving() throws Exception {
        GameRig g = GameRig.start().withIm();
        // Set before init, so the conf the SDK loads already carries is_54kf.
        GameRig.server.texts.getJSONObject("customer").put("is_54kf", "1");
        g.init();
        g.run("login", "tap thee_ope_account_id_tv_help");
        assertTrue(g.top() instanceof OperateActivity);
        g.js("customerService", "browserByIntent", "example.com/help");
        Intent browser = g.device.otherApp;
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(Uri.parse("http://example.com/help"), browser.getData());

        g.run("back");
        assertTrue(g.shown("Leave customer service?"));
        g.run("tap Cancel");
        assertTrue(g.top() instanceof OperateActivity);
        // Kept before leaving, so the page's last script can still be read after the activity
        // closes.
        WebView page = g.device.page();
        g.run("back", "tap OK");
        // The chat is closed in the page first, then the activity finishes.
        assertEquals("javascript:window.IM.SDKServer.closeByWindow()", shadowOf(page).getLastLoadedUrl());
        assertFalse(g.top() instanceof OperateActivity);
    }
}
