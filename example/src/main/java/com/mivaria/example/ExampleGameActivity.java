/*
 * A plain Activity that stands in for a game using the SDK facade TheeOperate. onCreate builds a
 * full-screen surface that echoes touches, registers a user listener and then reports the game
 * start. Each public action method forwards one game step to the facade: init, login, auto-login,
 * logout, user query, payment, role report, quit and exit. Every callback result goes through the
 * two print helpers, which tag lines with "[game]".
 */
package com.mivaria.example;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.mivaria.operate.api.TheeOperate;
import com.mivaria.operate.api.TheeOptions;
import com.mivaria.operate.api.TheeOrder;
import com.mivaria.operate.api.TheeRoleInfo;
import com.mivaria.operate.api.TheeUser;

/**
 * The game's part: a plain Activity that calls the SDK's facade as a game does and prints every
 * callback's result to standard output.
 */
public class ExampleGameActivity extends Activity {
    public static final String GAME_ID = "10001";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so the window is built with it, with no action
        // bar and full screen.
        setTheme(android.R.style.Theme_Material_NoActionBar_Fullscreen);
        super.onCreate(savedInstanceState);
        // The game renders into a SurfaceView, as engines do; it prints the touches it gets.
        FrameLayout game = new FrameLayout(this);
        SurfaceView render = new SurfaceView(this);
        // Returning true consumes each event, so the surface keeps getting the later MOVE and UP
        // events after a DOWN. Coordinates are rounded for printing, so x 12.6 shows as 13.
        render.setOnTouchListener((v, event) -> {
            print("touch " + MotionEvent.actionToString(event.getActionMasked()) + " at " + Math.round(event.getX()) + "," + Math.round(event.getY()));
            return true;
        });
        game.addView(render);
        TextView view = new TextView(this);
        view.setText("Example game");
        // Added after the SurfaceView, the label sits above it in the FrameLayout.
        game.addView(view);
        setContentView(game);
        // This listener hears account switches and logouts that start in the SDK's own screens,
        // not in calls from this class.
        TheeOperate.setUserListener(new TheeOperate.UserListener() {
            @Override
            public void onSwitch(TheeUser user) {
                print("switch: user " + user);
            }

            @Override
            public void onLogout() {
                print("logout from the SDK's screens");
            }
        });
        TheeOperate.notifyGameStart(this);
    }

    public void init(String gameId) {
        TheeOptions options = new TheeOptions(gameId, ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE).setDebugEnabled(true);
        TheeOperate.init(this, options, (success, code, message) -> print("init", success, code, message));
    }

    public void login() {
        TheeOperate.login(this, (success, code, message, user) -> print("login", success, code, message + ", user " + user));
    }

    public void autoLogin() {
        TheeOperate.autoLogin(this, (success, code, message, user) -> print("autologin", success, code, message + ", user " + user));
    }

    public void logout() {
        TheeOperate.logout();
        // isLogin is read right after logout, so the line shows whether the logout already took
        // effect.
        print("logout: logged in " + TheeOperate.isLogin());
    }

    public void user() {
        print("user: " + TheeOperate.getCurrentUser() + ", logged in " + TheeOperate.isLogin());
    }

    public void pay(double money, String commodity) {
        TheeOperate.recharge(this, new TheeOrder(money, commodity), (success, code, message) -> print("pay", success, code, message));
    }

    public void role(String serverId, String serverName, String roleId, String roleName, String level) {
        TheeRoleInfo role = new TheeRoleInfo().setServerId(serverId).setServerName(serverName)
                .setRoleId(roleId).setRoleName(roleName).setRoleLevel(level);
        TheeOperate.sendRoleInfo(role, (success, code, message) -> print("role", success, code, message));
    }

    public void quit() {
        // The callback's boolean only picks the message printed. Unlike quit, exit takes no
        // callback.
        TheeOperate.quitGame(this, quit -> print("quit: " + (quit ? "the game exits" : "the player stays")));
    }

    public void exit() {
        TheeOperate.exit(this);
    }

    /**
     * For example, print("pay", true, 0, "ok") prints "[game] pay: success true, code 0, ok".
     */
    public static void print(String what, boolean success, int code, String message) {
        print(what + ": success " + success + ", code " + code + ", " + message);
    }

    public static void print(String line) {
        System.out.println("[game] " + line);
    }
}
