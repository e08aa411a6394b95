package com.mivaria.operate.anti;

import com.mivaria.operate.anti.entity.AgaDialogEntity;
import com.mivaria.operate.anti.entity.AntiDialogEntity;
import com.mivaria.operate.anti.entity.AuthDialogEntity;
import com.mivaria.operate.anti.entity.BubbleEntity;
import com.mivaria.operate.anti.entity.LoadingEntity;
import com.mivaria.operate.anti.entity.ManualCheckEntity;
import com.mivaria.operate.anti.entity.SyncEntity;
import com.mivaria.operate.main.ApiMain;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.support.AlLog;

import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Joins the anti parts: the model (heartbeat requests and their decisions), the renderer
 * (popups, bubble, loading pause) and the foreground probe, with the heartbeat timer. The timer
 * sends a heartbeat every model.heartbeatInterval seconds; the play time sent with it is the
 * foreground time counted by the probe since the previous one.
 */
class AntiBridge {
    public final AntiController controller;
    public final AlTimer timer = new AlTimer();
    public final AlTimer delayTimer = new AlTimer();
    public final AntiModel model;
    public final AntiUIRenderImpl render;
    public final AntiForegroundTask foregroundTask;
    /**
     * Foreground seconds counted since the last heartbeat started.
     */
    public int foregroundSec;
    /**
     * The play time sent with the heartbeat under way.
     */
    public int duration;

    /**
     * While pending a tick sends nothing, but the timer keeps running.
     */
    public final Runnable heartbeatTask = new Runnable() {
        @Override
        public void run() {
            if (!controller.pending) {
                model.requestHeartbeat();
            }
        }
    };

    public AntiBridge(AntiController controller) {
        this.controller = controller;
        model = new AntiModel(this);
        render = new AntiUIRenderImpl(this);
        foregroundTask = new AntiForegroundTask(this);
    }

    /**
     * Starts the heartbeat timer and the foreground probe afresh.
     */
    public void start() {
        restartTimer();
        // Stopped first so start can be called again with no stop in between.
        foregroundTask.stop();
        foregroundTask.start();
    }

    public void stop() {
        stopTimer();
        foregroundTask.stop();
        delayTimer.cancelAll();
        // Retry is static, so stopping this bridge cancels whatever retry is waiting.
        Retry.cancel();
    }

    public void restartTimer() {
        // The old schedule is cancelled first, so a changed model.heartbeatInterval takes effect.
        timer.cancelAll();
        timer.postRepeatingForever(heartbeatTask, TimeUnit.SECONDS.toMillis(model.heartbeatInterval));
    }

    public void stopTimer() {
        timer.cancelAll();
    }

    public void onHeartbeatStart(boolean silent) {
        AlLog.v("[ANTI] heartbeat, silent: %s, play time: %s", silent, foregroundSec);
        // The counter moves into duration and is zeroed, so counted time goes with one heartbeat
        // only: 90 counted seconds are sent as 90, and the next heartbeat starts from 0.
        duration = foregroundSec;
        foregroundSec = 0;
    }

    public int getDuration() {
        return duration;
    }

    /**
     * Counts play time while the game is in the foreground, also kept per uid in AntiPref until a
     * heartbeat answer clears it.
     */
    public void onForegroundCheck(boolean foreground) {
        // Nothing is counted while pending, so time between logout and the next login check is not
        // charged.
        if (!foreground || controller.pending) {
            return;
        }
        // Each probe tick adds CHECK_INTERVAL_SEC, so the count is a multiple of it, not measured
        // time.
        foregroundSec += AntiForegroundTask.CHECK_INTERVAL_SEC;
        String uid = model.getLastUid();
        // Kept per uid, so switching accounts does not mix their play time.
        AntiPref.setLocalDuration(uid, AntiPref.getLocalDuration(uid) + AntiForegroundTask.CHECK_INTERVAL_SEC);
    }

    /**
     * The round needs no loading pause: one left from an earlier round is closed.
     */
    public void reset() {
        render.close();
    }

    /**
     * Code 203: the heartbeats stop. The popups shown with it end the game through their buttons;
     * with none up, the game exits now.
     */
    public void forceQuit() {
        // Stopped before the exit, so no heartbeat or retry fires while the game ends.
        stop();
        if (!model.dialogShowing) {
            ApiMain.exit(OperateProvider.getInstance().getActivity());
        }
    }

    public void showAgaDialog(AgaDialogEntity entity, Map<String, Object> extras) {
        render.showAgaDialog(entity, extras);
    }

    public void showAuthDialog(AuthDialogEntity entity, Map<String, Object> extras) {
        render.showAuthDialog(entity, extras, null);
    }

    public void showManualCheckDialog(ManualCheckEntity entity, Map<String, Object> extras) {
        render.showManualCheckDialog(entity, extras, null);
    }

    public void showSync(SyncEntity entity, Map<String, Object> extras) {
        render.showSyncDialog(entity, extras, null);
    }

    public void showBubble(BubbleEntity entity, Map<String, Object> extras) {
        render.showBubble(entity, extras);
    }

    public void showLoading(LoadingEntity entity, Map<String, Object> extras) {
        render.showLoading(entity, extras);
    }

    /**
     * The delay notice of code 202: shown now; countDown seconds later the popup under popupKey
     * follows.
     */
    public void showDelayDialog(AntiDialogEntity entity, Map<String, Object> extras, Long countDown, String popupKey) {
        render.showGuestDialog(OperateProvider.getInstance().getActivity(), null, extras, entity);
        // Only one delayed popup waits at a time: a new notice replaces the one pending.
        delayTimer.cancelAll();
        // countDown must not be null, as it is unboxed for the delay; 30 gives 30000 ms.
        delayTimer.postDelayed(() -> render.showPendingEntity(extras, popupKey), TimeUnit.SECONDS.toMillis(countDown));
    }

    /**
     * A popup was left with "exit_popup": the bubble held back while it was up is shown.
     */
    public void onPopupExit(Map<String, Object> extras) {
        model.dispatchPendingBubble(extras);
    }
}
