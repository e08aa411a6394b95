/*
 * Moves the game's render view out of its parent into a floating FloaterContainer while the app is
 * in the background, and puts it back when the app returns or the user closes the float. Going to
 * the background calls scheduleShow, which posts MSG_SHOW after 500 ms; the main-thread handler
 * then runs attachView. Coming to the foreground calls cancelScheduled, which posts MSG_HIDE to
 * drop a pending show and run reattachView unless the user closed the float. parentView and
 * childIndex, captured when the view moves out, let reattachView restore it to the same slot. A
 * show also needs the user's per-uid switch, the overlay permission and config.switched.
 */
package com.mivaria.operate.impl.floater;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.mivaria.operate.dll.AppStateCallback;
import com.mivaria.operate.dll.DLLImplApk;
import com.mivaria.operate.impl.support.DLLRes;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.Device;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.persist.SdkPreference;
import com.mivaria.operate.support.track.TrackEvent;
import com.mivaria.operate.support.track.Tracker;

import java.util.List;

public
class Floater {
    public static final int MSG_SHOW = 1;
    public static final int MSG_HIDE = 2;
    public static final int SHOW_DELAY_MS = 500;
    /**
     * Time of the last tracked opening action in epoch milliseconds, shared by all instances. It
     * is -1 until first set.
     */
    public static long lastOpenTime = -1L;

    public GameViewHelper viewHelper;
    public ViewGroup parentView;
    public int childIndex;
    /**
     * Set by the close button, which reattaches the view at once, so MSG_HIDE then skips
     * reattaching again. attachView clears it.
     */
    public boolean closedByUser;
    public FloaterContainer container;
    public FloaterConfig config;
    public boolean portrait;

