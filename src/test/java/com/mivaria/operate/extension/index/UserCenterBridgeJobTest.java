/*
 * Tests that call the user center page's bridges through g.js, as the page's script would, and
 * check the results in the returned JSON, dialogs, activities, toasts, the last script loaded and
 * the back-end stub's state. Most tests sign in and tap the ball first to open the
 * UserCenterDialog. The helper userCenter does the same and returns the dialog's AlWebView, so the
 * web-client tests can call its callbacks directly. For those tests, request builds a fake
 * WebResourceRequest, and REFUSED supplies a fixed connection error.
 */
package com.mivaria.operate.extension.index;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebViewClient;

import com.mivaria.operate.account.AccountsSelectorDialog;
import com.mivaria.operate.api.TheeOperate;
import com.mivaria.operate.component.FullscreenImgDialog;
import com.mivaria.operate.component.OperateActivity;
import com.mivaria.operate.component.web.KeyboardMonitor;
import com.mivaria.operate.GameRig;
import com.mivaria.operate.im.port.api.MobileIM;
import com.mivaria.operate.support.AlContext;
import com.mivaria.operate.support.component.webview.AlWebView;
import com.mivaria.operate.support.component.webview.FileChooseWebChromeClient;
import com.mivaria.stub.backend.BackendServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The user center page's bridges, fabNativeApi and basicNativeApi, called as its script calls them. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land")
public class UserCenterBridgeJobTest {

    @After
    public void tearDown() {
        GameRig.stop();
    }

