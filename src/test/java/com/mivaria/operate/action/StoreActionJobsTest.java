/*
 * Robolectric tests that drive the store-app route and a page's performAction through a GameRig,
 * then check where each action ended: a toast, a shown dialog, the intent handed to another app,
 * or the DownloadManager request recorded in WebkitDownloader.projections. setUp starts and inits
 * the rig before each test, and tearDown clears the projections and stops the rig. perform resets
 * OperateActionImpl.resultCode and the device's other-app intent before each action, so its
 * assertions see only that action's effects.
 */
package com.mivaria.operate.action;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import com.mivaria.operate.GameRig;
import com.mivaria.operate.api.TheeOperate;
import com.mivaria.operate.api.TheeOrder;
import com.mivaria.operate.component.HtmlFullScreenDialog;
import com.mivaria.operate.component.web.BasicJsInterface;
import com.mivaria.operate.extension.index.UserCenterDialog;
import com.mivaria.operate.support.download.UrlProjection;
import com.mivaria.operate.support.download.WebkitDownloader;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static com.mivaria.operate.GameRig.server;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Store-app actions: VendingAppAction routes start the store app when it is installed
 * and offer its download when not; a page's basicNativeApi.performAction ends where each action
 * type sends it.
 */
@RunWith(RobolectricTestRunner.class)
public class StoreActionJobsTest {
    /**
     * Package installed by installApp and named by the box action below.
     */
    static final String STORE = "com.ssbq.vending";
    GameRig g;

    @Before
    public void setUp() throws Exception {
        g = GameRig.start();
        g.init();
    }

    @After
    public void tearDown() throws Exception {
        // projections is static, so a download queued in one test would still be found by url in
        // the next unless cleared here.
        WebkitDownloader.projections.clear();
        GameRig.stop();
    }

    /** The job: without the store app its download (the config's package url), with it the route page. */
    @Test
    public void routeStartsTheStoreAppOrItsDownload() throws Exception {
        // No store app is installed yet, so the launch offers its download instead of starting it.
        new VendingAppAction().openGiftDetail(7).launchOrDownload(g.game);
        g.settle();
        assertTrue(g.shown("Get the store app"));
        g.device.tap("Download");
        g.settle();
        assertEquals("Downloading…", ShadowToast.getTextOfLatestToast());
        // downloaded returns the uri handed to DownloadManager for this url, so equality means the
        // config's package url was queued unchanged.
        assertEquals(server.baseUrl() + "/store/com.ssbq.vending.apk", downloaded(server.baseUrl() + "/store/com.ssbq.vending.apk"));
        // A second launch while that download runs must add exactly one toast and show no offer
        // dialog.
        int toasts = ShadowToast.shownToastCount();
        new VendingAppAction().openGiftCenter().launchOrDownload(g.game);
        g.settle();
        assertEquals("a running download is only told", toasts + 1, ShadowToast.shownToastCount());
        assertFalse(g.shown("Get the store app"));

        // Once an app of version 5.2.0 answering actionRoute exists, the route starts it with an
        // intent whose "data" extra is JSON holding router and params.
        GameRig.installApp(STORE, "5.2.0", VendingAppAction.actionRoute);
        new VendingAppAction().openGameDetail().launchOrDownload(g.game);
        g.settle();
        Intent store = g.device.otherApp;
        assertEquals(VendingAppAction.actionRoute, store.getAction());
        assertEquals(STORE, store.getPackage());
        JSONObject data = new JSONObject(store.getStringExtra("data"));
        assertEquals("game/detail", data.getString("router"));
        assertEquals("10001", data.getJSONObject("params").getString("id"));
    }

