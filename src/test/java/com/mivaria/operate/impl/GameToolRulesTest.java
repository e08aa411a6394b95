/*
 * Robolectric tests, on a 640x360 landscape screen, of the rules behind the game-tool calls. Most
 * tests start a GameRig that is signed in with the user center open, send calls built by
 * GameToolJobsTest.call(name, params, callbacks) and check four things: the JSON each call
 * returns, the script handed back to the tools page (read with scriptArg), the state of the
 * GameTool singleton, and where the game view sits. The get and body helpers let the speedup test
 * send a hand-made request straight to the page's WebViewClient and read the answer as text.
 */
package com.mivaria.operate.impl;

import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.mivaria.operate.GameRig;
import com.mivaria.operate.dll.DLLHelper;
import com.mivaria.operate.dll.DLLImplApk;
import com.mivaria.operate.impl.speedup.Speedup;
import com.mivaria.operate.provider.OperateProvider;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;

import static com.mivaria.operate.impl.GameToolJobsTest.call;
import static com.mivaria.operate.impl.GameToolJobsTest.scriptArg;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The rules under the game-tool jobs (core notes §3.2 and the game-tool rows of §4).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land")
public class GameToolRulesTest {

    @Test
    public void toolsAnswerNotReadyUntilTheirConfIsIn() throws Exception {
        GameRig h = GameRig.start().signIn().openUserCenter().ready();
        DLLHelper dll = OperateProvider.getInstance().getDllHelper();
        dll.state = 3;          // a plug-in that failed to load
        // With the plug-in state forced to 3, the tool status echoes 3 while the engine query
        // answers 2.
        assertEquals("{\"status\":3}", h.invoke(call("getGameToolStatus", null, null)));
        assertEquals("{\"status\":2}", h.invoke(call("getGameEngine", null, null)));
        // The state goes back to 0 so that the second half depends only on the conf request.
        dll.state = 0;

        // the back end no longer knows the game login: no conf, the tools stay off
        OperateProvider.getInstance().getUserProvider().setMinorToken("gt-expired");
        dll.initImpl(h.game);
        // The test waits until initImplState reaches 3, which is what it expects once the conf
        // request fails for the expired token.
        h.await(() -> dll.initImplState == 3);
        // With no conf, both the status and isExecuting answer 2, and registering a listener still
        // returns an empty object instead of an error.
        assertEquals("{\"status\":2}", h.invoke(call("getGameToolStatus", null, null)));
        assertEquals("{\"status\":2}", h.invoke(call("isExecuting", null, null)));
        assertEquals("{}", h.invoke(call("setGameToolListener", null, "{\"onSuccess\":\"gt.ready\"}")));
    }

    @Test
    public void externalStrategyWithoutAPluginStartsTheBuiltinTools() throws Exception {
        GameRig h = GameRig.start("External").signIn().openUserCenter().ready();
        // The "External" strategy with no plug-in puts DLLImplApk into builtin mode, and the tool
        // status then reads 0.
        assertTrue(DLLImplApk.singleton().isBuiltinMode());
        assertEquals("{\"status\":0}", h.invoke(call("getGameToolStatus", null, null)));
    }

