/*
 * Drives the example game's tools through GameRig: h.invoke sends a JSON call built by call() and
 * returns the synchronous JSON answer, while callback results arrive as page scripts read with
 * h.toolsScript() and unpacked by scriptArg. Most tests first sign in, open the user center and
 * wait for ready. The first test uses onLogin and holdBackEnd to keep the tools' configuration
 * from arriving, so the not-ready answers can be checked before it is released. The TaskMoves
 * shadow records which tasks would be moved to the front, without moving any.
 */
package com.mivaria.operate.impl;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.view.View;
import android.view.ViewGroup;

import com.mivaria.example.ExampleGameActivity;
import com.mivaria.operate.GameRig;
import com.mivaria.operate.account.UserProvider;
import com.mivaria.operate.api.TheeOperate;
import com.mivaria.operate.impl.clicker.TouchEvent;
import com.mivaria.operate.impl.clicker.click.ContinuousClick;
import com.mivaria.operate.impl.floater.Floater;
import com.mivaria.operate.provider.OperateProvider;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowSettings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The game tools of the example game (Builtin load strategy) reached through the
 * user center page's gameToolNativeApi, DLLHelper, OperateImpl and GameTool, on the back-end
 * stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land", shadows = GameToolJobsTest.TaskMoves.class)
public class GameToolJobsTest {

    /** Records the tasks brought to the front. */
    @Implements(ActivityManager.class)
    public static class TaskMoves extends ShadowActivityManager {
        /**
         * The list is static and shared by every test, so it is cleared before each use.
         */
        public static final List<Integer> moved = new ArrayList<>();

        @Implementation
        protected void moveTaskToFront(int taskId, int flags) {
            moved.add(taskId);
        }
    }

    /**
     * Builds {"name":...} and adds "args" and "callbacks" only when they are not null. Both are
     * inserted as given, so they must already be JSON text; for example, call("isExecuting", null,
     * null) gives {"name":"isExecuting"}.
     */
    public static String call(String name, String args, String callbacks) {
        return "{\"name\":\"" + name + "\"" + (args == null ? "" : ",\"args\":" + args)
                + (callbacks == null ? "" : ",\"callbacks\":" + callbacks) + "}";
    }

    /** The JSON argument of the page script window.METHOD('ARG'), as the page's script reads it. */
    public static String scriptArg(String script) {
        // Takes the text between the first "('" and the last "')" and turns doubled backslashes
        // into single ones; for example, javascript:window.gt.conf('{"id":3}'); gives {"id":3}.
        // Escaped slashes written as \/ are left as they are.
        return script.substring(script.indexOf("('") + 2, script.lastIndexOf("')")).replace("\\\\", "\\");
    }

    @Test
    public void toolsStartAfterLoginAndGoOnLogout() throws Exception {
        GameRig h = GameRig.start();
        // A one-element array lets the login callback hand the release action back to this method.
        Runnable[] slowConf = new Runnable[1];
        // The observer is registered before init, so the back end is held from inside the login
        // notification, before any tools configuration request can be answered.
        onLogin(() -> slowConf[0] = holdBackEnd());    // the tools' conf is slow to come
        try {
            h.init();
            h.smsLogin();
            h.pickAccount();
            h.openUserCenter();
            // While the configuration is held back, both queries report status 2.
            assertEquals("{\"status\":2}", h.invoke(call("getGameToolStatus", null, null)));
            assertEquals("{\"status\":2}", h.invoke(call("isExecuting", null, null)));
            // The listener is registered before the tools are ready; its onSuccess script runs
            // once the configuration arrives.
            h.invoke(call("setGameToolListener", null, "{\"onSuccess\":\"gt.ready\"}"));
        } finally {
            // The release runs in finally, because a failed assertion would otherwise leave the
            // holding thread keeping the server locked and every later request unanswered.
            if (slowConf[0] != null) {
                slowConf[0].run();
            }
        }
        h.ready();
        assertEquals("javascript:window.gt.ready();", h.toolsScript());
        // Once the configuration has arrived, the status becomes 0.
        assertEquals("{\"status\":0}", h.invoke(call("getGameToolStatus", null, null)));
        h.invoke(call("startSpeedup", "{\"SpeedupRate\":2}", null));
        h.invoke(call("enterSpeedupMinimalMode", null, null));
        assertNotNull(GameTool.getInstance().getSpeedup().minimalView);

        // Logout stops a running speedup: once running turns false, the minimal view is gone and
        // the time scale is back to 1.
        TheeOperate.logout();
        h.await(() -> !GameTool.getInstance().getProvider().getConf().speedupConfig.running);
        assertNull(GameTool.getInstance().getSpeedup().minimalView);
        assertEquals(1f, GameTool.getInstance().getSpeedup().getTimeScale(), 0);
    }

