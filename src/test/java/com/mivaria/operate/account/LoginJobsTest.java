/*
 * Walks each login way through its dialog under Robolectric, from init to the game listener's
 * result, and the refusals with their codes. Each test starts a GameRig, opens the login dialog
 * and drives it with scripted steps such as "type <id> <text>", "tap <id>" and "wait <ms>". It
 * reaches the selector before picking an account. Results are read from g.heard, g.lastUser,
 * GameRig.lastToast and the backend's users and recorded calls. The carrier test restores the
 * static phone in finally. The store-app tests install a package and build the OAuth host activity
 * themselves through oauthHost.
 */
package com.mivaria.operate.account;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;

import com.m.onekey.CarrierAuth;
import com.mivaria.operate.GameRig;
import com.mivaria.operate.component.OperateActivity;
import com.mivaria.stub.backend.BackendServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Login: the policy agreement, the login dialog's ways, the account selector and game
 * login, ending in the game's listener; and the refusals on the way.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land")
public class LoginJobsTest {

    /** Job: agreement, SMS code (a wrong one first), selector, game login, then onResult(true, 0, .., account and token). */
    @Test
    public void smsLoginEndsInTheGameAccount() throws Exception {
        GameRig g = GameRig.start();
        // The same number serves as the mobile field and as the key into server.users.
        String mobile = GameRig.adult();
        g.init();
        g.loginDialog();
        // The agreement box is ticked before the code request, which the await below expects to
        // reach the server.
        g.run("type thee_ope_account_id_edt_mobile " + mobile, "tap thee_ope_account_id_cb_agreement", "tap thee_ope_account_id_tv_code");
        // smsCode turns non-null once the server has received the send request.
        g.await(() -> GameRig.server.smsCode(mobile) != null);
        g.run("type thee_ope_account_id_edt_code 000000", "tap thee_ope_account_mobile_id_tv_commit");
        g.await(() -> "Wrong code".equals(GameRig.lastToast()));
        // After the wrong code the commit button is still shown, so the same dialog can retry.
        assertTrue(g.shown("thee_ope_account_mobile_id_tv_commit"));
        // The retry pauses first, then types the code the server recorded for this number.
        g.run("wait 600", "type thee_ope_account_id_edt_code " + GameRig.server.smsCode(mobile), "tap thee_ope_account_mobile_id_tv_commit");
        g.await(() -> g.shown("thee_ope_account_selector_tv_add"));
        // Reaching the selector tells the game nothing yet; only the init result has been heard.
        assertEquals("[init true 0]", g.heard.toString());
        g.run("tap Account 1");
        g.await(() -> g.lastUser != null);
        BackendServer.Account account = GameRig.server.users.get(mobile).accounts.get("10001").get(0);
        assertEquals("login true 0 " + account.name, g.heard.get(1));
        // The listener's token is the game token the server issued for that account.
        assertEquals(account.gameToken, g.lastUser.getToken());
    }