    public boolean scheduled;
    public boolean started;
    /**
     * Runs on the main looper because it moves views. proxyView holds the view moved by the last
     * show so the matching hide can put it back; it is null when that show found no render view.
     */
    public final Handler handler = new Handler(Looper.getMainLooper()) {
        public ProxyView proxyView;

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_SHOW:
                    // msg.obj carries the boolean given to scheduleShow, and it reaches attachView
                    // as disableSlide.
                    proxyView = obtainProxyView(Floater.this, (boolean) msg.obj);
                    break;
                case MSG_HIDE:
                    // Drops a show still waiting in its 500 ms delay, so a quick return to the
                    // foreground never moves the view.
                    getHandler(Floater.this).removeMessages(MSG_SHOW);
                    if (!isClosedByUser(Floater.this)) {
                        attachViewTo(Floater.this, proxyView);
                    }
                    break;
            }
        }
    };

    public static ProxyView obtainProxyView(Floater obj, boolean show)
    {
        return obj.attachView(show);
    }

    public static boolean isClosedByUser(Floater obj)
    {
        return obj.closedByUser;
    }

    public static void cancelPendingHide(Floater obj)
    {
        obj.cancelScheduled();
    }

    public boolean isScheduled() {
        return scheduled;
    }

    /**
     * Does nothing unless a show was scheduled, so a foreground event without an earlier
     * background is ignored. scheduled is cleared here, not when the show runs.
     */
    public final void cancelScheduled() {
        if (scheduled) {
            Message.obtain(handler, MSG_HIDE).sendToTarget();
            scheduled = false;
        }
    }

    public static Handler getHandler(Floater obj)
    {
        return obj.handler;
    }

    public static boolean setClosedByUser(Floater obj, boolean closedByUser)
    {
        obj.closedByUser = closedByUser;
        return closedByUser;
    }

    /**
     * checkAndRequest reports whether the permission is held. The outcome is tracked with a
     * referrer chosen by that result, and both branches restart the lastOpenTime clock.
     */
    public static boolean trackPermissionCheck(android.content.Context context) {
        boolean hasPermission = FloatPermissionUtil.INSTANCE.checkAndRequest(context);
        if (!hasPermission) {
            lastOpenTime = System.currentTimeMillis();
            Tracker.make("float_window_execute")
                    .put("referrer",
                         DLLRes.getString(Res.string("thee_ope_event_str_system_config_dialog")));
        } else {
            lastOpenTime = System.currentTimeMillis();
            Tracker.make("float_window_execute")
                    .put("referrer",
                         DLLRes.getString(Res.string("thee_ope_event_str_open_alert_permission")));
        }
        return hasPermission;
    }

    public static void attachViewTo(Floater obj, ProxyView proxyView)
    {
        obj.reattachView(proxyView);
    }

    /**
     * (-1, -1) means no float has been shown yet.
     */
    public Point getPosition() {
        if (container != null) {
            return container.getPosition();
        } else {
            return new Point(-1, -1);
        }
    }

    public static void scheduleShowFor(Floater obj, Activity activity, boolean disableSlide)
    {
        obj.scheduleShow(activity, disableSlide);
    }

    public static void retryBringToFront(Floater obj,
                                         android.content.Context ctx,
                                         ActivityManager am,
                                         ActivityManager.RunningTaskInfo taskInfo,
                                         int retryCount)
    {
        obj.scheduleFocusRetry(ctx, am, taskInfo, retryCount);
    }

    /**
     * Everything except storing config happens only when the float is switched on. scheduleShow
     * also requires config.switched, so attachView never runs without the viewHelper built here.
     * Hooking is skipped when the primary ABI is x86 or x86_64.
     */
    public void init(Activity activity, FloaterConfig config) {
        if (config.switched) {
            registerAppStateListener(activity);
            boolean demo = DLLImplApk.singleton().getMainPkgName()
                    .equals("com.mivaria.operate.demo");
            viewHelper = new GameViewHelper(demo);
            String abi = Build.SUPPORTED_ABIS[0];
            if (!"x86".equals(abi) && !"x86_64".equals(abi)) {
                HookUtil.getInstance().hook(config);
            }
            portrait = DLLImplApk.singleton().getProvider().isPortrait();
        }
        this.config = config;
    }

    /**
     * Background schedules a show with disableSlide false; foreground cancels it.
     */
    public final void registerAppStateListener(Activity activity) {
        DLLImplApk.singleton().getProvider()
                .setAppStateCallback(new AppStateCallback() {
                    @Override
                    public void onAppBackground() {
                        AlLog.e("[GT] floater onAppBackground");
                        scheduleShowFor(Floater.this, activity, false);
                    }

                    @Override
                    public void onAppForeground() {
                        AlLog.e("[GT] floater onAppForeground");
                        cancelPendingHide(Floater.this);
                    }
                });
    }

    public final ProxyView attachView(boolean disableSlide) {
        closedByUser = false;
        Activity activity = DLLImplApk.singleton().getProvider().gameActivity();
        ProxyView proxyView = viewHelper.resolveProxy(activity);
        // No render view was found in the activity, so nothing is moved and the handler keeps a
        // null proxy.
        if (proxyView.getView() == null) {
            return null;
        }

        TrackEvent track = Tracker.opt("float_window_execute");
        long now = System.currentTimeMillis();
        // The keep-open referrer is added only when no opening action was tracked, or the last one
        // was over 300000 ms (five minutes) ago. The event is committed either way.
        if (lastOpenTime == -1L || now - lastOpenTime > 300_000L) {
            track.put("referrer",
                      DLLRes.getString(
                              Res.string("thee_ope_event_str_keep_open")));
        }
        track.commit();

        boolean newPortrait = DLLImplApk.singleton().getProvider().isPortrait();
        // The container is built once, and rebuilt only when the orientation differs from the one
        // it was built for.
        if (container == null || newPortrait != portrait) {
            portrait = newPortrait;
            container = new FloaterContainer(
                    activity.getApplication(), portrait,
                    new OnOperateClickListener() {
                        @Override
                        public void onReturnGame() {
                            Tracker.take("float_window_mode_click")
                                    .put("item_type",
                                         DLLRes.getString(
                                                 Res.string("thee_ope_event_str_return_game")))
                                    .commit();
                            String pkgName = DLLImplApk.singleton().getMainPkgName();
                            // Three ways back to the game. On HarmonyOS, the activity class is
                            // relaunched with REORDER_TO_FRONT. Without REORDER_TASKS, the
                            // package's launch intent is opened. Otherwise every task whose top
                            // activity belongs to the main package is moved to the front, and a
                            // retry chain starts for it.
                            if (Device.isHarmonyOs()) {
                                Intent intent = new Intent(activity,
                                                           activity.getClass());
                                intent.setFlags(
                                        Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                                activity.startActivity(intent);
                            } else if (ContextCompat.checkSelfPermission(
                            activity, "android.permission.REORDER_TASKS")
                                       != PackageManager.PERMISSION_GRANTED) {
                                Intent launch = activity.getPackageManager()
                                        .getLaunchIntentForPackage(pkgName);
                                if (launch != null) {
                                    activity.startActivity(launch);
                                }
                            } else {
                                ActivityManager am = (ActivityManager) activity
                                        .getSystemService(
                                                android.content.Context.ACTIVITY_SERVICE);
                                List<ActivityManager.RunningTaskInfo> tasks = am
                                        .getRunningTasks(100);
                                for (ActivityManager.RunningTaskInfo task : tasks) {
                                    if (task != null && task.topActivity != null
                                        && task.topActivity.getPackageName().equals(pkgName)) {
                                        am.moveTaskToFront(task.id, 0);
                                        retryBringToFront(Floater.this, activity, am, task, 0);
                                    }
                                }
                            }
                        }

                        @Override
                        public void onClose() {
                            Tracker.take("float_window_mode_click")
                                    .put("item_type",
                                         DLLRes.getString(
                                                 Res.string("thee_ope_event_str_close")))
                                    .commit();
                            // Closing reattaches at once. closedByUser then stops a later MSG_HIDE
                            // from reattaching again and makes reattachView leave the proxy
                            // inactive.
                            setClosedByUser(Floater.this, true);
                            attachViewTo(Floater.this, proxyView);
                        }
                    });
        }

        // Parent and index are read before removal so reattachView can put the view back at the
        // same place in the hierarchy.
        parentView = (ViewGroup) proxyView.getView().getParent();
        proxyView.prepareMove();
        childIndex = parentView.indexOfChild(proxyView.getView());
        parentView.removeView(proxyView.getView());
        container.addGameView(proxyView.getView(), disableSlide);
        proxyView.setActive(true);
        proxyView.getView().setVisibility(View.VISIBLE);
        return proxyView;
    }

    /**
     * The switch is a preference keyed by the uid, default off. Without a uid the float stays off.
     */
    public boolean isUserEnabled() {
        String uid = DLLImplApk.singleton().getProvider().getUid();
        if (uid == null || uid.isEmpty()) {
            return false;
        }
        return SdkPreference.get(uid, false);
    }

    public void setExceptionHandler(ExceptionHandler handler) {
        ExceptionHandlerDelegate.setHandler(handler);
    }

    public void release() {
        // Removing every message and callback cancels pending shows, hides and focus retries.
        handler.removeCallbacksAndMessages(null);
        parentView = null;
    }

    public static boolean hasPermission(android.content.Context context) {
        return FloatPermissionUtil.INSTANCE.hasPermission(context);
    }

    public void setEnabled(boolean enabled) {
        String uid = DLLImplApk.singleton().getProvider().getUid();
        if (uid == null || uid.isEmpty()) {
            return;
        }
        // Only a change from off to on is tracked and restarts the lastOpenTime clock. The
        // preference is written either way.
        if (enabled && !isUserEnabled()) {
            lastOpenTime = System.currentTimeMillis();
            Tracker.make("float_window_execute")
                    .put("referrer",
                         DLLRes.getString(Res.string("thee_ope_event_str_fab_switch")));
        }
        SdkPreference.set(uid, enabled);
    }

    public void dispatchTouch(MotionEvent event) {
        if (container != null) {
            container.dispatchTouch(event);
        }
    }

    public final void reattachView(ProxyView proxyView) {
        // No proxy: the last show found no render view and moved nothing.
        if (container != null && proxyView != null) {
            // The view is taken out of the container and detached from any parent still holding it
            // before being added back, since a view can have only one parent.
            proxyView.prepareMove();
            container.removeGameView();
            if (proxyView.getView().getParent() != null) {
                ((ViewGroup) proxyView.getView().getParent())
                        .removeView(proxyView.getView());
            }
            parentView.addView(proxyView.getView(), childIndex);
            // A view closed by the user goes back inactive.
            proxyView.setActive(!closedByUser);
        }
    }

    public void onResume(Activity activity) {
        // On the first resume, a show is scheduled and then cancelled at once. MSG_HIDE is posted
        // without delay and removes the 500 ms MSG_SHOW, so the net effect is only setting
        // started. No proxy has been moved yet, so reattachView does nothing.
        if (!started) {
            scheduleShow(activity, true);
            cancelScheduled();
        }
    }

    public final void scheduleShow(Activity activity, boolean delay) {
        // In multi-window mode on API 24 and up, no show is scheduled.
        if (Build.VERSION.SDK_INT >= 24
            && activity.isInMultiWindowMode()) {
            return;
        }
        // scheduled blocks a second show until cancelScheduled runs; started records that a show
        // was scheduled at least once.
        if (!scheduled && isUserEnabled()
            && FloatPermissionUtil.INSTANCE.hasPermission(activity) && config.switched) {
            scheduled = true;
            started = true;
            Message msg = Message.obtain(handler, MSG_SHOW);
            msg.obj = delay;
            handler.sendMessageDelayed(msg, SHOW_DELAY_MS);
        }
    }

    // Checks again after a second whether the game came to the foreground, up to five tries.
    public final void scheduleFocusRetry(android.content.Context ctx,
                                         ActivityManager am,
                                         ActivityManager.RunningTaskInfo task,
                                         int retryCount) {
        // Each retry adds one to the count. Starting from 0, the chain calls bringGameToFront with
        // 1 through 6 and gives up at 6.
        handler.postDelayed(() -> bringGameToFront(retryCount + 1, ctx, am, task), 1000L);
    }

    public final void bringGameToFront(int retryCount,
                                       android.content.Context ctx,
                                       ActivityManager am,
                                       ActivityManager.RunningTaskInfo task) {
        if (retryCount > 5) {
            return;
        }
        // The chain stops as soon as the app's own process reports foreground importance.
        if (!isAppInForeground(ctx)) {
            am.moveTaskToFront(task.id, 0);
            scheduleFocusRetry(ctx, am, task, retryCount);
        }
    }

    /**
     * Matches on the application's process name, so only the main process counts.
     */
    public final boolean isAppInForeground(android.content.Context ctx) {
        ActivityManager am = (ActivityManager) ctx
                .getSystemService(android.content.Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningAppProcessInfo proc : am
                .getRunningAppProcesses()) {
            if (proc.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                && proc.processName.equals(ctx.getApplicationInfo().processName)) {
                return true;
            }
        }
        return false;
    }
}