    @Test
    public void clickSchemeSavedRunAndDeleted() throws Exception {
        GameRig h = GameRig.start().signIn().openUserCenter().ready();
        h.invoke(call("enterClickEdit", null, null));
        h.idleFor(100);
        // The guide appears only the first time; its last tap places the first point.
        h.device.tap("Add a point");           // the guide, once
        h.device.tap("Points are tapped in their order. Tap to go on.");
        h.device.tap("Got it");                // places the first point
        h.idle();
        h.device.touch(h.device.find("thee_ope_click_add_ll"));
        h.device.touch(h.device.find("thee_ope_click_save_ll"));
        // The scheme id is set only after the save is answered, so the test waits until it is
        // positive.
        h.await(() -> GameTool.getInstance().getClicker().getEventProvider().getScheme().id > 0);
        int id = GameTool.getInstance().getClicker().getEventProvider().getScheme().id;
        // Builds the expected game touches from the saved points: a down and an up at each rounded
        // point, so two points give four entries.
        List<String> points = new ArrayList<>();
        for (TouchEvent point : GameTool.getInstance().getClicker().getEventProvider().getSchemeEvents()) {
            points.add("ACTION_DOWN " + Math.round(point.x) + "," + Math.round(point.y));
            points.add("ACTION_UP " + Math.round(point.x) + "," + Math.round(point.y));
        }
        assertEquals(4, points.size());
        h.invoke(call("exitClicker", "{\"exit\":true}", null));

        // a fresh conf, as after a restart, holds the stored scheme
        h.invoke(call("getClickerConfig", "{\"refresh\":true}", "{\"onSuccess\":\"gt.conf\"}"));
        h.await(() -> String.valueOf(h.toolsScript()).contains("gt.conf"));
        JSONObject conf = new JSONObject(scriptArg(h.toolsScript()));
        assertEquals(GameRig.server.baseUrl() + "/page/clicker", conf.getString("tool_url"));
        assertEquals(id, conf.getJSONArray("schemes").getJSONObject(0).getInt("id"));
        assertEquals(2, conf.getJSONArray("schemes").getJSONObject(0).getJSONArray("events").length());

        h.invoke(call("enterClickExecute", "{\"schemeId\":" + id + "}", null));
        h.idle();
        // The recorded game touches are cleared so that only those produced by executing the
        // scheme are compared.
        h.gameTouches.clear();
        h.device.touch(h.device.find("thee_ope_click_execute_ll"));
        h.idle();
        h.idleFor(1000);
        // Only the first four touches, one round of the scheme, are compared, since execution is
        // still running, as isExecuting shows.
        assertEquals(points, h.gameTouches.subList(0, 4));
        assertEquals("{\"result\":true}", h.invoke(call("isExecuting", null, null)));
        h.invoke(call("exitClicker", "{\"exit\":true}", null));
        h.idle();
        assertFalse(ContinuousClick.isActive());
        h.settle(); // the executed scheme's save and its conf refresh are answered before the delete

        h.invoke(call("deleteScheme", "{\"schemeId\":" + id + "}", "{\"onSuccess\":\"gt.deleted\",\"onFail\":\"gt.failed\"}"));
        h.await(() -> String.valueOf(h.toolsScript()).contains("gt.deleted"));
        // The deleted scheme's id is passed to the success callback as a quoted string.
        assertEquals("javascript:window.gt.deleted('" + id + "');", h.toolsScript());
        assertTrue(GameTool.getInstance().getProvider().getConf().clickerConfig.schemes.isEmpty());
    }

    @Test
    public void recordedStrokesReplayAsTheSameTouches() throws Exception {
        GameRig h = GameRig.start().signIn().openUserCenter().ready();
        h.invoke(call("enterRecordEdit", null, null));
        h.idle();
        h.stroke(100, 200, 300, 220);
        h.stroke(400, 300, 420, 100);
        // The two strokes give six game touches between them, copied before the list is cleared.
        List<String> recorded = new ArrayList<>(h.gameTouches);
        assertEquals(6, recorded.size());
        h.device.tap("thee_ope_record_finish");
        h.gameTouches.clear();
        h.device.tap("thee_ope_record_execute");
        h.idleFor(1000);
        // Replaying the recording gives exactly the recorded touches, and the scheme holds the
        // same six events.
        assertEquals(recorded, h.gameTouches);
        assertEquals(6, GameTool.getInstance().getClicker().getEventProvider().getSchemeEvents().size());
    }

