/*
 * Drives the account side of the SDK end to end under Robolectric. Each test starts a GameRig,
 * initialises and logs in through the TheeOperate facade, and taps dialogs by view id or by shown
 * text. It then checks the game listener's record in g.heard and the backend's state in
 * GameRig.server. Every wait goes through g.await with a condition, because network and UI work
 * finish asynchronously. Server accounts are read under the key "10001", and get(0) is the first
 * account in that list.
 */
package com.mivaria.operate.account;

import android.widget.CheckBox;

import com.mivaria.operate.GameRig;
import com.mivaria.operate.api.TheeOperate;
import com.mivaria.operate.api.TheeRoleInfo;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.support.persist.SdkSerialize;
import com.mivaria.stub.backend.BackendServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Auto login from the stored login, account switch, logout and role info, each through
 * the facade as the example game makes its calls.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land")
public class AccountJobsTest {

    /** Job: the next init logs in with the stored token (after the updated agreement); the game's autologin opens the dialog. */
    @Test
    public void tokenAutoLoginAtTheNextInit() throws Exception {
        GameRig g = GameRig.start();
        String name = GameRig.passwordUser();
        // The first init and login save the login that the second init below acts on.
        g.init();
        String account = g.loginAs(name);
        // A second init on the same device while the first session's saved login is still stored.
        g.initOnly(BackendServer.GAME_ID);
        g.await(() -> g.shown("Updated user agreement"));
        // The updated agreement must be accepted before the saved login goes on, and the selector
        // still opens for the account choice.
        g.run("tap Agree");
        g.await(() -> g.shown("thee_ope_account_selector_tv_add"));
        g.run("tap Account 1");
        // heard gets one line per listener event. Two "init true 0" entries mean the second init
        // has ended, not just the first.
        g.await(() -> g.heard.stream().filter("init true 0"::equals).count() == 2);
        assertEquals(account, TheeOperate.getCurrentUser().getAccount());

        // With autologin requested, a fresh password login reaches the listener as an "autologin"
        // line rather than "login".
        g.autoLogin();
        String other = GameRig.passwordUser();
        g.passwordLogin(other);
        g.await(() -> g.shown("thee_ope_account_selector_tv_add"));
        g.run("tap Account 1");
        // Waits on the last entry only, since the earlier init and login lines stay in the list.
        g.await(() -> g.heard.get(g.heard.size() - 1).startsWith("autologin"));
        assertEquals("autologin true 0 " + GameRig.server.users.get(other).accounts.get("10001").get(0).name, g.heard.get(g.heard.size() - 1));
    }

    /** Transparent login: after a logout the next init logs in with the code stored on the device; a spent code only ends init; a code file not there is no success. */
    @Test
    public void storageLoginAtTheNextInit() throws Exception {
        GameRig g = GameRig.start();
        String name = GameRig.passwordUser();
        g.init();
        g.loginAs(name);
        // Logout drops the token login, so the second init can log in only with the code stored on
        // the device.
        TheeOperate.logout();
        g.initOnly(BackendServer.GAME_ID);
        g.await(() -> g.shown("thee_ope_account_selector_tv_add"));
        g.run("tap Account 1");
        g.await(() -> g.heard.stream().filter("init true 0"::equals).count() == 2);
        assertTrue(TheeOperate.isLogin());
        // Pins the way parameter of the client-login call to "3" for this path.
        assertEquals("3", GameRig.lastCall("passport/client-login").p("way"));

        TheeOperate.logout();
        // Removing every login code the server holds for this user spends the device's code, so
        // the third init cannot log in with it.
        GameRig.server.loginCodes.values().removeIf(user -> user.login.equals(name));
        g.initOnly(BackendServer.GAME_ID);
        // A third init result means that init ended normally even though no login happened.
        g.await(() -> g.heard.stream().filter("init true 0"::equals).count() == 3);
        assertFalse(TheeOperate.isLogin());
        assertFalse(g.shown("thee_ope_account_selector_tv_add"));
        // Reads the code file directly; the callback records its success flag, and false is
        // expected once the spent code's login has failed.
        new StorageLoginUtils().loadCode(StorageLoginUtils.fileName, result -> g.heard.add("read " + result.success()));
        assertEquals("read false", g.heard.get(g.heard.size() - 1));
    }