    /** user, game, device, sdk and vending tell the page the logged-in user and the game's config. */
    @Test
    public void basicBridgeTellsUserGameDeviceSdkVending() throws Exception {
        GameRig g = GameRig.start().withIm();
        // Using a fresh number makes this sign-in register a new user, which is why the "register"
        // flag is expected to be true.
        g.mobile = GameRig.newNumber(); // registered by this login
        BackendServer.User user = GameRig.server.user(g.signIn().mobile);
        g.run("tap thee_ope_id_fab");

        JSONObject me = new JSONObject((String) g.js("basicNativeApi", "user"));
        assertEquals(user.uid, me.getString("uid"));
        assertEquals(TheeOperate.getCurrentUser().getAccount(), me.getString("account"));
        assertEquals(TheeOperate.getCurrentUser().getToken(), me.getString("alt_token"));
        // "token" must be a live session on the back end, while "alt_token" is the SDK user's own
        // token; the two are checked separately.
        assertTrue(GameRig.server.sessions.containsKey(me.getString("token")));
        assertTrue(me.getBoolean("register"));
        JSONObject game = new JSONObject((String) g.js("basicNativeApi", "game"));
        assertEquals("10001", game.getString("key"));
        assertEquals("Example Game", game.getString("gameName"));
        assertEquals("example-client", game.getString("clientId"));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, game.getInt("orientation"));
        assertEquals(35, new JSONObject((String) g.js("basicNativeApi", "device")).getInt("api"));
        JSONObject sdk = new JSONObject((String) g.js("basicNativeApi", "sdk"));
        assertFalse(sdk.getBoolean("isPortrait"));
        assertEquals("Builtin-1.4.0.183", sdk.getString("implVersionCode"));
        assertEquals(user.uid, new JSONObject(sdk.getString("device")).getString("UID"));
        assertFalse(new JSONObject((String) g.js("basicNativeApi", "vending")).getBoolean("installed"));
    }

    /** requestData goes to the back end with the user's token; the answer or the failure goes to the page. */
    @Test
    public void requestDataGoesThroughBackEnd() throws Exception {
        GameRig g = GameRig.start().withIm();
        g.signIn();
        g.run("tap thee_ope_id_fab");
        // The path is relative to the back end; the answer is passed to window.onUser, and its
        // JSON starts with code 0 and carries the mobile masked as "139****".
        g.js("basicNativeApi", "requestData", "{\"url\":\"info/user-detail\",\"method\":\"post\",\"successFuncName\":\"onUser\",\"failFuncName\":\"onFail\"}");
        assertTrue(g.lastScript(), g.lastScript().startsWith("javascript:window.onUser({\"code\":0"));
        assertTrue(g.lastScript().contains("\"mobile\":\"139****"));
        // An unknown path, here with no method given, ends in the failFuncName callback instead.
        g.js("basicNativeApi", "requestData", "{\"url\":\"no-such\",\"successFuncName\":\"onUser\",\"failFuncName\":\"onFail\"}");
        assertTrue(g.lastScript(), g.lastScript().startsWith("javascript:window.onFail("));
    }

    /** performAction runs the action; logoutClick asks first, and only "Log out" logs out. */
    @Test
    public void performActionAndLogoutClick() throws Exception {
        GameRig g = GameRig.start().withIm();
        g.signIn();
        g.run("tap thee_ope_id_fab");
        g.js("basicNativeApi", "performAction", "{\"action_type\":\"toast\",\"action_args\":{\"prompt\":\"Hello\"}}");
        assertEquals("Hello", ShadowToast.getTextOfLatestToast());

        // logoutClick only opens a confirmation, so Cancel leaves the user logged in; the second
        // call's "Log out" ends the session and removes the ball.
        g.js("fabNativeApi", "logoutClick");
        g.run("tap Cancel");
        assertTrue(TheeOperate.isLogin());
        g.js("fabNativeApi", "logoutClick");
        g.run("tap Log out");
        assertFalse(TheeOperate.isLogin());
        assertFalse(g.shown("thee_ope_id_fab"));
    }

    /** openHtmlPage opens the page in OperateActivity in its orientation; openFullscreenImg shows the image. */
    @Test
    public void openHtmlPageAndFullscreenImg() throws Exception {
        GameRig g = GameRig.start().withIm();
        g.signIn();
        g.run("tap thee_ope_id_fab");
        String help = GameRig.server.baseUrl() + "/page/help";
        // The orientation "portrait" becomes SCREEN_ORIENTATION_PORTRAIT on the new
        // OperateActivity.
        g.js("fabNativeApi", "openHtmlPage", "{\"title\":\"Help\",\"url\":\"" + help + "\",\"orientation\":\"portrait\"}");
        assertTrue(g.top() instanceof OperateActivity);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, g.top().getRequestedOrientation());
        assertEquals(help, org.robolectric.Shadows.shadowOf(g.device.page()).getLastLoadedUrl());
        // dismiss, called from the opened page, finishes that activity and returns to the game.
        g.js("basicNativeApi", "dismiss");
        assertFalse(g.top() instanceof OperateActivity);

        String img = GameRig.server.baseUrl() + "/page/img";
        g.js("fabNativeApi", "openFullscreenImg", img);
        FullscreenImgDialog dialog = (FullscreenImgDialog) GameRig.dialog();
        assertTrue(dialog.isShowing());
        assertEquals(img, dialog.imageUrl);
        g.run("logout");
        assertFalse(TheeOperate.isLogin());
    }

    /** A closed user center keeps no IM listener and makes no keyboard monitor on the game's resumes. */
    @Test
    public void closedUserCenterLetsGoOfListeners() throws Exception {
        GameRig g = GameRig.start().withIm();
        g.signIn();
        // The receiver count is taken before the user center opens, so equality after hideWindow
        // shows that the dialog's IM listener was removed again.
        int receivers = MobileIM.receivers.size();
        g.run("tap thee_ope_id_fab");
        UserCenterDialog dialog = (UserCenterDialog) GameRig.dialog();
        g.run("js fabNativeApi hideWindow");
        assertEquals(receivers, MobileIM.receivers.size());
        KeyboardMonitor monitor = dialog.keyboardMonitor;
        // The game is paused and resumed; the same monitor instance afterwards shows that the
        // resume did not build a new one for the closed dialog.
        g.leaveAndReturn();
        assertSame(monitor, dialog.keyboardMonitor);
    }

    /** switchAccount lists the user's game accounts; a picked one is the next login's account. */
    @Test
    public void switchAccountPicksAnotherAccount() throws Exception {
        GameRig g = GameRig.start().withIm();
        g.signIn();
        String first = TheeOperate.getCurrentUser().getAccount();
        g.run("tap thee_ope_id_fab");
        g.js("fabNativeApi", "switchAccount");
        assertTrue(GameRig.dialog() instanceof AccountsSelectorDialog);
        // Picking another account logs out, and the next login uses that account, so its name
        // differs from the first.
        g.run("tap Add account", "tap Account 2");
        assertFalse(TheeOperate.isLogin());
        g.run("login");
        assertTrue(TheeOperate.isLogin());
        assertNotEquals(first, TheeOperate.getCurrentUser().getAccount());
    }

    /** The user center's web view, opened after sign-in. */
    static AlWebView userCenter() throws Exception {
        GameRig g = GameRig.start().withIm();
        g.signIn();
        g.run("tap thee_ope_id_fab");
        return ((UserCenterDialog) GameRig.dialog()).webView;
    }

    static WebResourceRequest request(String url, boolean mainFrame) {
        // The proxy answers only getUrl and isForMainFrame and returns null for every other
        // method; a call to another method with a primitive return type would throw
        // NullPointerException on unboxing.
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(), new Class<?>[]{WebResourceRequest.class},
                (proxy, method, args) -> method.getName().equals("getUrl") ? Uri.parse(url) : method.getName().equals("isForMainFrame") ? mainFrame : null);
    }

    /**
     * The error is a connect failure with a fixed description, shared by both web-client tests.
     */
    static final WebResourceError REFUSED = new WebResourceError() {
        public int getErrorCode() {
            return WebViewClient.ERROR_CONNECT;
        }

        public CharSequence getDescription() {
            return "net::ERR_CONNECTION_REFUSED";
        }
    };

    /** A failed image leaves the page shown; a bad certificate is refused, also with the ignore option; no mixed content. */
    @Test
    public void pageKeepsSubResourceErrorsAndRefusesBadCertificates() throws Exception {
        AlWebView web = userCenter();
        // Passing false for mainFrame marks this as a sub-resource error, so the page is expected
        // to stay visible.
        web.webClient.onReceivedError(web.webView, request(GameRig.server.baseUrl() + "/img/a.png", false), REFUSED);
        assertEquals(View.VISIBLE, web.getVisibility());

        List<String> decisions = new ArrayList<>();
        SslErrorHandler handler = new SslErrorHandler() {
            public void proceed() {
                decisions.add("proceed");
            }

            public void cancel() {
                decisions.add("cancel");
            }
        };
        // An untrusted certificate error for an https url; each decision the handler receives is
        // recorded in order.
        SslError error = new SslError(SslError.SSL_UNTRUSTED, new SslCertificate("a", "b", new Date(), new Date()), "https://a.example/");
        web.webClient.onReceivedSslError(web.webView, handler, error);
        // The positive button of the alert shown for the first error is clicked, and the main
        // looper is idled so the click's posted work runs; the result is still recorded as a
        // cancel.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Even with the ignore option set, the second error is cancelled as well, giving two
        // cancels in total.
        AlContext.options().ignoreSslError = true;
        web.webClient.onReceivedSslError(web.webView, handler, error);
        assertEquals(Arrays.asList("cancel", "cancel"), decisions);
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, web.webView.getSettings().getMixedContentMode());
    }

    /** The web view put back into its window loads with an error handler, which then gets the page's errors. */
    @Test
    public void webViewPutBackLoadsWithItsErrorHandler() throws Exception {
        AlWebView web = userCenter();
        // The web view is removed and re-added at the same index, so it is detached and attached
        // again at its old place in the window.
        ViewGroup parent = (ViewGroup) web.getParent();
        int at = parent.indexOfChild(web);
        parent.removeView(web);
        parent.addView(web, at);
        String help = GameRig.server.baseUrl() + "/page/help";
        List<String> errors = new ArrayList<>();
        // The callback given to loadUrl must receive the url of a main-frame error for that page,
        // here exactly once.
        web.loadUrl(help, (url, description) -> errors.add(url));
        assertEquals(help, shadowOf(web.webView).getLastLoadedUrl());
        web.webClient.onReceivedError(web.webView, request(help, true), REFUSED);
        assertEquals(Arrays.asList(help), errors);
    }

    /** On the legacy chooser path an html page's file input gets the picked file. */
    @Test
    public void legacyFileChooserHandsThePickToThePage() throws Exception {
        GameRig g = GameRig.start().withIm();
        g.signIn();
        g.run("tap thee_ope_id_fab");
        g.js("fabNativeApi", "openHtmlPage", "{\"title\":\"Help\",\"url\":\"" + GameRig.server.baseUrl() + "/page/help\"}");
        // The html page opened above uses a FileChooseWebChromeClient, and its legacy
        // openFileChooser takes a single-Uri callback.
        FileChooseWebChromeClient chooser = (FileChooseWebChromeClient) shadowOf(g.device.page()).getWebChromeClient();
        AtomicReference<Uri> picked = new AtomicReference<>();
        chooser.openFileChooser(picked::set);
        Uri file = Uri.parse("content://media/a.png");
        // A RESULT_OK intent whose data is the file Uri must reach that callback unchanged.
        chooser.onActivityResult(2, Activity.RESULT_OK, new Intent().setData(file));
        assertEquals(file, picked.get());
    }
}