    @Test
    public void schemesFromTheSettingsPageAreKeptByIdAndErrorsGoToOnFail() throws Exception {
        GameRig h = GameRig.start().signIn().openUserCenter().ready();
        // The call count is taken before the scheme calls, so the last assertion can show that the
        // calls below reached the back end.
        int confCalls = GameRig.server.calls.size();
        h.invoke(call("getClickerConfig", "{\"refresh\":false}", "{\"onSuccess\":\"gt.conf\"}"));
        h.idle();
        // The first read of the clicker config hands the callback an empty schemes array.
        assertEquals("[]", new JSONObject(scriptArg(h.toolsScript())).getJSONArray("schemes").toString());
        String callbacks = "{\"onSuccess\":\"gt.saved\",\"onFail\":\"gt.failed\"}";
        String scheme = "{\"name\":\"Farm\",\"type\":1,\"interval\":500,\"events\":[{\"action\":0,\"x\":10,\"y\":20}]}";
        // The scheme travels as a JSON string inside params, hence JSONObject.quote; the copy
        // passed to gt.saved carries an id as well as the fields sent.
        h.invoke(call("saveScheme", "{\"scheme\":" + JSONObject.quote(scheme) + "}", callbacks));
        h.await(() -> String.valueOf(h.toolsScript()).contains("gt.saved"));
        JSONObject saved = new JSONObject(scriptArg(h.toolsScript()));
        assertEquals("Farm", saved.getString("name"));
        // Saving the returned object again, id included, under a new name replaces the scheme: the
        // conf still holds one scheme with the same id.
        String renamed = saved.put("name", "Farm 2").toString();
        h.invoke(call("saveScheme", "{\"scheme\":" + JSONObject.quote(renamed) + "}", callbacks));
        h.await(() -> String.valueOf(h.toolsScript()).contains("Farm 2"));
        h.await(() -> GameTool.getInstance().getProvider().getConf().clickerConfig.toString().contains("Farm 2"));
        assertEquals(1, GameTool.getInstance().getProvider().getConf().clickerConfig.schemes.size());
        assertEquals(saved.getInt("id"), GameTool.getInstance().getProvider().getConf().clickerConfig.schemes.get(0).id);

        // An unknown id leaves the schemes as they are and calls onFail with the message as a
        // quoted string argument.
        h.invoke(call("deleteScheme", "{\"schemeId\":99999}", callbacks));
        h.await(() -> String.valueOf(h.toolsScript()).contains("gt.failed"));
        assertEquals("javascript:window.gt.failed('No such scheme: 99999');", h.toolsScript());
        assertEquals(1, GameTool.getInstance().getProvider().getConf().clickerConfig.schemes.size());
        assertTrue(GameRig.server.calls.size() > confCalls);
    }

    @Test
    public void aRecordingHoldsAtMost100Strokes() throws Exception {
        GameRig h = GameRig.start().signIn().openUserCenter().ready();
        // The strokes are drawn after enterRecordEdit so that they count toward a recording.
        h.invoke(call("enterRecordEdit", null, null));
        h.idle();
        // One stroke past the cap; each stroke gives three events, so the 100 kept strokes make
        // 300 scheme events while the game gets all 101 × 3 = 303 touches.
        for (int i = 0; i < 101; i++) {
            h.stroke(100, 100 + i, 300, 100 + i);
        }
        assertEquals("A recording holds at most 100 strokes.", ShadowToast.getTextOfLatestToast());
        assertEquals(300, GameTool.getInstance().getClicker().getEventProvider().getSchemeEvents().size());
        assertEquals(303, h.gameTouches.size());       // the game still gets every touch
    }

    @Test
    public void speedupKeepsWithinItsCapsAndWebPagesGetTheSpeedScript() throws Exception {
        GameRig h = GameRig.start();
        WebView page = new WebView(h.game);            // a web game
        ((ViewGroup) h.render().getParent()).addView(page);
        page.loadUrl(GameRig.server.baseUrl() + "/page/webgame");
        h.signIn().openUserCenter().ready();
        // Asked for 10, the time scale stops at 4.
        h.invoke(call("startSpeedup", "{\"SpeedupRate\":10}", null));
        assertEquals(4f, GameTool.getInstance().getSpeedup().getTimeScale(), 0);   // conf "speedup": 4
        // With isSpeedUp false, a rate of 2 becomes a slow-down to 1/2 = 0.5, and the same value
        // is pushed to the page through changewebspeed.
        h.invoke(call("setSpeedupRate", "{\"SpeedupRate\":2,\"isSpeedUp\":false}", null));
        assertEquals(0.5f, GameTool.getInstance().getSpeedup().getTimeScale(), 0);
        assertTrue(shadowOf(page).getLastEvaluatedJavascript().endsWith("changewebspeed(0.5);"));

        // Calling the speedup's GearClient directly shows what it serves for a page and for an API
        // path.
        Speedup.GearClient client = (Speedup.GearClient) shadowOf(page).getWebViewClient();
        String html = body(client.shouldInterceptRequest(page, get(GameRig.server.baseUrl() + "/page/webgame")));
        // The served HTML keeps the page's body and adds the Gear script and a multiple=10 setting
        // before the closing body tag.
        assertTrue(html, html.startsWith("<!DOCTYPE html><html><body><h3>webgame</h3><script type=\"text/javascript\" charset=\"utf-8\">var Gear="));
        assertTrue(html, html.endsWith("changewebspeed(speed){if(Gear!=null){if(speed==0.5){Gear.setRate(speed)}Gear.setRate((speed-1)*0.1*multi+1)}}</script>\n"
                + "<script type=\"text/javascript\">multiple=10</script>\n</body></html>"));
        // A /v1.0 path the back end does not know comes back as the back end's JSON error body.
        String json = body(client.shouldInterceptRequest(page, get(GameRig.server.baseUrl() + "/v1.0/no-such-api")));
        assertEquals("{\"code\":100400,\"message\":\"No such api: no-such-api\"}", json);
    }