    /** Account + password (sdk_username_login): the fields start empty, empty fields are refused in the dialog, a wrong password gets the server's message. */
    @Test
    public void passwordLoginAndTheDialogsRefusals() throws Exception {
        GameRig g = GameRig.start();
        String name = "p" + GameRig.adult();
        BackendServer.User user = GameRig.server.addUser(name, "secret");
        // Sets an ID number on the server's user record before the login.
        user.idCard = "110101199003074514";
        g.init();
        g.loginDialog();
        long sent = GameRig.calls("passport/sms-send");
        g.run("tap thee_ope_account_id_tv_code");
        g.run("type thee_ope_account_id_edt_mobile 1380013", "wait 600", "tap thee_ope_account_id_tv_code");
        assertEquals("Enter an 11-digit phone number.", GameRig.lastToast());
        // Neither tap on send, with no number or with seven digits, may reach sms-send; the count
        // is unchanged.
        assertEquals(sent, GameRig.calls("passport/sms-send"));

        g.run("tap thee_ope_account_id_tv_type_password");
        // Joining both texts checks both fields at once: the result is empty only if each is.
        assertEquals("", g.text("thee_ope_account_id_edt_account") + g.text("thee_ope_account_id_edt_password"));
        assertFalse(g.device.find("thee_ope_account_mobile_id_tv_password_login").isEnabled());
        g.run("type thee_ope_account_id_edt_account " + name, "type thee_ope_account_id_edt_password ");
        // The login button stays disabled with an account but an empty password, as it was with
        // both fields empty.
        assertFalse(g.device.find("thee_ope_account_mobile_id_tv_password_login").isEnabled());
        // The wrong password does reach the server, and its message comes back as the toast.
        g.run("type thee_ope_account_id_edt_password wrong", "tap thee_ope_account_id_cb_agreement", "tap thee_ope_account_mobile_id_tv_password_login");
        g.await(() -> "Wrong account or password".equals(GameRig.lastToast()));
        g.run("type thee_ope_account_id_edt_password secret", "wait 600", "tap thee_ope_account_mobile_id_tv_password_login");
        g.await(() -> g.shown("thee_ope_account_selector_tv_add"));
        g.run("tap Account 1");
        g.await(() -> g.lastUser != null);
        assertEquals("login true 0 " + user.accounts.get("10001").get(0).name, g.heard.get(g.heard.size() - 1));
    }

    /** One-key through the carrier stand-in: the SIM's number shows masked, the carrier's pair logs in. */
    @Test
    public void oneKeyLoginThroughTheCarrier() throws Exception {
        GameRig g = GameRig.start();
        // CarrierAuth.phone is static, so the old number is kept here and restored in finally,
        // away from other tests.
        String sim = CarrierAuth.phone;
        CarrierAuth.phone = GameRig.adult();
        try {
            g.init();
            g.loginDialog();
            g.run("tap thee_ope_account_id_tv_type_quick");
            // The dialog shows the masked form of the number, not the number itself.
            assertTrue(g.shown(CarrierAuth.maskedNumber()));
            g.run("tap thee_ope_account_id_cb_agreement", "tap thee_ope_account_mobile_id_tv_quick_login");
            g.await(() -> g.shown("thee_ope_account_selector_tv_add"));
            g.run("tap Account 1");
            g.await(() -> g.lastUser != null);
            assertEquals("login true 0 " + GameRig.server.users.get(CarrierAuth.phone).accounts.get("10001").get(0).name, g.heard.get(g.heard.size() - 1));
            // The access token the server received is the carrier's "onekey." value for this
            // phone.
            assertEquals("onekey." + CarrierAuth.phone, GameRig.lastCall("passport/onekey-login").p("access_token"));
        } finally {
            CarrierAuth.phone = sim;
        }
    }

    /** Store-app OAuth: with the store app installed its tab shows; the OAUTH intent's answer (uid, code) logs in. */
    @Test
    public void storeAppLoginAnswersTheOauthIntent() throws Exception {
        PackageInfo vending = new PackageInfo();
        vending.packageName = "com.ssbq.vending";
        // Installing the package in the shadow package manager lets the SDK find the store app, so
        // its login tab shows.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(vending);
        GameRig g = GameRig.start();
        String mobile = GameRig.adult();
        g.init();
        g.loginDialog();
        g.run("tap thee_ope_account_id_tv_type_app", "tap thee_ope_account_id_cb_agreement");
        Activity host = oauthHost(g, false);
        // The host starts the store app for a result; its action, package and game_key are checked
        // below.
        ShadowActivity.IntentForResult oauth = shadowOf(host).getNextStartedActivityForResult();
        assertEquals("com.ssbq.vending.action.OAUTH", oauth.intent.getAction());
        assertEquals("com.ssbq.vending", oauth.intent.getPackage());
        assertEquals("10001", oauth.intent.getStringExtra("game_key"));
        // The answer carries the user's uid and the server's store-app code as token, with ids as
        // an empty JSON object.
        Intent answer = new Intent().putExtra("ids", "{}").putExtra("uid", GameRig.server.users.get(mobile).uid)
                .putExtra("token", GameRig.server.storeAppCode(mobile));
        // Delivers the answer to the host as its activity result, as if the store app had
        // returned.
        shadowOf(host).receiveResult(oauth.intent, Activity.RESULT_OK, answer);
        g.await(() -> g.shown("thee_ope_account_selector_tv_add"));
        g.run("tap Account 1");
        g.await(() -> g.lastUser != null);
        assertEquals("login true 0 " + GameRig.server.users.get(mobile).accounts.get("10001").get(0).name, g.heard.get(g.heard.size() - 1));
    }

