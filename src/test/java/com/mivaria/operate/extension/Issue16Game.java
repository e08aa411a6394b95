package com.mivaria.operate.extension;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;

import com.android.volley.RequestQueue;
import com.mivaria.example.ExampleGameActivity;
import com.mivaria.example.ExampleLauncher;
import com.mivaria.operate.account.Issue13Game;
import com.mivaria.operate.anti.AdultStatusProvider;
import com.mivaria.operate.api.TheeOperate;
import com.mivaria.operate.extension.fab.FabController;
import com.mivaria.operate.extension.fab.RedDotProvider;
import com.mivaria.operate.extension.ics.CustomerProvider;
import com.mivaria.operate.im.port.api.MobileIM;
import com.mivaria.operate.im.port.control.IMContext;
import com.mivaria.operate.im.port.model.provider.KProvider;
import com.mivaria.operate.im.port.model.provider.UrlProvider;
import com.mivaria.operate.support.network.NetworkContext;
import com.mivaria.stub.backend.BackendServer;
import com.mivaria.stub.im.ImServer;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Set;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Issue 16's tests drive the example game as its user does (the example's commands), on the
 * back-end and IM stand-ins, as example/run -Dexample.im=true starts them. One pair of stand-ins
 * serves the test JVM, since the SDK's classes copy the API base into constants when they load;
 * the SDK's singletons outlive a test, so start() puts back what a new process has.
 */
public class Issue16Game {
    public static BackendServer server;
    public static ImServer im;
    public static int mobiles;
    public final ExampleLauncher device = new ExampleLauncher();

    /** The stand-ins, started on first use. */
    public static BackendServer backend() throws Exception {
        if (server == null) {
            server = BackendServer.start();
            im = ImServer.start("example-im", "example-im-key16");
            server.conf.getJSONObject("im").put("enabled", true).put("app_key", "example-im").put("app_secret", "example-im-key16");
        }
        return server;
    }

    public static Issue16Game start() throws Exception {
        backend();
        UrlProvider.setDomain(im.httpUrl());
        KProvider.setPublicKey(im.publicKeyPem());
        Issue13Game.newProcess();
        FabController.instance.proxy = null;
        FabController.instance.showSources.clear();
        FabController.instance.pageUrl = "";
        ExampleLauncher.writeSdkExt(server, "Builtin");
        Issue16Game game = new Issue16Game();
        game.device.server = server;
        game.device.im = im;
        game.device.activities.add(Robolectric.buildActivity(ExampleGameActivity.class).setup());
        game.settle();
        return game;
    }

    /** What a test's end leaves for the next: no IM connection. */
    public static void stop() {
        IMContext.getInstance().disconnect();
        MobileIM.initialized = false;
        MobileIM.receivers.clear();
    }

    /** Typed commands, one a line, each followed by settle. */
    public void run(String... lines) throws Exception {
        for (String line : lines) {
            device.command(line.split("\\s+", 3));
            settle();
        }
    }

    /** init as the example's user does it: the policy popup agreed to when it shows. */
    public void init() throws Exception {
        run("init");
        if (shown("Agree")) {
            run("tap Agree");
        }
        // only now: these classes copy the API base when they load
        AdultStatusProvider.adult = false;
        RedDotProvider.INSTANCE.model = null;
        RedDotProvider.INSTANCE.readReported = false;
        RedDotProvider.INSTANCE.showType = null;
        CustomerProvider.INSTANCE.lastToken = null;
    }

    /** init, then the first SMS login of a new number, with the real-name dialog; the number. */
    public String login() throws Exception {
        String mobile = "139" + String.format("%08d", ++mobiles);
        init();
        run("login", "type thee_ope_account_id_edt_mobile " + mobile, "tap thee_ope_account_id_cb_agreement",
                "tap thee_ope_account_id_tv_code");
        run("type thee_ope_account_id_edt_code " + server.smsCode(mobile), "tap thee_ope_account_mobile_id_tv_commit",
                "type thee_ope_id_edt_name Li Lei", "type thee_ope_id_edt_identify 110101199003074514", "tap thee_ope_id_tv_commit", "wait 1000");
        assertTrue(TheeOperate.isLogin());
        return mobile;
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

    /** What the page's script gets back from bridge.method(args) on the page on top (as the example's js). */
    public Object js(String bridge, String method, String... args) throws Exception {
        Object target = shadowOf(device.page()).getJavascriptInterface(bridge);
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

    public boolean shown(String name) {
        return device.shown(name);
    }

    public Activity top() {
        return device.top().get();
    }

    public static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    public String lastScript() {
        return shadowOf(device.page()).getLastEvaluatedJavascript();
    }
}
