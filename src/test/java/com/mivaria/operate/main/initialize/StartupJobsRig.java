package com.mivaria.operate.main.initialize;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.mivaria.example.ExampleGameActivity;
import com.mivaria.example.ExampleLauncher;
import com.mivaria.operate.account.UserProvider;
import com.mivaria.operate.api.TheeOperate;
import com.mivaria.operate.api.TheeOptions;
import com.mivaria.operate.api.TheeUser;
import com.mivaria.operate.main.QuitGame;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.provider.TimeMachine;
import com.mivaria.operate.support.App;
import com.mivaria.stub.backend.BackendServer;

import org.json.JSONObject;
import org.robolectric.Robolectric;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * The startup jobs' test rig: the example game's activity on a fresh process state, pointed at the
 * back-end stand-in by sdk_ext.properties as ExampleLauncher writes it, and the launcher's device
 * part (find, tap, type, settle). One stand-in for every test in this JVM, since SDK classes copy
 * its URL into constants when they load; each rig puts its data back as the data files have it.
 */
public class StartupJobsRig {
    public static BackendServer shared;
    public final BackendServer server;
    public final ExampleLauncher device = new ExampleLauncher();
    public final ExampleGameActivity game;
    /** "success/code" of every init callback. */
    public final List<String> inits = new CopyOnWriteArrayList<>();

    public StartupJobsRig() throws Exception {
        if (shared == null) {
            shared = BackendServer.start();
        }
        server = shared;
        JSONObject conf = new JSONObject(BackendServer.load("conf.json"));
        for (String key : conf.keySet()) {
            server.conf.put(key, conf.get(key));
        }
        JSONObject texts = new JSONObject(BackendServer.load("texts.json"));
        for (String key : texts.keySet()) {
            server.texts.put(key, texts.get(key));
        }
        server.upgrade = null;
        server.offline = false;
        // what a new process starts with
        Initializer.initState = Initializer.STATE_UNINITIALIZED;
        Initializer.initListener = null;
        StateObserver.started = false;
        KickoffDialog.showing = false;
        App.foregroundCheckedAt = -1;
        UserProvider user = OperateProvider.getInstance().getUserProvider(); // its storage is new
        user.loginEntity = null;
        user.platformUserInfo = null;
        user.userInfo = null;
        ExampleLauncher.writeSdkExt(server, "Builtin");
        device.server = server;
        device.activities.add(Robolectric.buildActivity(ExampleGameActivity.class).setup());
        game = (ExampleGameActivity) device.activities.get(0).get();
    }

    /** TheeOperate.init as the example calls it, the results kept in inits. */
    public void init(String gameId) throws Exception {
        TheeOptions options = new TheeOptions(gameId, ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE).setDebugEnabled(true);
        TheeOperate.init(game, options, (success, code, message) -> inits.add(success + "/" + code));
        // QuitGame takes its URL from the host set by init when it loads, so it is reset only now
        QuitGame.model = null;
        QuitGame.dialog = null;
        QuitGame.showing = false;
        device.settle();
    }

    /** Init with the stand-in's game, agreeing to the policy if the SDK's own auto login asks. */
    public void initToSuccess() throws Exception {
        init(BackendServer.GAME_ID);
        untilInitAgreeing();
    }

    /** Until an init result, tapping Agree if the policy agreement shows (once per device). */
    public void untilInitAgreeing() throws Exception {
        until(() -> !inits.isEmpty() || shown("Agree"), "policy agreement or init result");
        if (inits.isEmpty()) {
            device.tap("Agree");
            until(() -> !inits.isEmpty(), "init result");
        }
    }

    /** Login by SMS code, then the real-name step with an adult's ID; returns the game account. */
    public String loginBySms(String mobile) throws Exception {
        List<TheeUser> users = new CopyOnWriteArrayList<>();
        TheeOperate.login(game, (success, code, message, user) -> users.add(user));
        device.settle();
        device.type("thee_ope_account_id_edt_mobile", mobile);
        device.tap("thee_ope_account_id_cb_agreement");
        device.tap("thee_ope_account_id_tv_code");
        device.settle();
        device.type("thee_ope_account_id_edt_code", server.smsCode(mobile));
        device.tap("thee_ope_account_mobile_id_tv_commit");
        until(() -> shown("thee_ope_id_edt_name"), "real-name dialog");
        device.type("thee_ope_id_edt_name", "Li Lei");
        device.type("thee_ope_id_edt_identify", "110101199003074514");
        device.tap("thee_ope_id_tv_commit");
        until(() -> !users.isEmpty(), "login result");
        return TheeOperate.getCurrentUser().toString().replaceAll(".*account='([^']*)'.*", "$1");
    }

    public void tapWhenShown(String name) throws Exception {
        until(() -> shown(name), name);
        device.tap(name);
        device.settle();
    }

    /** Whether a shown view has this id name or text. */
    public boolean shown(String name) {
        return device.shown(name);
    }

    /** The text of the shown view with this id name. */
    public String text(String idName) {
        View view = device.find(idName);
        return ((TextView) view).getText().toString();
    }

    /** Runs the main looper (and real time for the back end and the SDK's threads) until done, at most 15 s. */
    public void until(BooleanSupplier done, String what) throws Exception {
        long deadline = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean()) {
            assertTrue("waited for " + what, System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idle();
            device.followActivities();
            Thread.sleep(20);
        }
    }

    /** How many requests of this endpoint the stand-in has answered. */
    public long calls(String endpoint) {
        return server.calls.stream().filter(c -> c.endpoint.equals(endpoint)).count();
    }

    /** How many config requests (conf without a func) the stand-in has answered. */
    public long configCalls() {
        return server.calls.stream().filter(c -> c.endpoint.equals("conf") && c.p("func").isEmpty()).count();
    }

    /** Stops the clock sampler this init started, so it does not tick into the next test. */
    public void close() {
        TimeMachine timeMachine = OperateProvider.getInstance().getTimeMachine();
        if (timeMachine != null) {
            timeMachine.stop();
        }
    }
}
