package com.mivaria.operate;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.os.Process;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.mivaria.example.ExampleGameActivity;
import com.mivaria.example.ExampleLauncher;
import com.mivaria.operate.account.Login;
import com.mivaria.operate.anti.AdultStatusProvider;
import com.mivaria.operate.api.IOperateNative;
import com.mivaria.operate.api.TheeOperate;
import com.mivaria.operate.api.TheeOptions;
import com.mivaria.operate.api.TheeUser;
import com.mivaria.operate.dll.DLLHelper;
import com.mivaria.operate.extension.fab.FabController;
import com.mivaria.operate.extension.fab.RedDotProvider;
import com.mivaria.operate.extension.ics.CustomerProvider;
import com.mivaria.operate.im.port.api.MobileIM;
import com.mivaria.operate.im.port.control.IMContext;
import com.mivaria.operate.im.port.model.provider.KProvider;
import com.mivaria.operate.im.port.model.provider.UrlProvider;
import com.mivaria.operate.impl.GameTool;
import com.mivaria.operate.impl.clicker.click.ContinuousClick;
import com.mivaria.operate.impl.clicker.click.FloatingControlClick;
import com.mivaria.operate.main.QuitGame;
import com.mivaria.operate.main.initialize.Initializer;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.provider.TimeMachine;
import com.mivaria.operate.support.AlContext;
import com.mivaria.operate.support.App;
import com.mivaria.operate.support.network.NetworkContext;
import com.mivaria.operate.support.network.NetworkImageLoader;
import com.mivaria.stub.backend.BackendServer;
import com.mivaria.stub.im.ImServer;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * The example game as ExampleLauncher starts it, on the back-end stand-in (and the IM stand-in with
 * withIm), driven by the example's typed commands and the facade's calls, with listeners that keep
 * what the game hears. One stand-in serves the test JVM, since the SDK copies the API base into
 * constants when its classes load; the SDK's singletons outlive a test, so start() puts back the
 * state a new process has and the stand-in's data as its files have it.
 */
public class GameRig {
    public static final String ADULT_ID = "110101199003074514";
    public static BackendServer server;
    public static ImServer im;
    public static int users;
    /** Whether the next init is the first of this process: the SDK state that only loads with init is put back then. */
    static boolean firstInit;

    public final ExampleLauncher device = new ExampleLauncher();
    public ExampleGameActivity game;
    /** What the game's listeners heard, e.g. "init true 0", "login true 0 g1002", "login false 6 MESSAGE", "switch g1003", "logout". */
    public final List<String> heard = new CopyOnWriteArrayList<>();
    public TheeUser lastUser;
    /** The touches the game's render view got, as "ACTION x,y". */
    public final List<String> gameTouches = new CopyOnWriteArrayList<>();
    /** This game's user: set by mobile(), or by the test. */
    public String mobile;

    public static GameRig start() throws Exception {
        return start("Builtin");
    }

