package com.mivaria.example;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import com.mivaria.operate.im.port.model.provider.KProvider;
import com.mivaria.operate.im.port.model.provider.UrlProvider;
import com.mivaria.operate.main.initialize.Initializer;
import com.mivaria.operate.support.crash.CrashInterceptor;
import com.mivaria.stub.backend.BackendServer;
import com.mivaria.stub.im.ImServer;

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
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.function.Predicate;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the example game on Robolectric against the back-end stand-in and reads commands from
 * standard input, one a line. The game's part: init [GAMEID], login, autologin, logout, user,
 * pay MONEY COMMODITY, role SERVERID SERVERNAME ROLEID ROLENAME [LEVEL], quit, exit. The device's
 * part: views [WINDOW], tap IDNAME|TEXT, type IDNAME TEXT, back, wait MS, shot FILE.png, sms MOBILE
 * (the code texted to that phone), js BRIDGE METHOD [ARG|ARG...] (a page's script calling its bridge). The clock only moves with wait. -Dexample.log=true prints the
 * SDK's log. -Dexample.im=true also starts the IM stand-in and turns IM on; push UID TEXT sends a message to that uid,
 * im shows the stand-in's state (online uids, receipts uploaded); pick FILE... answers an open picker with those files.
 * The operator's part of anti-addiction: anti down N, anti LOGIN bubble|loading|manual_check|expire, anti LOGIN channel IDNUMBER.
 * The operator's part of the rest: backend upgrade NAME CODE [force], backend maintain on|off [fixed], backend kick ACCOUNT,
 * backend coupon LOGIN NAME QUOTA MINRECHARGE, backend offline on|off, backend calls ENDPOINT. The device's: home (the game goes to the background), open (back to it),
 * touch IDNAME|TEXT (a finger's tap, where tap only clicks), swipe X1 Y1 X2 Y2 (a finger's stroke on the screen), overlay on|off (the owner's
 * "display over other apps" switch for the game).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w640dp-h360dp-land", shadows = {ExampleLauncher.BackShadow.class, ExampleLauncher.TaskShadow.class})
public class ExampleLauncher {
    // Every activity the launcher runs, bottom first: index 0 is the game and the last one is on
    // top.
    public final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    public BackendServer server;
    public ImServer im;
    /** The last intent for another app (a picker), for pick to answer. */
    public Intent otherApp;
    // The toasts already printed, so settle prints only new ones.
    public int toasts;

    // Runs the test class as a program. The exit status is 0 only when run passed.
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
        if (Boolean.getBoolean("example.im")) {
            im = ImServer.start("example-im", "example-im-key16");
            UrlProvider.setDomain(im.httpUrl());
            KProvider.setPublicKey(im.publicKeyPem());
            server.conf.getJSONObject("im").put("enabled", true).put("app_key", "example-im").put("app_secret", "example-im-key16");
        }
        Application app = RuntimeEnvironment.getApplication();
        // This is set before the game starts, so TaskShadow can reach the launcher from the
        // system's side.
        running = this;
        shadowOf(app).grantPermissions("android.permission.REORDER_TASKS"); // a normal permission the manifest asks for
        // The settings file is written before the game activity is built, so it is in place for
        // the first command.
        writeSdkExt(server, "Builtin");
        activities.add(Robolectric.buildActivity(ExampleGameActivity.class).setup());
        settle();
        say("back end at " + server.baseUrl() + "; type commands, one a line (EOF ends)");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        // Blank lines and lines starting with # are skipped. A line splits into at most three
        // parts: the command, its first word, and the rest kept whole, spaces included.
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
            // This is checked after every command, and it ends the session as end of input does.
            if (ShadowProcess.wasKilled(Process.myPid())) {
                say("the game's process was killed");
                break;
            }
        }
        server.stop();
        if (im != null) {
            im();
            im.stop();
        }
    }

    /** The SDK's settings file in the app's external files dir: the back end at this stand-in, the game tools' load strategy. */
    public static void writeSdkExt(BackendServer server, String dllStrategy) throws Exception {
        Properties ext = new Properties();
        ext.setProperty(Initializer.apiDomainKey, server.baseUrl());
        ext.setProperty(Initializer.apiVersionKey, "1.0");
        ext.setProperty(Initializer.antiHeartbeatUrlKey, server.heartbeatUrl());
        ext.setProperty(CrashInterceptor.REPORT_URL_KEY, server.crashReportUrl());
        ext.setProperty(Initializer.usernameLoginKey, "1");
        ext.setProperty(Initializer.dllStrategyKey, dllStrategy);
        try (OutputStream out = new FileOutputStream(new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), Initializer.extPropertiesFileName))) {
            ext.store(out, "written by ExampleLauncher");
        }
    }

    public void command(String[] a) throws Exception {
        // The game activity was added first in run, before any command.
        ExampleGameActivity game = (ExampleGameActivity) activities.get(0).get();
        switch (a[0]) {
            case "init": game.init(a.length > 1 ? a[1] : ExampleGameActivity.GAME_ID); break;
            case "login": game.login(); break;
            case "autologin": game.autoLogin(); break;
            case "logout": game.logout(); break;
            case "user": game.user(); break;
            case "pay": game.pay(Double.parseDouble(a[1]), a.length > 2 ? a[2] : ""); break;
            // The two parts are joined and split again, so each role field is one word. Missing
            // trailing fields become empty strings.
            case "role": role(game, (a[1] + " " + (a.length > 2 ? a[2] : "")).trim().split("\\s+")); break;
            case "quit": game.quit(); break;
            case "exit": game.exit(); break;
            case "views": views(a.length > 1 ? Integer.parseInt(a[1]) : -1); break;
            // The name is joined back, so a text with spaces can be tapped.
            case "tap": tap(a.length > 2 ? a[1] + " " + a[2] : a[1]); break;
            case "type": type(a[1], a.length > 2 ? a[2] : ""); break;
            case "back": back(); break;
            // settle only runs what is already due. This moves the main looper's clock, e.g. wait
            // 1000 runs what was posted for up to a second ahead.
            case "wait": shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Long.parseLong(a[1]))); break;
            case "shot": shot(a[1]); break;
            case "sms": say("sms to " + a[1] + ": " + server.smsCode(a[1])); break;
            case "anti": anti(a[1], a[2].split("\\s+")); break;
            // With no arguments, backend gets an empty array.
            case "backend": backend(a[1], a.length > 2 ? a[2].split("\\s+") : new String[0]); break;
            case "home": home(true); break;
            case "open": home(false); break;
            case "touch": touch(find(a.length > 2 ? a[1] + " " + a[2] : a[1])); break;
            // Joined and split again into the four numbers X1 Y1 X2 Y2.
            case "swipe": swipe((a[1] + " " + a[2]).split("\\s+")); break;
            case "overlay": ShadowSettings.setCanDrawOverlays(a[1].equals("on")); say("display over other apps: " + a[1]); break;
            case "js": js(a[1], a.length > 2 ? a[2] : ""); break;
            case "push": push(a[1], a.length > 2 ? a[2] : ""); break;
            case "im": im(); break;
            case "pick": pick((a[1] + " " + (a.length > 2 ? a[2] : "")).trim().split("\\s+")); break;
            default: say("unknown command: " + a[0]);
        }
    }

    /**
     * The back end's anti service: down N (its next N heartbeats fail); for the user LOGIN, a popup
     * with the next heartbeat, expire (the user's logins end), channel IDNUMBER (the channel holds a real name).
     */
    public void anti(String login, String[] what) throws Exception {
        // down in the login position is the service-wide command, not a user.
        if (login.equals("down")) {
            server.failHeartbeats(Integer.parseInt(what[0]));
        } else if (what[0].equals("expire")) {
            server.expireSessions(login);
        } else if (what[0].equals("channel")) {
            server.setChannelRealName(login, what[1]);
        } else {
            // Any other word is queued as a popup kind for that user's next heartbeat.
            server.queueAntiPopup(login, what[0]);
        }
        say("anti " + login + " " + String.join(" ", what) + ": done");
    }

    /**
     * The operator's part of the back end: upgrade NAME CODE [force] (a newer version is out),
     * maintain on|off [fixed] (the maintenance notice in the config), kick ACCOUNT (the account logs
     * in on another device), coupon LOGIN NAME QUOTA MINRECHARGE (a coupon for the user, shown in the
     * popup after their next login), offline on|off (no request gets an answer), calls ENDPOINT (what
     * the back end was sent there, oldest first).
     */
    public void backend(String what, String[] args) throws Exception {
        switch (what) {
            case "upgrade":
                server.setUpgrade(args[0], Long.parseLong(args[1]), args.length > 2 && args[2].equals("force"), ("apk " + args[0]).getBytes());
                break;
            case "maintain":
                // Without a second word the notice can be closed. Only fixed makes it not
                // closable.
                server.conf.getJSONObject("maintain").put("enabled", args[0].equals("on")).put("closable", args.length < 2 || !args[1].equals("fixed"));
                break;
            case "kick": server.kick(args[0]); break;
            case "offline": server.offline = args[0].equals("on"); break;
            case "coupon": server.addCoupon(args[0], args[1], Integer.parseInt(args[2]), Integer.parseInt(args[3])); break;
            case "calls":
                for (BackendServer.Call call : server.calls) {
                    if (call.endpoint.equals(args[0])) {
                        // This copy drops device from what is printed, and the recorded call keeps
                        // it.
                        Map<String, String> shown = new LinkedHashMap<>(call.params);
                        shown.remove("device");
                        String text = shown.toString();
                        // Long params are cut to 160 characters: a 200-character map prints its
                        // first 160 and then "...}".
                        say(call.endpoint + " " + (text.length() > 160 ? text.substring(0, 160) + "...}" : text));
                    }
                }
                // Returns here, so calls prints no "done" line.
                return;
            default: throw new IllegalArgumentException("backend upgrade|maintain|kick|coupon|offline|calls");
        }
        say("backend " + what + " " + String.join(" ", args) + ": done");
    }

    /**
     * The user goes to the home screen (home) or back to the game (open): the top activity stops or
     * starts again, and the system counts the process as background or foreground.
     */
    public void home(boolean leave) {
        Application app = RuntimeEnvironment.getApplication();
        // The process reads as cached on leaving and as foreground on coming back.
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo(app.getPackageName(), Process.myPid(), null);
        info.importance = leave ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED : ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(List.of(info));
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        // The task is the top activity's, so moveTaskToFront gets an id the game knows.
        task.taskId = task.id = top().get().getTaskId();
        task.topActivity = top().get().getComponentName();
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(List.of(task));
        // TaskShadow checks this flag to decide whether a task brought to the front brings the
        // game back.
        background = leave;
        if (leave) {
            // Lifecycle order as the system drives it: pause then stop on leaving, restart then
            // resume on return.
            top().pause().stop();
        } else {
            top().restart().resume();
        }
        say((leave ? "home screen; the game is in the background" : "back in the game"));
    }

    /** The launcher running, for the system's part. */
    public static ExampleLauncher running;
    public boolean background;

    /** The system brings a task to the front: the game's comes back as with open. */
    @Implements(ActivityManager.class)
    public static class TaskShadow extends ShadowActivityManager {
        @Implementation
        protected void moveTaskToFront(int taskId, int flags) {
            say("the system brings task " + taskId + " to the front");
            if (running != null && running.background) {
                running.home(false);
            }
        }
    }

    /**
     * A finger's tap on the centre of the view (down, up), through its window as the screen sends
     * it; the finger takes half a second to get there.
     */
    public void touch(View view) {
        // The looper clock moves half a second before the finger lands.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        // The centre on screen: a 200x60 view at 100,40 is touched at 200,70.
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        finger(view.getRootView(), down, MotionEvent.ACTION_DOWN, x, y);
        // DOWN and UP share one down time, so they form one gesture.
        finger(view.getRootView(), down, MotionEvent.ACTION_UP, x, y);
        say("touched " + idName(view) + " at " + Math.round(x) + "," + Math.round(y));
    }

    /** A finger's stroke on the screen, X1 Y1 to X2 Y2 in 300 ms, into the top window that takes touches there. */
    public void swipe(String[] p) {
        float x1 = Float.parseFloat(p[0]), y1 = Float.parseFloat(p[1]), x2 = Float.parseFloat(p[2]), y2 = Float.parseFloat(p[3]);
        View window = windowAt(x1, y1);
        long down = SystemClock.uptimeMillis();
        finger(window, down, MotionEvent.ACTION_DOWN, x1, y1);
        // Two 150 ms steps give the 300 ms stroke. The MOVE is at the midpoint, e.g. 0,0 to
        // 100,200 moves at 50,100.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
        finger(window, down, MotionEvent.ACTION_MOVE, (x1 + x2) / 2, (y1 + y2) / 2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
        finger(window, down, MotionEvent.ACTION_UP, x2, y2);
        say("swiped " + Math.round(x1) + "," + Math.round(y1) + " to " + Math.round(x2) + "," + Math.round(y2) + " on window " + windows().indexOf(window));
    }

    /** The top shown window that takes touches at this point of the screen. */
    public View windowAt(float x, float y) {
        for (View root : windows()) {
            // A root without window layout params counts as touchable.
            int flags = root.getLayoutParams() instanceof WindowManager.LayoutParams ? ((WindowManager.LayoutParams) root.getLayoutParams()).flags : 0;
            int[] at = new int[2];
            root.getLocationOnScreen(at);
            // The right and bottom edges are outside the window.
            if ((flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) == 0
                    && x >= at[0] && x < at[0] + root.getWidth() && y >= at[1] && y < at[1] + root.getHeight()) {
                return root;
            }
        }
        throw new IllegalArgumentException("no window at " + x + "," + y);
    }

    /** One touch event at a point of the screen, to a window (in its own coordinates). */
    public static void finger(View root, long down, int action, float x, float y) {
        int[] at = new int[2];
        root.getLocationOnScreen(at);
        MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
        // Screen to window coordinates: a window at 100,50 gets screen point 150,80 as 50,30.
        event.offsetLocation(-at[0], -at[1]);
        root.dispatchTouchEvent(event);
        // dispatchTouchEvent has returned, so the event goes back to the pool.
        event.recycle();
    }

    /** The IM stand-in sends TEXT to uid (pushed when it is online, else kept for its next sync). */
    public void push(String uid, String text) throws Exception {
        if (im == null) {
            throw new IllegalArgumentException("IM is off: start with -Dexample.im=true");
        }
        // Online is checked before the push, so the line tells whether it was pushed live or kept
        // for sync.
        say("im push to " + uid + " (" + (im.isOnline(uid) ? "online" : "offline") + "): " + im.push(uid, text).getId());
        settle();
        // Shows what the SDK ran in the page in answer to the message.
        pageScript();
    }

    /** The IM stand-in's state: uids online, receipts uploaded to it. */
    public void im() {
        int receipts = 0;
        for (com.mivaria.operate.im.message.PBThee.ReportReq report : im.reports) {
            for (com.mivaria.operate.im.message.PBThee.Event event : report.getEventsList()) {
                // Only MESSAGE_RECEIPT events count, across every report uploaded.
                receipts += event.getType() == com.mivaria.operate.im.message.PBThee.Event.Type.MESSAGE_RECEIPT ? 1 : 0;
            }
        }
        List<String> online = new ArrayList<>();
        for (String uid : im.online.keySet()) {
            // An empty uid is a connection with no user.
            online.add(uid.isEmpty() ? "(no user)" : uid);
        }
        say("im: online " + online + ", messages receipted by the client: " + receipts);
    }

    /** The picker's part: answers the last picker opened with these files (content URIs of a gallery stand-in). */
    public void pick(String[] files) throws Exception {
        // The gallery is registered under its authority, so the URIs below resolve to it.
        Robolectric.setupContentProvider(Gallery.class, Gallery.AUTHORITY);
        Intent data = new Intent();
        for (String file : files) {
            android.net.Uri uri = android.net.Uri.parse("content://" + Gallery.AUTHORITY + new File(file).getAbsolutePath());
            // The first file goes in the data URI. Later files go into ClipData, whose first item
            // repeats the first URI, so the clip holds them all.
            if (data.getData() == null) {
                data.setData(uri);
            } else {
                if (data.getClipData() == null) {
                    data.setClipData(android.content.ClipData.newRawUri("", data.getData()));
                }
                data.getClipData().addItem(new android.content.ClipData.Item(uri));
            }
        }
        // Delivered to the top activity as the result of the last intent for another app.
        shadowOf(top().get()).receiveResult(otherApp, Activity.RESULT_OK, data);
        say("picked " + files.length + " file(s)");
        settle();
        pageScript();
    }

    /** Stand-in for the device's gallery: serves the files under their own path, typed by name. */
    public static class Gallery extends android.content.ContentProvider {
        public static final String AUTHORITY = "example.gallery";

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(android.net.Uri uri) {
            // Typed by file name. An unknown extension gives a null type.
            return java.net.URLConnection.guessContentTypeFromName(uri.getPath());
        }

        @Override
        public android.os.ParcelFileDescriptor openFile(android.net.Uri uri, String mode) throws java.io.FileNotFoundException {
            // Opened read only, whatever mode was asked for.
            return android.os.ParcelFileDescriptor.open(new File(uri.getPath()), android.os.ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public android.database.Cursor query(android.net.Uri uri, String[] projection, String selection, String[] args, String sort) {
            return null;
        }

        @Override
        public android.net.Uri insert(android.net.Uri uri, android.content.ContentValues values) {
            return null;
        }

        @Override
        public int delete(android.net.Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(android.net.Uri uri, android.content.ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * Back on an activity above the game, as Android does it: finishAfterTransition, so the
     * activity's own finish() runs (Robolectric's shadow would finish it without that override).
     */
    @Implements(Activity.class)
    public static class BackShadow extends ShadowActivity {
        @RealObject
        public Activity activity;

        @Implementation
        @Override
        protected void onBackPressed() {
            // Finishes straight away, so followActivities sees it finishing and closes it.
            activity.finish();
        }
    }

    /** The last script the SDK ran in the page on top. */
    public void pageScript() {
        android.webkit.WebView web = page();
        if (web != null) {
            say("page script: " + shadowOf(web).getLastEvaluatedJavascript());
        }
    }

    public void role(ExampleGameActivity game, String[] r) {
        game.role(r[0], r.length > 1 ? r[1] : "", r.length > 2 ? r[2] : "", r.length > 3 ? r[3] : "", r.length > 4 ? r[4] : "");
    }

    /** Runs what is due on the main looper, follows started and finished activities, until quiet. */
    public void settle() throws Exception {
        // Wall-clock time, not the looper's: up to 10 s, ending once 400 ms pass with no work and
        // no activity change.
        long deadline = System.currentTimeMillis() + 10000;
        long quiet = System.currentTimeMillis();
        while (System.currentTimeMillis() < deadline && System.currentTimeMillis() - quiet < 400) {
            boolean busy = !shadowOf(Looper.getMainLooper()).isIdle();
            shadowOf(Looper.getMainLooper()).idle();
            // The non-short-circuit | makes followActivities run even when the looper was busy.
            if (busy | followActivities()) {
                quiet = System.currentTimeMillis();
            }
            // A count above the last one means new toasts. Only the latest text is printed, so two
            // in one pass show one line.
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
        // Drains every intent started since the last pass.
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            changed = true;
            Class<? extends Activity> type = null;
            try {
                // A class not found, not an Activity, or an intent with no component counts as
                // another app's, and the intent is kept for pick.
                type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            } catch (Exception e) {
                otherApp = intent;
                say("intent for another app: " + intent);
            }
            if (type != null) {
                // The activity under the new one pauses first, as the system does.
                top().pause();
                activities.add(Robolectric.buildActivity(type, intent).setup());
                int orientation = top().get().getRequestedOrientation();
                // 1 and 7 are the portrait and sensor-portrait orientation constants.
                say("activity started: " + type.getSimpleName() + (orientation == 1 || orientation == 7 ? " (portrait)" : ""));
            }
        }
        // Walking from the top down keeps lower indexes valid as entries are removed. Only a
        // removed top resumes the one now under it.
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
        // Throws when no activity is left.
        return activities.get(activities.size() - 1);
    }

    /** The shown windows, top first. */
    public List<View> windows() {
        List<View> roots = new ArrayList<>();
        for (String name : WindowManagerGlobal.getInstance().getViewRootNames()) {
            View root = WindowManagerGlobal.getInstance().getRootView(name);
            if (root != null && root.getVisibility() == View.VISIBLE) {
                // Inserting at the front reverses the listed order, so the last root listed comes
                // first.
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
        // When every window refuses focus, the topmost is taken. This throws when no window is
        // shown.
        return windows().get(0);
    }

    /** Lists the windows, top first, and the views of window index (-1: the window on top). */
    public void views(int index) {
        List<View> windows = windows();
        // -1 picks the focusable top window, not always index 0.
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
        // A hidden view and its whole subtree are left out.
        if (!view.isShown()) {
            return;
        }
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        // An empty field shows its hint instead of empty quotes.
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
            // No id prints "-". An id with no resource entry prints "#" and its number.
            return view.getId() == View.NO_ID ? "-" : view.getResources().getResourceEntryName(view.getId());
        } catch (Resources.NotFoundException e) {
            return "#" + view.getId();
        }
    }

    /** The first shown view, from the top window down, with this id name or else this text. */
    public View find(String name) {
        // Id names are tried in every window before any text. An id match in a lower window beats
        // a text match on top.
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

    /** Whether a shown view has this id name or text. */
    public boolean shown(String name) {
        try {
            find(name);
            return true;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    public View find(View view, String name, boolean byText) {
        // Text must match exactly, as a character sequence.
        return find(view, v -> byText ? v instanceof TextView && name.contentEquals(((TextView) v).getText()) : name.equals(idName(v)));
    }

    /** The first shown view in the tree that passes the test. */
    public static View find(View view, Predicate<View> test) {
        // A hidden view hides its whole subtree from the search.
        if (!view.isShown()) {
            return null;
        }
        if (test.test(view)) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), test);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    public void tap(String name) {
        View view = find(name);
        // Climbs to the nearest clickable ancestor. With none, performClick on the root reports
        // nothing to do.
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
        // A DOWN and UP pair makes one press of the back key.
        root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    /**
     * Calls a page's bridge as its script would: js NAME METHOD [ARG|ARG...] on the top shown WebView,
     * then prints the answer and the last script the SDK ran in the page.
     */
    public void js(String name, String call) throws Exception {
        String[] parts = call.split("\\s+", 2);
        // Limit -1 keeps trailing empty arguments: "a||" gives three, "a", "" and "".
        String[] args = parts.length > 1 ? parts[1].split("\\|", -1) : new String[0];
        for (View root : windows()) {
            android.webkit.WebView web = findWeb(root);
            Object bridge = web == null ? null : shadowOf(web).getJavascriptInterface(name);
            if (bridge == null) {
                continue;
            }
            for (java.lang.reflect.Method m : bridge.getClass().getMethods()) {
                // The first public method with that name and argument count is called. getMethods
                // has no set order among overloads.
                if (m.getName().equals(parts[0]) && m.getParameterCount() == args.length) {
                    Object[] values = new Object[args.length];
                    for (int i = 0; i < args.length; i++) {
                        Class<?> t = m.getParameterTypes()[i];
                        // Only int and boolean are converted. Every other parameter gets the
                        // string as typed.
                        values[i] = t == int.class ? Integer.valueOf(args[i]) : t == boolean.class ? Boolean.valueOf(args[i]) : args[i];
                    }
                    m.setAccessible(true); // the page's bridge reaches a bridge class that is not public too
                    say(name + "." + parts[0] + " -> " + m.invoke(bridge, values));
                    settle();
                    say("page script: " + shadowOf(web).getLastEvaluatedJavascript() + " / " + shadowOf(web).getLastLoadedUrl());
                    return;
                }
            }
            // The first window with that bridge decides. Windows below it are not tried.
            throw new IllegalArgumentException("no method " + parts[0] + " with " + args.length + " arguments on " + name);
        }
        throw new IllegalArgumentException("no shown page has " + name);
    }

    public static android.webkit.WebView findWeb(View view) {
        return (android.webkit.WebView) find(view, v -> v instanceof android.webkit.WebView);
    }

    /** The page on top (the top shown WebView), or null. */
    public android.webkit.WebView page() {
        for (View root : windows()) {
            android.webkit.WebView web = findWeb(root);
            if (web != null) {
                return web;
            }
        }
        return null;
    }

    /** Draws the window on top into a PNG. */
    public void shot(String file) throws Exception {
        View root = topWindow();
        DisplayMetrics display = root.getResources().getDisplayMetrics();
        // A window not laid out yet has size 0, so the display's size is used.
        int width = root.getWidth() > 0 ? root.getWidth() : display.widthPixels;
        int height = root.getHeight() > 0 ? root.getHeight() : display.heightPixels;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        say("saved " + new File(file).getAbsolutePath() + " (" + width + "x" + height + ")");
    }

    public static void say(String line) {
        System.out.println("[device] " + line);
    }
}
