package com.mivaria.operate.account;

import android.content.pm.ActivityInfo;
import android.os.Looper;

import com.mivaria.example.ExampleGameActivity;
import com.mivaria.example.ExampleLauncher;
import com.mivaria.operate.anti.AdultStatusProvider;
import com.mivaria.operate.api.TheeOperate;
import com.mivaria.operate.api.TheeOptions;
import com.mivaria.operate.api.TheeUser;
import com.mivaria.operate.main.initialize.Initializer;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.stub.backend.BackendServer;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Issue 13's tests: the example's game and device commands on the back-end stand-in, the game's
 * calls made through the facade with listeners that keep what they hear. The stand-in is the test
 * JVM's shared one, since the SDK copies the API base into constants when its classes load; the
 * SDK's singletons outlive a test, so start() puts the login state back as a new process has it.
 */
public class Issue13Game {
    public static BackendServer server;
    public static int mobiles;
    public final ExampleLauncher device = new ExampleLauncher();
    public ExampleGameActivity game;
    /** What the game's listeners heard, e.g. "login true 0 g1002", "init true 0", "switch g1003", "logout". */
    public final List<String> heard = new CopyOnWriteArrayList<>();
    public TheeUser lastUser;

    public static Issue13Game start() throws Exception {
        server = BackendServer.shared();
        newProcess();
        ExampleLauncher.writeSdkExt(server, "Builtin");
        Issue13Game g = new Issue13Game();
        g.device.server = server;
        g.device.activities.add(Robolectric.buildActivity(ExampleGameActivity.class).setup());
        g.game = (ExampleGameActivity) g.device.activities.get(0).get();
        TheeOperate.setUserListener(new TheeOperate.UserListener() {
            @Override
            public void onSwitch(TheeUser user) {
                g.heard.add("switch " + user.getAccount());
            }

            @Override
            public void onLogout() {
                g.heard.add("logout");
            }
        });
        g.idle();
        return g;
    }

    /** The SDK's singletons outlive a test: puts back the init and login state a new process starts with. */
    public static void newProcess() {
        Initializer.initState = Initializer.STATE_UNINITIALIZED;
        Login login = Login.getInstance();
        login.loginInProgress = login.autoLoginInProgress = login.finished = login.switchingAccount = login.quietLogin = false;
        login.listener = null;
        OperateProvider provider = OperateProvider.getInstance();
        provider.enabled = true;
        provider.started = false;
        provider.userProvider.loginEntity = null;
        provider.userProvider.platformUserInfo = null;
        provider.userProvider.userInfo = null;
        provider.userProvider.userData = "";
        provider.temporaryUserProvider.clear();
    }

    /** A new number the back end holds an adult real name for. */
    public static String adult() {
        String mobile = "136" + String.format("%08d", ++mobiles);
        BackendServer.User user = server.user(mobile);
        user.realName = "Li Lei";
        user.idCard = "110101199003074514";
        return mobile;
    }

    /** The game's init as the example makes it, on a first start: agrees to the policy popup, waits for the init result. */
    public void init() throws Exception {
        initOnly();
        await(() -> shown("Agree"));
        run("tap Agree");
        awaitHeard("init true 0");
    }

    public void initOnly() throws Exception {
        TheeOptions options = new TheeOptions(ExampleGameActivity.GAME_ID, ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE).setDebugEnabled(true);
        TheeOperate.init(game, options, (success, code, message) -> heard.add("init " + success + " " + code));
        AdultStatusProvider.adult = false; // only now: its class copies the API base when it loads
        idle();
    }

    public void login() throws Exception {
        TheeOperate.login(game, (success, code, message, user) -> hear("login", success, code, message, user));
        idle();
    }

    /** The game's login, until the login dialog shows. */
    public void loginDialog() throws Exception {
        login();
        await(() -> shown("thee_ope_account_id_tv_type_mobile"));
    }

    public void autoLogin() throws Exception {
        TheeOperate.autoLogin(game, (success, code, message, user) -> hear("autologin", success, code, message, user));
        await(() -> shown("thee_ope_account_id_tv_type_mobile"));
    }

    public void hear(String what, boolean success, int code, String message, TheeUser user) {
        lastUser = user;
        heard.add(what + " " + success + " " + code + (success ? " " + user.getAccount() : " " + message));
    }

    /** An SMS login in the open login dialog: number, agreement, code as texted, submit. */
    public void smsLogin(String mobile) throws Exception {
        run("type thee_ope_account_id_edt_mobile " + mobile, "tap thee_ope_account_id_cb_agreement", "tap thee_ope_account_id_tv_code");
        await(() -> server.smsCode(mobile) != null);
        run("type thee_ope_account_id_edt_code " + server.smsCode(mobile), "tap thee_ope_account_mobile_id_tv_commit");
    }

    /** A new name the back end holds with this password and an adult real name. */
    public static String passwordUser() {
        String name = "p" + adult();
        server.addUser(name, "secret").idCard = "110101199003074514";
        return name;
    }

    /** An account + password login in the open login dialog. */
    public void passwordLogin(String name) throws Exception {
        run("tap thee_ope_account_id_tv_type_password", "type thee_ope_account_id_edt_account " + name,
                "type thee_ope_account_id_edt_password secret", "tap thee_ope_account_id_cb_agreement",
                "tap thee_ope_account_mobile_id_tv_password_login");
    }

    /** Logs this user in through the dialog and the selector's first account; the account's name. */
    public String loginAs(String name) throws Exception {
        int before = heard.size();
        loginDialog();
        passwordLogin(name);
        await(() -> shown("thee_ope_account_selector_tv_add"));
        run("tap Account 1");
        await(() -> heard.size() > before);
        return server.users.get(name).accounts.get(ExampleGameActivity.GAME_ID).get(0).name;
    }

    /** Typed commands of the example, one a line, each followed by what is due on the main looper. */
    public void run(String... lines) throws Exception {
        for (String line : lines) {
            device.command(line.split("\\s+", 3));
            idle();
        }
    }

    public void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        device.followActivities();
    }

    /** Runs the main looper (and follows activities) until the condition holds; HTTP runs on its own threads. */
    public void await(BooleanSupplier condition) throws Exception {
        long deadline = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            idle();
            Thread.sleep(10);
        }
    }

    public void awaitHeard(String line) throws Exception {
        await(() -> heard.contains(line));
    }

    public boolean shown(String name) {
        return device.shown(name);
    }

    public static String lastToast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** The calls the stand-in got to this endpoint, e.g. "passport/game-login". */
    public static long calls(String endpoint) {
        return server.calls.stream().filter(c -> c.endpoint.equals(endpoint)).count();
    }

    public static long passportCalls() {
        return server.calls.stream().filter(c -> c.endpoint.startsWith("passport/")).count();
    }

    public static BackendServer.Call lastCall(String endpoint) {
        BackendServer.Call last = null;
        for (BackendServer.Call c : server.calls) {
            if (c.endpoint.equals(endpoint)) {
                last = c;
            }
        }
        return last;
    }
}
