package com.mivaria.operate.impl;

import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.mivaria.example.ExampleGameActivity;
import com.mivaria.example.ExampleLauncher;
import com.mivaria.operate.api.IOperateNative;
import com.mivaria.operate.api.TheeOperate;
import com.mivaria.operate.api.TheeOptions;
import com.mivaria.operate.account.Issue13Game;
import com.mivaria.operate.account.UserProvider;
import com.mivaria.operate.dll.DLLHelper;
import com.mivaria.operate.impl.clicker.click.ContinuousClick;
import com.mivaria.operate.impl.clicker.click.FloatingControlClick;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.stub.backend.BackendServer;

import org.json.JSONObject;
import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * Issue 18's tests run the example game as ExampleLauncher starts it (Builtin game tools) on the
 * back-end stand-in, one for the test JVM (the SDK copies the API base into constants when its
 * classes load), and drive it with the example's device commands: a player logs in with a name
 * and password, opens the user center from the assist ball and calls its gameToolNativeApi as the
 * page does; a finger touches the windows on screen.
 */
public class GameToolHarness {
    public static int players;

    public final ExampleLauncher device = new ExampleLauncher();
    public final BackendServer server;
    public final String login;
    /** The touches the game's render view got, as "ACTION x,y". */
    public final List<String> gameTouches = new ArrayList<>();

    public GameToolHarness() throws Exception {
        this("Builtin");
    }

    /** strategy: the key_dll_strategy setting. */
    public GameToolHarness(String strategy) throws Exception {
        server = BackendServer.shared();
        newProcess();
        device.server = server;
        login = "gamer18x" + (++players);
        ExampleLauncher.writeSdkExt(server, strategy);
        device.activities.add(Robolectric.buildActivity(ExampleGameActivity.class).setup());
        render().setOnTouchListener((v, event) -> {
            gameTouches.add(MotionEvent.actionToString(event.getActionMasked()) + " " + Math.round(event.getX()) + "," + Math.round(event.getY()));
            return true;
        });
    }

    /**
     * The SDK's singletons outlive a test: puts back the state a new process starts with (init,
     * login, the game tools' loading and the tools' own).
     */
    public static void newProcess() {
        Issue13Game.newProcess();
        DLLHelper dll = OperateProvider.getInstance().getDllHelper();
        dll.state = 6;
        dll.initImplState = 6;
        dll.nativeProxy = null;
        dll.pendingCallback = null;
    }

    /** The tools' own state; only after init: ClickerConfProvider copies the API base when it loads. */
    public static void newTools() {
        GameTool tool = GameTool.getInstance();
        tool.provider.conf = null;
        tool.nativeApi = null;
        tool.speedup.minimalView = null;
        tool.floater.container = null;
        tool.floater.config = null;
        tool.floater.viewHelper = null;
        tool.floater.scheduled = tool.floater.started = tool.floater.closedByUser = false;
        tool.clicker.eventProvider.scheme = null;
        tool.clicker.eventProvider.contentWidth = 0;
        tool.clicker.continuousClick.control = null;
        tool.clicker.continuousClick.points.clear();
        tool.clicker.recordReceiver.layout = null;
        tool.clicker.recordReceiver.control = null;
        ContinuousClick.active = false;
        FloatingControlClick.finished = true;
    }

    public ExampleGameActivity game() {
        return (ExampleGameActivity) device.activities.get(0).get();
    }

    /** The game's render view. */
    public SurfaceView render() {
        return (SurfaceView) ((ViewGroup) ((ViewGroup) game().findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
    }

    public static DLLHelper dllHelper() {
        return OperateProvider.getInstance().getDllHelper();
    }

    /**
     * Init as the example does, then the account login of a player the back end knows as an
     * adult, until the login result is in.
     */
    public GameToolHarness login() throws Exception {
        BackendServer.User user = server.addUser(login, "secret18");
        user.realName = "Li Lei";
        user.idCard = "110101199003074514";
        List<String> inits = new ArrayList<>();
        TheeOperate.init(game(), new TheeOptions(ExampleGameActivity.GAME_ID, ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE)
                .setDebugEnabled(true), (success, code, message) -> inits.add(success + " " + code));
        until("init", () -> shown("Agree") || !inits.isEmpty());
        if (shown("Agree")) {
            device.tap("Agree");
        }
        until("init", () -> !inits.isEmpty());
        newTools();
        List<String> logins = new ArrayList<>();
        TheeOperate.login(game(), (success, code, message, u) -> logins.add(success + " " + code));
        tap("thee_ope_account_id_tv_type_password");
        device.type("thee_ope_account_id_edt_account", login);
        device.type("thee_ope_account_id_edt_password", "secret18");
        device.tap("thee_ope_account_id_cb_agreement");
        device.tap("thee_ope_account_mobile_id_tv_password_login");
        tap("thee_ope_account_selector_item_rl_container");
        until("login", () -> !logins.isEmpty());
        return this;
    }

    /**
     * A slow back end: no request is answered (its handlers share the server's lock) until the
     * returned action runs; the test runs it in a finally.
     */
    public Runnable holdBackEnd() {
        CountDownLatch held = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        new Thread(() -> {
            synchronized (server) {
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
        return release::countDown;
    }

    /** Runs the action within the login's own notification, before anything after it. */
    public void onLogin(Runnable action) {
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

    /** Taps the assist ball: the user center page opens with its bridges. */
    public GameToolHarness openUserCenter() throws Exception {
        tap("thee_ope_id_fab");
        until("user center", () -> pageOrNull() != null);
        return this;
    }

    /** Waits until the game tools are ready. */
    public GameToolHarness ready() throws Exception {
        until("game tools", () -> dllHelper().state == 0 && dllHelper().initImplState == 0);
        return this;
    }

    /** Taps the view once it is shown. */
    public void tap(String name) throws Exception {
        until(name, () -> shown(name));
        device.tap(name);
    }

    public boolean shown(String name) {
        return device.shown(name);
    }

    public WebView pageOrNull() {
        for (View root : device.windows()) {
            WebView web = device.findWeb(root);
            if (web != null && shadowOf(web).getJavascriptInterface("gameToolNativeApi") != null) {
                return web;
            }
        }
        return null;
    }

    /** The page's script calling gameToolNativeApi.invoke(json); the answer. */
    public String invoke(String json) {
        return ((IOperateNative) shadowOf(pageOrNull()).getJavascriptInterface("gameToolNativeApi")).invoke(json);
    }

    /** The game tools' conf the back end serves (texts.json "tool_conf"); a test that changes it puts it back. */
    public static JSONObject tools() throws Exception {
        return BackendServer.shared().texts.getJSONObject("tool_conf");
    }

    public void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        device.followActivities();
    }

    /** The last script the SDK ran in the page (a JS callback). */
    public String pageScript() {
        return shadowOf(pageOrNull()).getLastEvaluatedJavascript();
    }

    /** Runs what is due on the main looper until the condition holds (HTTP runs on its own threads). */
    public void until(String what, BooleanSupplier condition) throws Exception {
        long deadline = System.currentTimeMillis() + 30000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            device.followActivities();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                device.views(-1);
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(10);
        }
    }

    /** Moves the clock on. */
    public void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        device.followActivities();
    }

    /** A finger's tap on the view, as the example's touch command. */
    public void touch(View view) {
        device.touch(view);
    }

    /** A finger's stroke on the screen, as the example's swipe command. */
    public void stroke(float x1, float y1, float x2, float y2) {
        device.swipe(new String[]{"" + x1, "" + y1, "" + x2, "" + y2});
    }
}
