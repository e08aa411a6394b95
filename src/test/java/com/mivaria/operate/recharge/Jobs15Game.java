package com.mivaria.operate.recharge;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.webkit.WebView;

import com.mivaria.example.ExampleGameActivity;
import com.mivaria.example.ExampleLauncher;
import com.mivaria.operate.api.TheeOperate;
import com.mivaria.operate.api.TheeOptions;
import com.mivaria.stub.backend.BackendServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Issue 15's tests: the example game on the back-end stand-in, set up as ExampleLauncher does, its
 * device commands for the screens, and a login through the SDK's own dialogs.
 */
public class Jobs15Game {
    /**
     * One stand-in for the whole run: the SDK copies the base address into constants when a class
     * loads (CouponProvider.POPUP_URL, Inquiry.INQUIRY_URL), and statics outlive a test.
     */
    public static BackendServer server;
    public static int mobiles;

    public final ExampleLauncher device = new ExampleLauncher();
    public final List<String> results = new ArrayList<>();
    public ExampleGameActivity game;
    public String mobile;

    public static Jobs15Game start() throws Exception {
        if (server == null) {
            server = BackendServer.start();
        }
        Jobs15Game g = new Jobs15Game();
        g.device.server = server;
        ExampleLauncher.writeSdkExt(server, "Builtin");
        g.device.activities.add(Robolectric.buildActivity(ExampleGameActivity.class).setup());
        g.game = (ExampleGameActivity) g.device.activities.get(0).get();
        g.device.settle();
        return g;
    }

    /** init; the policy dialog is agreed to when it shows. */
    public void init() throws Exception {
        TheeOperate.init(game, new TheeOptions(ExampleGameActivity.GAME_ID, ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE).setDebugEnabled(true),
                (success, code, message) -> results.add("init " + success + " " + code));
        await("the policy dialog or init", () -> has("Agree") || results.contains("init true 0"));
        if (has("Agree")) {
            device.tap("Agree");
            await("init", () -> results.contains("init true 0"));
        }
    }

    /**
     * An SMS login (a new number each time) of an adult whose real name the server holds, through
     * the login dialog (and the account selector when it shows). Coupons given to the number
     * before the login show after it.
     */
    public void login() throws Exception {
        TheeOperate.login(game, (success, code, message, user) -> results.add("login " + success + " " + code));
        await("the login dialog", () -> has("thee_ope_account_id_edt_mobile"));
        device.type("thee_ope_account_id_edt_mobile", mobile());
        device.tap("thee_ope_account_id_cb_agreement");
        device.tap("thee_ope_account_id_tv_code");
        await("the code", () -> server.smsCode(mobile) != null);
        device.type("thee_ope_account_id_edt_code", server.smsCode(mobile));
        device.tap("thee_ope_account_mobile_id_tv_commit");
        String selector = "thee_ope_account_selector_item_rl_container";
        await("login or the account selector", () -> results.contains("login true 0") || has(selector));
        if (has(selector)) {
            device.tap(selector);
            await("login", () -> results.contains("login true 0"));
        }
    }

    /** Runs the main looper until done holds; the back end's answers come on other threads. */
    public void await(String what, BooleanSupplier done) throws Exception {
        long deadline = System.currentTimeMillis() + 30000;
        device.settle();
        while (!done.getAsBoolean()) {
            assertTrue("waited for " + what + "; " + results, System.currentTimeMillis() < deadline);
            Thread.sleep(50);
            device.settle();
        }
    }

    /** The number the next login uses; the server knows it as an adult with a real name. */
    public String mobile() {
        if (mobile == null) {
            mobile = "139" + String.format("%08d", ++mobiles);
            BackendServer.User user = server.user(mobile);
            user.realName = "Li Lei";
            user.idCard = "110101199003074514";
        }
        return mobile;
    }

    public boolean has(String idOrText) {
        return device.shown(idOrText);
    }

    public static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** The page of a dialog: its WebView, whose bridges a test calls as the page's script would. */
    public static WebView page(Dialog dialog) {
        return ExampleLauncher.findWeb(dialog.getWindow().getDecorView());
    }

    @SuppressWarnings("unchecked")
    public static <T> T bridge(WebView page, String name) {
        return (T) shadowOf(page).getJavascriptInterface(name);
    }

    /** The last script the SDK ran in the page (a callback with its argument). */
    public static String script(WebView page) {
        return shadowOf(page).getLastEvaluatedJavascript();
    }

    /**
     * Robolectric's package manager gets an app (the store app: com.ssbq.vending) of this version
     * with a page for each action.
     */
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

    /** The game goes to the background and comes back: its activity pauses and resumes. */
    public void leaveAndReturn() throws Exception {
        device.top().pause().stop();
        device.top().restart().resume();
        device.settle();
    }

    /** Ends the session so the next test starts logged out. */
    public void finish() throws Exception {
        TheeOperate.logout();
        device.settle();
    }
}