    /** dllStrategy: the key_dll_strategy setting. */
    public static GameRig start(String dllStrategy) throws Exception {
        server = BackendServer.shared();
        for (String file : new String[]{"conf", "texts"}) {
            JSONObject data = new JSONObject(BackendServer.load(file + ".json"));
            JSONObject into = file.equals("conf") ? server.conf : server.texts;
            for (String key : data.keySet()) {
                into.put(key, data.get(key));
            }
        }
        server.upgrade = null;
        server.offline = false;
        newProcess();
        ExampleLauncher.writeSdkExt(server, dllStrategy);
        GameRig g = new GameRig();
        g.device.server = server;
        g.device.activities.add(Robolectric.buildActivity(ExampleGameActivity.class).setup());
        g.game = (ExampleGameActivity) g.device.activities.get(0).get();
        g.render().setOnTouchListener((v, event) -> {
            g.gameTouches.add(MotionEvent.actionToString(event.getActionMasked()) + " " + Math.round(event.getX()) + "," + Math.round(event.getY()));
            return true;
        });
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

    /** The IM stand-in (one for the JVM) and IM on in the back end's config, as example/run -Dexample.im=true has them; before init. */
    public GameRig withIm() throws Exception {
        if (im == null) {
            im = ImServer.start("example-im", "example-im-key16");
        }
        UrlProvider.setDomain(im.httpUrl());
        KProvider.setPublicKey(im.publicKeyPem());
        server.conf.getJSONObject("im").put("enabled", true).put("app_key", "example-im").put("app_secret", "example-im-key16");
        device.im = im;
        return this;
    }

    /** The SDK's singletons outlive a test: puts back the state a new process starts with. */
    public static void newProcess() throws Exception {
        firstInit = true;
        Initializer.initState = Initializer.STATE_UNINITIALIZED;
        Initializer.initListener = null;
        for (String[] flag : new String[][]{{"StateObserver", "started"}, {"KickoffDialog", "showing"}}) { // classes of their package only
            Field field = Class.forName("com.mivaria.operate.main.initialize." + flag[0]).getField(flag[1]);
            field.setAccessible(true);
            field.setBoolean(null, false);
        }
        App.foregroundCheckedAt = -1;
        if (NetworkContext.queue != null) {
            NetworkContext.queue.cancelAll(request -> true); // an ended test's answers are not delivered into this one
            NetworkContext.queue = null; // and those it left undelivered stay in flight in the old queue
            NetworkImageLoader.defaultInstance = null;
        }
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
        TimeMachine clock = provider.getTimeMachine();
        if (clock != null) { // the last test's clock, which not every test stops: a sample it sends late reaches no one
            clock.stop();
            clock.actionObservers.clear();
            clock.timeObservers.clear();
        }
        DLLHelper dll = provider.getDllHelper();
        dll.state = 6;
        dll.initImplState = 6;
        dll.nativeProxy = null;
        dll.pendingCallback = null;
        FabController.instance.proxy = null;
        FabController.instance.showSources.clear();
        FabController.instance.pageUrl = "";
    }

    /** What a test's end leaves for the next: logged out, no IM connection, the clock sampler stopped. */
    public static void stop() {
        if (TheeOperate.isLogin()) {
            TheeOperate.logout();
        }
        if (im != null) {
            IMContext.getInstance().disconnect();
            MobileIM.initialized = false;
            MobileIM.receivers.clear();
        }
        TimeMachine timeMachine = OperateProvider.getInstance().getTimeMachine();
        if (timeMachine != null) {
            timeMachine.stop();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A new phone number. */
    public static String newNumber() {
        return "139" + String.format("%08d", ++users);
    }

    /** A new number the back end holds an adult real name for. */
    public static String adult() {
        String mobile = newNumber();
        BackendServer.User user = server.user(mobile);
        user.realName = "Li Lei";
        user.idCard = ADULT_ID;
        return mobile;
    }

    /** A new name the back end holds with the password "secret" and an adult real name. */
    public static String passwordUser() {
        String name = "p" + adult();
        server.addUser(name, "secret").idCard = ADULT_ID;
        return name;
    }

    /** This game's user: a new adult unless the test set another. */
    public String mobile() {
        if (mobile == null) {
            mobile = adult();
        }
        return mobile;
    }

    public String uid() {
        return server.user(mobile()).uid;
    }

    /** The game's init as the example makes it, agreeing to the policy popup if it asks, until it succeeds. */
    public void init() throws Exception {
        initOnly(ExampleGameActivity.GAME_ID);
        untilInitAgreeing();
        if (!heard.contains("init true 0")) {
            throw new AssertionError("init failed: " + heard);
        }
    }

    /** TheeOperate.init as the example calls it, its results heard as "init SUCCESS CODE". */
    public void initOnly(String gameId) throws Exception {
        TheeOptions options = new TheeOptions(gameId, ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE).setDebugEnabled(true);
        TheeOperate.init(game, options, (success, code, message) -> heard.add("init " + success + " " + code));
        if (firstInit) { // only now: these classes copy the API base when they load
            firstInit = false;
            AdultStatusProvider.adult = false;
            QuitGame.model = null;
            QuitGame.dialog = null;
            QuitGame.showing = false;
            RedDotProvider.INSTANCE.model = null;
            RedDotProvider.INSTANCE.readReported = false;
            RedDotProvider.INSTANCE.showType = null;
            CustomerProvider.INSTANCE.lastToken = null;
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
        idle();
    }

    /** Until an init result is heard, tapping Agree if the policy agreement shows (once per device). */
    public void untilInitAgreeing() throws Exception {
        await(() -> initHeard() || shown("Agree"));
        if (!initHeard()) {
            run("tap Agree");
            await(this::initHeard);
        }
    }

    public boolean initHeard() {
        return heard.stream().anyMatch(line -> line.startsWith("init "));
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

    /** The game's login by the code texted to mobile(), typed into the login dialog. */
    public void smsLogin() throws Exception {
        loginDialog();
        device.type("thee_ope_account_id_edt_mobile", mobile());
        device.tap("thee_ope_account_id_cb_agreement");
        device.tap("thee_ope_account_id_tv_code");
        await(() -> server.smsCode(mobile) != null);
        device.type("thee_ope_account_id_edt_code", server.smsCode(mobile));
        device.tap("thee_ope_account_mobile_id_tv_commit");
    }

    /** A user the back end knew before picks the game account in the selector; until the login's result. */
    public void pickAccount() throws Exception {
        String selector = "thee_ope_account_selector_item_rl_container";
        await(() -> loginHeard() || shown(selector));
        if (!loginHeard()) {
            device.tap(selector);
            await(this::loginHeard);
        }
    }

    public boolean loginHeard() {
        return heard.stream().anyMatch(line -> line.startsWith("login "));
    }

    /**
     * init, then the SMS login of mobile() through to the game's login (and IM's, when it is on); a
     * number the back end holds no real name for gives an adult's in the real-name dialog.
     */
    public GameRig signIn() throws Exception {
        init();
        smsLogin();
        await(() -> loginHeard() || shown("thee_ope_account_selector_item_rl_container") || shown("thee_ope_id_edt_name"));
        if (shown("thee_ope_id_edt_name")) {
            run("type thee_ope_id_edt_name Li Lei", "type thee_ope_id_edt_identify " + ADULT_ID, "tap thee_ope_id_tv_commit");
        }
        pickAccount();
        settle();
        if (device.im != null) {
            await(() -> im.isOnline(uid()));
        }
        return this;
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

    /** Typed commands of the example, one a line, each followed by settle. */
    public void run(String... lines) throws Exception {
        for (String line : lines) {
            device.command(line.split("\\s+", 3));
            settle();
        }
    }

    /**
     * The example's settle, but quiet also means no request of the SDK's queue in flight (the
     * example's 400 ms of quiet can end before a slow answer).
     */
    public void settle() throws Exception {
        long deadline = System.currentTimeMillis() + 20000;
        long quiet = System.currentTimeMillis();
        while (System.currentTimeMillis() < deadline && System.currentTimeMillis() - quiet < 300) {
            boolean busy = !shadowOf(Looper.getMainLooper()).isIdle() | inFlight();
            shadowOf(Looper.getMainLooper()).idle();
            if (busy | device.followActivities()) {
                quiet = System.currentTimeMillis();
            }
            if (ShadowToast.shownToastCount() > device.toasts) {
                device.toasts = ShadowToast.shownToastCount();
                ExampleLauncher.say("toast: " + ShadowToast.getTextOfLatestToast());
            }
            Thread.sleep(10);
        }
    }

    public static boolean inFlight() throws Exception {
        if (NetworkContext.queue == null) {
            return false;
        }
        Field current = RequestQueue.class.getDeclaredField("mCurrentRequests");
        current.setAccessible(true);
        Set<?> requests = (Set<?>) current.get(NetworkContext.queue);
        synchronized (requests) {
            return !requests.isEmpty();
        }
    }

    /** Runs what is due on the main looper and follows activities. */
    public void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        device.followActivities();
    }

    /** Moves the clock on. */
    public void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        device.followActivities();
    }

    /** Runs the main looper (and follows activities) until the condition holds; HTTP and IM run on their own threads. */
    public void await(BooleanSupplier condition) throws Exception {
        long deadline = System.currentTimeMillis() + 30000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                device.views(-1);
                throw new AssertionError("timed out; heard " + heard);
            }
            Thread.sleep(10);
        }
    }

    public void awaitHeard(String line) throws Exception {
        await(() -> heard.contains(line));
    }

    /** Whether a shown view has this id name or text. */
    public boolean shown(String name) {
        return device.shown(name);
    }

    /** The text of the shown view with this id name, or "" when none shows. */
    public String text(String name) {
        return shown(name) ? ((TextView) device.find(name)).getText().toString() : "";
    }

    public Activity top() {
        return device.top().get();
    }

    /** The game's render view. */
    public SurfaceView render() {
        return (SurfaceView) ((ViewGroup) ((ViewGroup) game.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
    }

    /** The game goes to the background and comes back: its activity pauses and resumes. */
    public void leaveAndReturn() throws Exception {
        device.top().pause().stop();
        device.top().restart().resume();
        settle();
    }

    /** What the system reports for this process (its context kept from the first init in this JVM) in the foreground or not. */
    public static void setForeground(boolean foreground) {
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo(
                RuntimeEnvironment.getApplication().getPackageName(), Process.myPid(), null);
        info.importance = foreground ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                : ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) AlContext.appContext().getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(Collections.singletonList(info));
    }

    /** The calls the stand-in got to this endpoint, e.g. "passport/game-login". */
    public static long calls(String endpoint) {
        return server.calls.stream().filter(c -> c.endpoint.equals(endpoint)).count();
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

    public static String lastToast() {
        return ShadowToast.getTextOfLatestToast();
    }

    public static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** The page of a dialog: its WebView, whose bridges a test calls as the page's script would. */
    public static WebView page(Dialog dialog) {
        return ExampleLauncher.findWeb(dialog.getWindow().getDecorView());
    }

    /** The top shown page with this bridge, or null. */
    public WebView page(String bridge) {
        for (View root : device.windows()) {
            WebView web = ExampleLauncher.findWeb(root);
            if (web != null && shadowOf(web).getJavascriptInterface(bridge) != null) {
                return web;
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    public static <T> T bridge(WebView page, String name) {
        return (T) shadowOf(page).getJavascriptInterface(name);
    }

    /** The last script the SDK ran in the page (a callback with its argument). */
    public static String script(WebView page) {
        return shadowOf(page).getLastEvaluatedJavascript();
    }

    /** The last script the SDK ran in the page on top. */
    public String lastScript() {
        return script(device.page());
    }

    /** What the page's script gets back from bridge.method(args) on the top page with that bridge (as the example's js). */
    public Object js(String bridge, String method, String... args) throws Exception {
        Object target = bridge(page(bridge), bridge);
        for (Method m : target.getClass().getMethods()) {
            if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                Object result = m.invoke(target, (Object[]) args);
                settle();
                return result;
            }
        }
        throw new IllegalArgumentException("no " + bridge + "." + method);
    }

    /** Taps the assist ball once it shows: the user center page opens with its bridges. */
    public GameRig openUserCenter() throws Exception {
        await(() -> shown("thee_ope_id_fab"));
        device.tap("thee_ope_id_fab");
        await(() -> page("gameToolNativeApi") != null);
        return this;
    }

    /** Waits until the game tools are ready. */
    public GameRig ready() throws Exception {
        DLLHelper dll = OperateProvider.getInstance().getDllHelper();
        await(() -> dll.state == 0 && dll.initImplState == 0);
        return this;
    }

    /** The page's script calling gameToolNativeApi.invoke(json); the answer. */
    public String invoke(String json) {
        return ((IOperateNative) bridge(page("gameToolNativeApi"), "gameToolNativeApi")).invoke(json);
    }

    /** The last script the SDK ran in the page with gameToolNativeApi (a JS callback). */
    public String toolsScript() {
        return script(page("gameToolNativeApi"));
    }

    /** A finger's stroke on the screen, as the example's swipe command. */
    public void stroke(float x1, float y1, float x2, float y2) {
        device.swipe(new String[]{"" + x1, "" + y1, "" + x2, "" + y2});
    }

    /** Robolectric's package manager gets an app of this version with a page for each action. */
    public static void installApp(String pkg, String versionName, String... actions) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.versionName = versionName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        pm.installPackage(info);
        ComponentName page = new ComponentName(pkg, pkg + ".MainActivity");
        pm.addActivityIfNotPresent(page);
        for (String action : actions) {
            pm.addIntentFilterForActivity(page, new IntentFilter(action));
        }
    }
}