    /** The selector: add an account, make it the default, enter it; the next login enters the default without the selector. */
    @Test
    public void selectorAddsSetsDefaultAndSwitches() throws Exception {
        GameRig g = GameRig.start();
        String name = GameRig.passwordUser();
        g.init();
        g.loginDialog();
        g.passwordLogin(name);
        g.await(() -> g.shown("thee_ope_account_selector_tv_add"));
        // Adding an account makes a second game account on the server, shown in the selector as
        // "Account 2".
        g.run("tap thee_ope_account_selector_tv_add");
        g.await(() -> g.shown("Account 2"));
        assertEquals("Account added.", GameRig.lastToast());
        // The default tap sends a request to the server; the toast below only appears after it is
        // accepted.
        g.run("tap thee_ope_account_selector_item_ll_default");
        g.await(() -> "Default account set.".equals(GameRig.lastToast()));
        g.run("tap Account 2");
        // The server's list puts the default account first, so get(0) is Account 2 after these
        // taps.
        List<BackendServer.Account> accounts = GameRig.server.users.get(name).accounts.get("10001");
        // lastUser is set by the login listener, so a non-null value marks the game login as
        // finished.
        g.await(() -> g.lastUser != null);
        assertEquals("Account 2", accounts.get(0).alias);
        assertTrue(accounts.get(0).isDefault);
        // Index 1 is the login that follows the init line at index 0.
        assertEquals("login true 0 " + accounts.get(0).name, g.heard.get(1));

        TheeOperate.logout();
        g.loginDialog();
        // With a default set, the same password login goes straight into it without the selector,
        // so heard reaches four entries with no tap.
        g.passwordLogin(name);
        g.await(() -> g.heard.size() == 4);
        // The full list pins the order and shows that both logins entered the same default
        // account.
        assertEquals("[init true 0, login true 0 " + accounts.get(0).name + ", logout, login true 0 " + accounts.get(0).name + "]", g.heard.toString());
    }

    /** A default the server refuses leaves the box as it was. */
    @Test
    public void refusedDefaultLeavesTheBox() throws Exception {
        GameRig g = GameRig.start();
        String name = GameRig.passwordUser();
        g.init();
        g.loginDialog();
        g.passwordLogin(name);
        g.await(() -> g.shown("thee_ope_account_selector_tv_add"));
        // An emptied account list makes the server refuse the default while the selector still
        // shows the item.
        GameRig.server.users.get(name).accounts.get("10001").clear();
        g.run("tap thee_ope_account_selector_item_ll_default");
        g.await(() -> "No such game account".equals(GameRig.lastToast()));
        // The box stays unchecked because the UI changes only after the server accepts.
        assertFalse(((CheckBox) g.device.find("thee_ope_account_selector_item_cb_default")).isChecked());
    }

    /** The user center's switchAccount and switchAltAccount: the game hears onLogout, and its next login gets the chosen account. */
    @Test
    public void userCenterSwitchesAccount() throws Exception {
        GameRig g = GameRig.start();
        String name = GameRig.passwordUser();
        g.init();
        String first = g.loginAs(name);
        // Keeps the first account's token for the switchAltAccount call further down.
        String firstToken = g.lastUser.getToken();
        g.run("tap thee_ope_id_fab");
        // Opens the floating button's user center and calls its JS bridge method as the page
        // would.
        g.device.js("fabNativeApi", "switchAccount");
        g.await(() -> g.shown("thee_ope_account_selector_close"));
        g.run("tap thee_ope_account_selector_tv_add");
        g.await(() -> g.shown("Account 2"));
        g.run("tap Account 2");
        // The switch logs the game out; the chosen account waits for the game's next login call.
        g.awaitHeard("logout");
        assertFalse(TheeOperate.isLogin());
        // The passport call count must be the same after the login, so the second login uses the
        // already chosen account without going back to passport.
        long passport = passportCalls();
        g.login();
        String second = GameRig.server.users.get(name).accounts.get("10001").get(0).name;
        assertEquals("login true 0 " + second, g.heard.get(g.heard.size() - 1));
        assertEquals(passport, passportCalls());

        g.run("tap thee_ope_id_fab");
        // switchAltAccount takes a JSON argument with the account and token to switch to; here it
        // carries the first account's pair.
        g.device.js("fabNativeApi", "switchAltAccount {\"account\":\"" + first + "\",\"token\":\"" + firstToken + "\"}");
        // Two logout lines, one for each switch.
        g.await(() -> g.heard.stream().filter("logout"::equals).count() == 2);
        g.login();
        assertEquals("login true 0 " + first, g.heard.get(g.heard.size() - 1));
        // The current token equals the one handed in, so the switch reused it.
        assertEquals(firstToken, TheeOperate.getCurrentUser().getToken());
    }