    /** A store app that answers OK without its data, or cannot be started, closes its host; the login dialog stays. */
    @Test
    public void storeAppLoginThatFailsClosesItsHost() throws Exception {
        PackageInfo vending = new PackageInfo();
        vending.packageName = "com.ssbq.vending";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(vending);
        GameRig g = GameRig.start();
        g.init();
        g.loginDialog();
        g.run("tap thee_ope_account_id_tv_type_app", "tap thee_ope_account_id_cb_agreement");
        Activity host = oauthHost(g, false);
        // RESULT_OK with a null data intent must still finish the host.
        shadowOf(host).receiveResult(shadowOf(host).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        assertTrue(host.isFinishing());
        g.run("wait 600");
        // Second attempt with noOauthPage: the launch throws, and that host finishes too.
        assertTrue(oauthHost(g, true).isFinishing());
        // The dialog's app-login button is still shown after both failures, so the dialog stayed.
        assertTrue(g.shown("thee_ope_account_mobile_id_app_auth"));
    }

    /** Taps the store-app login; the host activity it starts, built here, not by the example's settle; with noOauthPage its launch of the store app throws. */
    static Activity oauthHost(GameRig g, boolean noOauthPage) {
        // Clears earlier started activities so that the next call returns the one this tap starts.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        g.device.tap("thee_ope_account_mobile_id_app_auth");
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // With true, Robolectric's checkActivities makes starting an activity that nothing
        // resolves throw. That is how noOauthPage fails the host's launch of the store app. With
        // false, an earlier true is reset.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(noOauthPage);
        // setup runs create, start and resume, during which the host starts the store app for a
        // result.
        return Robolectric.buildActivity(OperateActivity.class, started).setup().get();
    }

    /** Code 6 before init, 1 when the agreement is refused, 2 for a second call while one runs, 1 when the dialog is cancelled. */
    @Test
    public void refusalsEndInTheirCodes() throws Exception {
        GameRig g = GameRig.start();
        g.login();
        // Login before init is refused at once, so its line is already at index 0 with no wait.
        assertEquals("login false 6 The SDK is not initialized yet.", g.heard.get(0));
        g.initOnly(BackendServer.GAME_ID);
        g.await(() -> g.shown("Disagree"));
        g.run("tap Disagree");
        // Disagreeing at init still lets init succeed.
        g.awaitHeard("init true 0");
        g.login();
        g.await(() -> g.shown("Disagree"));
        g.run("tap Disagree");
        // At login the agreement shows again, and disagreeing there ends the login with code 1.
        assertTrue(g.heard.toString(), g.heard.get(2).startsWith("login false 1 "));
        g.login();
        g.await(() -> g.shown("Agree"));
        g.run("tap Agree");
        g.await(() -> g.shown("thee_ope_account_id_tv_type_mobile"));
        g.login();
        // A second login while the dialog is open is refused at once with code 2, and the first
        // login stays pending.
        assertEquals("login false 2 A login is already in progress.", g.heard.get(3));
        g.run("back");
        // Back cancels the dialog, and the pending first login ends with code 1.
        assertEquals("login false 1 Login cancelled.", g.heard.get(4));
    }
}
