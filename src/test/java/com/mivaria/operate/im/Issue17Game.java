package com.mivaria.operate.im;

import android.content.pm.ActivityInfo;

import com.mivaria.example.ExampleGameActivity;
import com.mivaria.example.ExampleLauncher;
import com.mivaria.operate.api.TheeOperate;
import com.mivaria.operate.api.TheeOptions;
import com.mivaria.operate.extension.Issue16Game;
import com.mivaria.operate.im.message.PBThee;
import com.mivaria.operate.im.port.model.provider.KProvider;
import com.mivaria.operate.im.port.model.provider.UrlProvider;
import com.mivaria.stub.backend.BackendServer;
import com.mivaria.stub.im.ImServer;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Issue 17's tests drive the example game as example/run -Dexample.im=true starts it, with its
 * typed commands, on the back-end and IM stand-ins. One pair of stand-ins serves the test JVM: the
 * SDK copies the API base into constants when its classes load.
 */
public class Issue17Game {
    public static BackendServer server;
    public static ImServer im;
    public static int mobiles;
    public final ExampleLauncher device = new ExampleLauncher();
    public String mobile;
    public String uid;

    public static Issue17Game start() throws Exception {
        if (server == null) {
            server = BackendServer.start();
            im = ImServer.start("example-im", "example-im-key16");
            server.conf.getJSONObject("im").put("enabled", true).put("app_key", "example-im").put("app_secret", "example-im-key16");
        }
        UrlProvider.setDomain(im.httpUrl());
        KProvider.setPublicKey(im.publicKeyPem());
        ExampleLauncher.writeSdkExt(server, "Builtin");
        Issue17Game game = new Issue17Game();
        game.device.server = server;
        game.device.im = im;
        game.device.activities.add(Robolectric.buildActivity(ExampleGameActivity.class).setup());
        game.device.settle();
        return game;
    }

    /** What a test's end leaves for the next, as a new process would have it: logged out, IM not started. */
    public static void stop() {
        if (TheeOperate.isLogin()) {
            TheeOperate.logout();
        }
        Issue16Game.stop();
    }

    /** Typed commands, one a line, each followed by the example's settle. */
    public void run(String... lines) throws Exception {
        for (String line : lines) {
            device.command(line.split("\\s+", 3));
            device.settle();
        }
    }

    /** This game's user: a new number, an adult the back end knows; sets uid. */
    public String mobile() {
        if (mobile == null) {
            mobile = "137" + String.format("%08d", ++mobiles);
            BackendServer.User user = server.user(mobile);
            user.realName = "Li Lei";
            user.idCard = "110101199003074514";
            uid = user.uid;
        }
        return mobile;
    }

    /** init (as the example's init does), then an SMS login of this game's user, until IM has it online. */
    public void login() throws Exception {
        String mobile = mobile();
        List<String> inits = new ArrayList<>();
        TheeOperate.init(device.activities.get(0).get(), new TheeOptions(ExampleGameActivity.GAME_ID, ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE)
                .setDebugEnabled(true), (success, code, message) -> inits.add(success + " " + code));
        await(() -> shown("Agree") || !inits.isEmpty());
        if (shown("Agree")) {
            run("tap Agree");
        }
        await(() -> !inits.isEmpty());
        assertEquals("true 0", inits.get(0));
        run("login", "type thee_ope_account_id_edt_mobile " + mobile, "tap thee_ope_account_id_cb_agreement",
                "tap thee_ope_account_id_tv_code");
        run("type thee_ope_account_id_edt_code " + server.smsCode(mobile), "tap thee_ope_account_mobile_id_tv_commit");
        // a user the back end knew before picks the game account
        await(() -> TheeOperate.isLogin() || shown("thee_ope_account_selector_item_rl_container"));
        if (!TheeOperate.isLogin()) {
            run("tap thee_ope_account_selector_item_rl_container");
        }
        await(() -> TheeOperate.isLogin() && im.isOnline(uid));
    }

    /** Runs the main looper until the condition holds (the IM socket and HTTP run on their own threads). */
    public void await(BooleanSupplier condition) throws Exception {
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out; logged in " + TheeOperate.isLogin() + ", IM online " + im.online.keySet() + ", uid " + uid,
                    System.currentTimeMillis() < deadline);
            device.settle();
        }
    }

    public boolean shown(String name) {
        return device.shown(name);
    }

    public String lastScript() {
        return shadowOf(device.page()).getLastEvaluatedJavascript();
    }

    /** The receipts the IM stand-in was sent, as "STATUS message-id" (+ " with body" if the body, which its config excludes, was kept). */
    public static List<String> receipts() {
        List<String> receipts = new ArrayList<>();
        for (PBThee.ReportReq report : im.reports) {
            for (PBThee.Event event : report.getEventsList()) {
                if (event.getType() == PBThee.Event.Type.MESSAGE_RECEIPT) {
                    PBThee.MessageReceiptEvent receipt;
                    try {
                        receipt = PBThee.MessageReceiptEvent.parseFrom(event.getData());
                    } catch (com.google.protobuf.InvalidProtocolBufferException e) {
                        throw new IllegalStateException(e);
                    }
                    receipts.add(receipt.getStatus() + " " + receipt.getMessage().getId() + (receipt.getMessage().getBody().isEmpty() ? "" : " with body"));
                }
            }
        }
        return receipts;
    }
}