    @Test
    public void speedupStartsStopsAndKeepsItsRate() throws Exception {
        GameRig h = GameRig.start().signIn().openUserCenter().ready();
        h.invoke(call("startSpeedup", "{\"SpeedupRate\":2,\"isSpeedUp\":true}", "{\"onSuccess\":\"gt.started\"}"));
        h.idle();
        // The onSuccess script's argument is the speedup state: running, with rate 2.
        JSONObject state = new JSONObject(scriptArg(h.toolsScript()));
        assertTrue(state.getBoolean("isSpeedupRunning"));
        assertEquals(2, state.getDouble("SpeedupRate"), 0);
        // Changing the rate while speedup runs updates the time scale to 3 at once; stopping sets
        // it back to 1.
        h.invoke(call("setSpeedupRate", "{\"SpeedupRate\":3}", null));
        assertEquals(3, new JSONObject(h.invoke(call("getSpeedupRate", null, null))).getDouble("SpeedupRate"), 0);
        assertEquals("{\"isSpeedupRunning\":true}", h.invoke(call("isSpeedupRunning", null, null)));
        assertEquals(3f, GameTool.getInstance().getSpeedup().getTimeScale(), 0);
        h.invoke(call("stopSpeedup", null, "{\"onSuccess\":\"gt.stopped\"}"));
        assertEquals("{\"isSpeedupRunning\":false}", h.invoke(call("isSpeedupRunning", null, null)));
        assertEquals(1f, GameTool.getInstance().getSpeedup().getTimeScale(), 0);
    }

    @Test
    public void floatingWindowCarriesTheGameInTheBackground() throws Exception {
        GameRig h = GameRig.start().signIn().openUserCenter().ready();
        // Overlay permission is granted before the floating window is started.
        ShadowSettings.setCanDrawOverlays(true);
        h.invoke(call("startFloatWindow", null, null));
        assertEquals("{\"result\":true}", h.invoke(call("isFloatWindowEnable", null, null)));
        assertEquals("{\"result\":true}", h.invoke(call("hasAlertPermission", null, null)));
        View render = h.render();
        // The game's original parent is kept so the test can check where the render view returns
        // to.
        ViewGroup gameParent = (ViewGroup) render.getParent();

        // Sending the game to the background moves the render view into the floater's holder and
        // adds the floater container.
        h.device.home(true);
        assertEquals("{\"result\":true}", h.invoke(call("isFloatWindowRunning", null, null)));
        h.idleFor(500);
        Floater floater = GameTool.getInstance().getFloater();
        assertSame(floater.container.holder, render.getParent());
        assertTrue(floater.container.added);

        // "return game" brings the game's task to the front
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.REORDER_TASKS");
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.taskId = 7;
        task.id = 7;
        task.topActivity = new ComponentName(RuntimeEnvironment.getApplication(), ExampleGameActivity.class);
        shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.ACTIVITY_SERVICE))
                .setTasks(Collections.singletonList(task));
        TaskMoves.moved.clear();
        h.device.tap("thee_ope_floater_return");
        assertEquals(Collections.singletonList(7), TaskMoves.moved);

        // Back in the foreground, the render view returns to its original parent at index 0 and
        // the container is removed.
        h.device.home(false);
        h.idle();
        assertSame(gameParent, render.getParent());
        assertEquals(0, gameParent.indexOfChild(render));
        assertFalse(floater.container.added);

        // at a later login the game shows no render view: nothing moves out and back
        gameParent.removeView(render);
        floater.init(h.game, floater.config);
        h.device.home(true);
        h.idleFor(500);
        h.device.home(false);
        h.idle();
        assertNull(render.getParent());
        assertFalse(floater.container.added);
    }

    @Test
    public void engineAndSwitchesAnswerFromTheConf() throws Exception {
        GameRig h = GameRig.start();
        // The served tools configuration is edited before sign-in, so the configuration fetched at
        // login carries the cocos engine and the disabled clicker.
        JSONObject tools = GameRig.server.texts.getJSONObject("tool_conf");
        tools.put("engine", "cocos");
        tools.getJSONObject("clicker").put("enable", false);
        h.signIn().openUserCenter().ready();
        // The engine is reported in upper case, and the clicker switch follows the enable flag set
        // to false above.
        assertEquals("{\"result\":\"COCOS\"}", h.invoke(call("getGameEngine", null, null)));
        assertEquals("{\"SpeedupSwitch\":true,\"ClickerSwitch\":false,\"FloatSwitch\":true}", h.invoke(call("getGameToolSwitch", null, null)));
    }

    /**
     * A slow back end: no request is answered (its handlers share the server's lock) until the
     * returned action runs; the test runs it in a finally.
     */
    static Runnable holdBackEnd() {
        // The thread takes the server's monitor and counts down held, then waits on release; the
        // caller waits on held, so the lock is already taken when this method returns. An
        // interrupt restores the flag and leaves the synchronized block, which releases the lock.
        CountDownLatch held = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        new Thread(() -> {
            synchronized (GameRig.server) {
                held.countDown();
                try {
                    release.await();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }).start();
        try {
            held.await();
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
        // Counting down release lets the holding thread leave the synchronized block.
        return release::countDown;
    }

    /** Runs the action within the login's own notification, before anything after it. */
    static void onLogin(Runnable action) {
        // The observer removes itself on the first onLogin, so the action runs only once;
        // java.util.Observable notifies from a copy of its observer list, so removing it during
        // update is allowed.
        OperateProvider.getInstance().getUserProvider().addObserver(new Observer() {
            @Override
            public void update(Observable o, Object arg) {
                if (arg == UserProvider.LoginStatus.onLogin) {
                    o.deleteObserver(this);
                    action.run();
                }
            }
        });
    }
}
