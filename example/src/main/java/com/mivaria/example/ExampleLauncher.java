package com.mivaria.example;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.Process;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import com.mivaria.stub.backend.BackendServer;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the example game on Robolectric against the back-end stand-in and reads commands from
 * standard input, one a line. The game's part: init [GAMEID], login, autologin, logout, user,
 * pay MONEY COMMODITY, role SERVERID SERVERNAME ROLEID ROLENAME [LEVEL], quit, exit. The device's
 * part: views [WINDOW], tap IDNAME|TEXT, type IDNAME TEXT, back, wait MS, shot FILE.png, sms MOBILE
 * (the code texted to that phone), js BRIDGE METHOD [ARG|ARG...] (a page's script calling its bridge). The clock only moves with wait. -Dexample.log=true prints the
 * SDK's log.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w640dp-h360dp-land")
public class ExampleLauncher {
    public final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    public BackendServer server;
    public int toasts;

    public static void main(String[] args) {
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        org.junit.runner.Result result = new JUnitCore().run(ExampleLauncher.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        if (Boolean.getBoolean("example.log")) {
            ShadowLog.stream = System.out;
        }
        server = BackendServer.start();
        Application app = RuntimeEnvironment.getApplication();
        Properties ext = new Properties();
        ext.setProperty("sdk_api_domain", server.baseUrl());
        ext.setProperty("sdk_api_version", "1.0");
        ext.setProperty("sdk_anti_heartbeat_url", server.heartbeatUrl());
        ext.setProperty("sdk_username_login", "1");
        ext.setProperty("key_dll_strategy", "Builtin");
        try (OutputStream out = new FileOutputStream(new File(app.getExternalFilesDir(null), "sdk_ext.properties"))) {
            ext.store(out, "written by ExampleLauncher");
        }
        activities.add(Robolectric.buildActivity(ExampleGameActivity.class).setup());
        settle();
        say("back end at " + server.baseUrl() + "; type commands, one a line (EOF ends)");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            try {
                command(line.split("\\s+", 3));
                settle();
            } catch (IllegalArgumentException | IndexOutOfBoundsException e) {
                say("error: " + e.getMessage());
            } catch (Exception e) {
                say("error: " + e);
                e.printStackTrace(System.out);
            }
            if (ShadowProcess.wasKilled(Process.myPid())) {
                say("the game's process was killed");
                break;
            }
        }
        server.stop();
    }

    public void command(String[] a) throws Exception {
        ExampleGameActivity game = (ExampleGameActivity) activities.get(0).get();
        switch (a[0]) {
            case "init": game.init(a.length > 1 ? a[1] : ExampleGameActivity.GAME_ID); break;
            case "login": game.login(); break;
            case "autologin": game.autoLogin(); break;
            case "logout": game.logout(); break;
            case "user": game.user(); break;
            case "pay": game.pay(Double.parseDouble(a[1]), a.length > 2 ? a[2] : ""); break;
            case "role": role(game, (a[1] + " " + (a.length > 2 ? a[2] : "")).trim().split("\\s+")); break;
            case "quit": game.quit(); break;
            case "exit": game.exit(); break;
            case "views": views(a.length > 1 ? Integer.parseInt(a[1]) : -1); break;
            case "tap": tap(a.length > 2 ? a[1] + " " + a[2] : a[1]); break;
            case "type": type(a[1], a.length > 2 ? a[2] : ""); break;
            case "back": back(); break;
            case "wait": shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Long.parseLong(a[1]))); break;
            case "shot": shot(a[1]); break;
            case "sms": say("sms to " + a[1] + ": " + server.smsCode(a[1])); break;
            case "js": js(a[1], a.length > 2 ? a[2] : ""); break;
            default: say("unknown command: " + a[0]);
        }
    }

    public void role(ExampleGameActivity game, String[] r) {
        game.role(r[0], r.length > 1 ? r[1] : "", r.length > 2 ? r[2] : "", r.length > 3 ? r[3] : "", r.length > 4 ? r[4] : "");
    }

    /** Runs what is due on the main looper, follows started and finished activities, until quiet. */
    public void settle() throws Exception {
        long deadline = System.currentTimeMillis() + 10000;
        long quiet = System.currentTimeMillis();
        while (System.currentTimeMillis() < deadline && System.currentTimeMillis() - quiet < 400) {
            boolean busy = !shadowOf(Looper.getMainLooper()).isIdle();
            shadowOf(Looper.getMainLooper()).idle();
            if (busy | followActivities()) {
                quiet = System.currentTimeMillis();
            }
            if (ShadowToast.shownToastCount() > toasts) {
                toasts = ShadowToast.shownToastCount();
                say("toast: " + ShadowToast.getTextOfLatestToast());
            }
            Thread.sleep(20);
        }
    }

    @SuppressWarnings("unchecked")
    public boolean followActivities() {
        boolean changed = false;
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            changed = true;
            Class<? extends Activity> type = null;
            try {
                type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            } catch (Exception e) {
                say("intent for another app: " + intent);
            }
            if (type != null) {
                top().pause();
                activities.add(Robolectric.buildActivity(type, intent).setup());
                say("activity started: " + type.getSimpleName());
            }
        }
        for (int i = activities.size() - 1; i >= 0; i--) {
            if (activities.get(i).get().isFinishing()) {
                changed = true;
                boolean wasTop = i == activities.size() - 1;
                say("activity finished: " + activities.get(i).get().getClass().getSimpleName());
                activities.remove(i).close();
                if (wasTop && !activities.isEmpty()) {
                    top().resume();
                }
            }
        }
        return changed;
    }

    public ActivityController<? extends Activity> top() {
        return activities.get(activities.size() - 1);
    }

    /** The shown windows, top first. */
    public List<View> windows() {
        List<View> roots = new ArrayList<>();
        for (String name : WindowManagerGlobal.getInstance().getViewRootNames()) {
            View root = WindowManagerGlobal.getInstance().getRootView(name);
            if (root != null && root.getVisibility() == View.VISIBLE) {
                roots.add(0, root);
            }
        }
        return roots;
    }

    /** The window on top that takes focus (a floating ball or bubble does not), else the top one. */
    public View topWindow() {
        for (View root : windows()) {
            if (!(root.getLayoutParams() instanceof WindowManager.LayoutParams)
                    || (((WindowManager.LayoutParams) root.getLayoutParams()).flags & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE) == 0) {
                return root;
            }
        }
        return windows().get(0);
    }

    /** Lists the windows, top first, and the views of window index (-1: the window on top). */
    public void views(int index) {
        List<View> windows = windows();
        int shown = index >= 0 ? index : windows.indexOf(topWindow());
        for (int i = 0; i < windows.size(); i++) {
            View root = windows.get(i);
            String title = root.getLayoutParams() instanceof WindowManager.LayoutParams
                    ? String.valueOf(((WindowManager.LayoutParams) root.getLayoutParams()).getTitle()) : "";
            say("window " + i + ": " + title + " " + root.getWidth() + "x" + root.getHeight());
            if (i == shown) {
                print(root, "  ");
            }
        }
    }

    public void print(View view, String indent) {
        if (!view.isShown()) {
            return;
        }
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        if (view instanceof TextView && ((TextView) view).getText().length() == 0 && ((TextView) view).getHint() != null) {
            text = " hint \"" + ((TextView) view).getHint() + "\"";
        }
        say(indent + idName(view) + " " + view.getClass().getSimpleName() + text + (view.isClickable() ? " [tap]" : ""));
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }

    public static String idName(View view) {
        try {
            return view.getId() == View.NO_ID ? "-" : view.getResources().getResourceEntryName(view.getId());
        } catch (Resources.NotFoundException e) {
            return "#" + view.getId();
        }
    }

    /** The first shown view, from the top window down, with this id name or else this text. */
    public View find(String name) {
        for (boolean byText : new boolean[]{false, true}) {
            for (View root : windows()) {
                View found = find(root, name, byText);
                if (found != null) {
                    return found;
                }
            }
        }
        throw new IllegalArgumentException("no view " + name);
    }

    public View find(View view, String name, boolean byText) {
        if (!view.isShown()) {
            return null;
        }
        if (byText ? view instanceof TextView && name.contentEquals(((TextView) view).getText()) : name.equals(idName(view))) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), name, byText);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    public void tap(String name) {
        View view = find(name);
        while (!view.isClickable() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        say("tap " + name + ": " + (view.performClick() ? "done" : "nothing to do"));
    }

    public void type(String name, String text) {
        ((TextView) find(name)).setText(text);
        say("typed into " + name);
    }

    /** The back key, to the window on top. */
    public void back() {
        View root = topWindow();
        root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    /**
     * Calls a page's bridge as its script would: js NAME METHOD [ARG|ARG...] on the top shown WebView,
     * then prints the answer and the last script the SDK ran in the page.
     */
    public void js(String name, String call) throws Exception {
        String[] parts = call.split("\\s+", 2);
        String[] args = parts.length > 1 ? parts[1].split("\\|", -1) : new String[0];
        for (View root : windows()) {
            android.webkit.WebView web = findWeb(root);
            Object bridge = web == null ? null : shadowOf(web).getJavascriptInterface(name);
            if (bridge == null) {
                continue;
            }
            for (java.lang.reflect.Method m : bridge.getClass().getMethods()) {
                if (m.getName().equals(parts[0]) && m.getParameterCount() == args.length) {
                    Object[] values = new Object[args.length];
                    for (int i = 0; i < args.length; i++) {
                        Class<?> t = m.getParameterTypes()[i];
                        values[i] = t == int.class ? Integer.valueOf(args[i]) : t == boolean.class ? Boolean.valueOf(args[i]) : args[i];
                    }
                    say(name + "." + parts[0] + " -> " + m.invoke(bridge, values));
                    settle();
                    say("page script: " + shadowOf(web).getLastEvaluatedJavascript() + " / " + shadowOf(web).getLastLoadedUrl());
                    return;
                }
            }
            throw new IllegalArgumentException("no method " + parts[0] + " with " + args.length + " arguments on " + name);
        }
        throw new IllegalArgumentException("no shown page has " + name);
    }

    public android.webkit.WebView findWeb(View view) {
        if (view instanceof android.webkit.WebView && view.isShown()) {
            return (android.webkit.WebView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            android.webkit.WebView found = findWeb(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Draws the window on top into a PNG. */
    public void shot(String file) throws Exception {
        View root = topWindow();
        DisplayMetrics display = root.getResources().getDisplayMetrics();
        int width = root.getWidth() > 0 ? root.getWidth() : display.widthPixels;
        int height = root.getHeight() > 0 ? root.getHeight() : display.heightPixels;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        say("saved " + new File(file).getAbsolutePath() + " (" + width + "x" + height + ")");
    }

    public static void say(String line) {
        System.out.println("[device] " + line);
    }
}