    /** Each action type a page performs: toast, popup, links, user center, app (user data only to a named app) and box with fallback, download. */
    @Test
    public void pageActionsEndWhereTheirTypeSends() throws Exception {
        // Login, account choice and a recharge leave a page dialog open, whose "basicNativeApi"
        // bridge receives every action below.
        g.smsLogin();
        g.pickAccount();
        TheeOperate.recharge(g.game, new TheeOrder(6, "Gems"), (success, code, message) -> { });
        g.settle();
        WebView page = GameRig.page(GameRig.dialog());
        BasicJsInterface basic = GameRig.bridge(page, "basicNativeApi");
        String base = server.baseUrl();

        // The last argument is the code OperateActionImpl.resultCode must hold after the action
        // settles.
        perform(basic, "{\"action_type\":\"toast\",\"action_args\":{\"prompt\":\"Hello\"}}", 36);
        assertEquals("Hello", ShadowToast.getTextOfLatestToast());
        perform(basic, "{\"action_type\":\"popup\",\"action_args\":{\"title\":\"Notice\",\"prompt\":\"Read this\",\"positive_text\":\"OK\"}}", 35);
        assertTrue(g.shown("Read this"));
        g.device.tap("OK");
        perform(basic, "{\"action_type\":\"outer_link\",\"action_args\":{\"url\":\"https://example.org/a\"}}", 33);
        assertEquals(Intent.ACTION_VIEW, g.device.otherApp.getAction());
        assertEquals("https://example.org/a", g.device.otherApp.getDataString());
        perform(basic, "{\"action_type\":\"inner_link\",\"action_args\":{\"url\":\"" + base + "/page/news\",\"orientation\":\"follow_game\"}}", 32);
        assertEquals(base + "/page/news", ((HtmlFullScreenDialog) GameRig.dialog()).url);
        GameRig.dialog().dismiss();
        perform(basic, "{\"action_type\":\"sdk\",\"action_args\":{\"url\":\"" + base + "/page/gift\"}}", 32);
        assertEquals(base + "/page/gift", ((UserCenterDialog) GameRig.dialog()).url);
        GameRig.dialog().dismiss();

        // The app action carries a toast fallback, used while com.example.other is missing, hence
        // the toast's code 36.
        String app = "{\"action_type\":\"app\",\"action_args\":{\"action\":\"com.example.OPEN\",\"package\":\"com.example.other\"},"
                + "\"fallback_type\":\"toast\",\"fallback_args\":{\"prompt\":\"Get the app first\"}}";
        perform(basic, app, 36);
        assertEquals("Get the app first", ShadowToast.getTextOfLatestToast());
        GameRig.installApp("com.example.other", "1.0", "com.example.OPEN");
        // Installed, the app gets the intent with the logged-in user's uid as an extra.
        perform(basic, app, 31);
        assertEquals("com.example.other", g.device.otherApp.getPackage());
        assertEquals(server.user(g.mobile()).uid, g.device.otherApp.getStringExtra("uid"));
        // Removing the package field keeps the action but must drop the uid extra.
        perform(basic, app.replace(",\"package\":\"com.example.other\"", ""), 31);
        assertEquals("an action without a package gets no user data", null, g.device.otherApp.getStringExtra("uid"));

        String download = "{\"action_type\":\"download\",\"action_args\":{\"url\":\"" + base + "/store/com.ssbq.vending.apk\","
                + "\"title\":\"Store app\",\"prompt\":\"Get the store app\",\"negative_text\":\"No\",\"positive_text\":\"Get it\"}}";
        // The box needs version 5.1 or later and falls back to a download dialog built from the
        // download action's own args.
        String box = "{\"action_type\":\"box\",\"action_args\":{\"action\":\"" + VendingAppAction.actionRoute + "\",\"package\":\"" + STORE
                + "\",\"min_version_name\":\"5.1\"},\"fallback_type\":\"download\",\"fallback_args\":" + new JSONObject(download).get("action_args") + "}";
        perform(basic, box, 34);
        g.device.tap("Get it");
        g.settle();
        assertEquals(base + "/store/com.ssbq.vending.apk", downloaded(base + "/store/com.ssbq.vending.apk"));
        // 5.0.9 is below 5.1, so the fallback runs again; the download is still running, so only
        // the toast appears.
        GameRig.installApp(STORE, "5.0.9", VendingAppAction.actionRoute);
        perform(basic, box, 34);
        assertEquals("an older store app gets the download, already running", "Downloading…", ShadowToast.getTextOfLatestToast());
        GameRig.installApp(STORE, "5.2.0", VendingAppAction.actionRoute);
        perform(basic, box, 31);
        assertEquals(STORE, g.device.otherApp.getPackage());
        // 5.2-beta is still accepted as at least 5.1 and launches, code 31.
        GameRig.installApp(STORE, "5.2-beta", VendingAppAction.actionRoute);
        perform(basic, box, 31);
        // A download action for an app already installed ends with a toast and code 34.
        perform(basic, download, 34);
        assertEquals("The app is already installed.", ShadowToast.getTextOfLatestToast());
    }

    void perform(BasicJsInterface basic, String action, int resultCode) throws Exception {
        // Cleared first so a code or intent left by an earlier action cannot satisfy this call's
        // assertion.
        OperateActionImpl.resultCode = 0;
        g.device.otherApp = null;
        basic.performAction(action);
        g.settle();
        // The action JSON is the failure message, naming which action left the wrong code.
        assertEquals(action, resultCode, OperateActionImpl.resultCode);
    }

    /** The address of the download DownloadManager was given for this url. */
    static String downloaded(String url) {
        DownloadManager dm = (DownloadManager) RuntimeEnvironment.getApplication().getSystemService(Context.DOWNLOAD_SERVICE);
        // Fails with a NullPointerException when no download was queued for this url.
        DownloadManager.Request request = shadowOf(dm).getRequest(WebkitDownloader.projections.get(url).requestId);
        return shadowOf(request).getUri().toString();
    }

    /** A download url whose query holds a slash names its file by the path. */
    @Test
    public void downloadFileIsNamedByThePathBeforeTheQuery() {
        // The query "from=a/b" holds a slash, yet the name comes from the path before '?':
        // "store.apk", not "b".
        assertEquals("store.apk", new UrlProjection("http://127.0.0.1/d/store.apk?from=a/b").fileName);
    }
}