    /** A switch from the real-name dialog logs in again through the dialog and the game hears onSwitch. */
    @Test
    public void switchFromTheRealNameDialogIsHeardAsOnSwitch() throws Exception {
        GameRig g = GameRig.start();
        String other = GameRig.passwordUser();
        // This user's login leads to the real-name dialog awaited below, and the switch starts
        // from there.
        BackendServer.User minor = GameRig.server.addUser("q" + GameRig.adult(), "secret");
        g.init();
        g.loginDialog();
        g.passwordLogin(minor.login);
        g.await(() -> g.shown("thee_ope_id_ll_account"));
        // The account entry in the real-name dialog reopens the login dialog.
        g.run("tap thee_ope_id_ll_account");
        g.await(() -> g.shown("thee_ope_account_id_tv_type_password"));
        g.passwordLogin(other);
        g.await(() -> g.shown("thee_ope_account_selector_tv_add"));
        g.run("tap Account 1");
        String account = GameRig.server.users.get(other).accounts.get("10001").get(0).name;
        g.awaitHeard("switch " + account);
        // Only two entries are expected: the first user's login never reached the game, and the
        // second one is reported as a switch.
        assertEquals("[init true 0, switch " + account + "]", g.heard.toString());
        assertEquals(account, TheeOperate.getCurrentUser().getAccount());
    }

    /** Logout clears the stored user; the game hears onLogout; current user and isLogin follow; user data goes with the user. */
    @Test
    public void logoutClearsTheUser() throws Exception {
        GameRig g = GameRig.start();
        g.init();
        g.loginAs(GameRig.passwordUser());
        // The user data set here goes out as SERVER_SERIAL in the device part of the role call.
        TheeOperate.setUserData("zone-9");
        TheeOperate.sendRoleInfo(new TheeRoleInfo().setServerId("1").setRoleId("r1"), (success, code, message) -> g.heard.add("role " + code));
        g.awaitHeard("role 0");
        // lastCall returns the most recent recorded call to that endpoint.
        assertEquals("zone-9", GameRig.lastCall("oauth-setRole").device.getString("SERVER_SERIAL"));
        assertTrue(TheeOperate.isLogin());

        TheeOperate.logout();
        assertEquals("logout", g.heard.get(g.heard.size() - 1));
        assertFalse(TheeOperate.isLogin());
        // After logout getCurrentUser still returns an object, with an empty account.
        assertEquals("", TheeOperate.getCurrentUser().getAccount());
        // The saved LoginEntity keeps no token; either null or empty passes.
        assertTrue(SdkSerialize.deserialize(LoginEntity.class).getToken() == null
                || SdkSerialize.deserialize(LoginEntity.class).getToken().isEmpty());
        // The provider's server serial is empty again, so the user data left with the user.
        assertEquals("", OperateProvider.getInstance().getUserProvider().getServerSerial());
        // The login dialog must still open after a logout.
        g.loginDialog();
    }

    /** Role info: the stand-in keeps the role as sent, missing fields go as "" and "-1"; before a login the server's code. */
    @Test
    public void roleInfoGoesAsSent() throws Exception {
        GameRig g = GameRig.start();
        g.init();
        TheeOperate.sendRoleInfo(new TheeRoleInfo().setServerId("s1").setRoleId("r1"), (success, code, message) -> g.heard.add("role " + success + " " + code + " " + message));
        // Before any login the server's code and message pass straight through to the callback.
        g.awaitHeard("role false 100401 Login expired");
        String name = GameRig.passwordUser();
        String account = g.loginAs(name);
        TheeRoleInfo role = new TheeRoleInfo().setServerId("s1").setServerName("Server One").setRoleId("r1")
                .setRoleName("Hero").setRoleLevel("12");
        TheeOperate.sendRoleInfo(role, (success, code, message) -> g.heard.add("role " + success + " " + code));
        g.awaitHeard("role true 0");
        // The server keeps roles under the key "serverId/roleId".
        JSONObject kept = GameRig.server.users.get(name).accounts.get("10001").get(0).roles.get("s1/r1");
        assertEquals("Server One", kept.getString("serverName"));
        assertEquals("Hero", kept.getString("roleName"));
        assertEquals("12", kept.getString("roleLevel"));
        assertEquals("-1", kept.getString("roleCE"));
        assertEquals("-1", kept.getString("roleGuild"));
        // The guid parameter carries the game account name that loginAs returned.
        assertEquals(account, GameRig.lastCall("oauth-setRole").p("guid"));

        TheeOperate.sendRoleInfo(new TheeRoleInfo().setServerId("s2"), (success, code, message) -> g.heard.add("role2 " + code));
        g.awaitHeard("role2 0");
        // With only a server id set, the key ends in "/".
        JSONObject bare = GameRig.server.users.get(name).accounts.get("10001").get(0).roles.get("s2/");
        assertEquals("", bare.getString("roleId"));
        assertEquals("", bare.getString("roleName"));
        // Unset string fields arrive as "" and an unset level as "-1".
        assertEquals("-1", bare.getString("roleLevel"));
    }

    /**
     * Counts recorded server calls whose endpoint starts with "passport/". Comparing the count
     * before and after an action shows whether that action reached passport.
     */
    static long passportCalls() {
        return GameRig.server.calls.stream().filter(c -> c.endpoint.startsWith("passport/")).count();
    }
}