    @Test
    public void floaterNeedsItsSwitchAndThePermissionAndCloseGivesTheGameBack() throws Exception {
        GameRig h = GameRig.start().signIn().openUserCenter().ready();
        View render = h.render();
        ViewGroup gameParent = (ViewGroup) render.getParent();
        h.invoke(call("startFloatWindow", null, null));
        h.device.home(true);                              // no permission yet
        h.idleFor(500);
        // assertSame checks for the very same parent, so the view was not moved into the floater.
        assertSame(gameParent, render.getParent());
        h.device.home(false);

        // Permission is granted but the floater is switched off, so isFloatWindowEnable reports
        // false and going home again leaves the view in place.
        ShadowSettings.setCanDrawOverlays(true);
        h.invoke(call("stopFloatWindow", null, null));
        assertEquals("{\"result\":false}", h.invoke(call("isFloatWindowEnable", null, null)));
        h.device.home(true);                              // switched off
        h.idleFor(500);
        assertSame(gameParent, render.getParent());
        h.device.home(false);

        // With both the switch and the permission, going home moves the game view into the holder
        // of the floater's container.
        h.invoke(call("startFloatWindow", null, null));
        h.device.home(true);
        h.idleFor(500);
        assertSame(GameTool.getInstance().getFloater().container.holder, render.getParent());
        // Close hands the view back to its first parent and removes the container at once; coming
        // back from home then leaves the view there.
        h.device.tap("thee_ope_floater_close");
        assertSame(gameParent, render.getParent());
        assertFalse(GameTool.getInstance().getFloater().container.added);
        h.device.home(false);
        h.idle();
        assertSame(gameParent, render.getParent());
    }

    @Test
    public void toolConfSectionsDefaultWhenMissing() throws Exception {
        // Parsing a conf with only engine and speedup leaves the floater and clicker sections at
        // their defaults, and a speedup_rate of 0.5 is raised to 1. Lower-case "unity" maps to
        // UNITY, while "flash", a name not in the list, parses as UNKNOWN.
        GameToolConf conf = new GameToolConf();
        conf.parse(new JSONObject("{\"engine\":\"unity\",\"speedup\":{\"enable\":true,\"speedup_rate\":0.5}}"));
        assertEquals("UNITY", conf.floaterConfig.parseEngineType().name());
        assertFalse(conf.floaterConfig.switched);
        assertFalse(conf.clickerConfig.enable);
        assertTrue(conf.speedupConfig.enable);
        assertEquals(1f, conf.speedupConfig.speedupRate, 0);    // at least 1
        conf.parse(new JSONObject("{\"engine\":\"flash\"}"));
        assertEquals("UNKNOWN", conf.floaterConfig.parseEngineType().name());
    }

    /**
     * A main-frame GET request for the URL with no headers, enough for shouldInterceptRequest.
     */
    public static WebResourceRequest get(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    /**
     * Reads the whole response stream in 8 KB chunks and decodes it as UTF-8; the loop stops when
     * read returns 0 or -1.
     */
    public static String body(WebResourceResponse response) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        InputStream in = response.getData();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toString(StandardCharsets.UTF_8.name());
    }
}
