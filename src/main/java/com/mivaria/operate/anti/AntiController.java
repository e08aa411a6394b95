package com.mivaria.operate.anti;

import com.mivaria.operate.anti.entity.AntiEntity;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlLog;

/**
 * The anti-addiction entry point, built with OperateProvider. Once the config has loaded it makes
 * its bridge; the login check starts the heartbeats for the account, and stop() (logout, quit)
 * ends them until the next check.
 */
public class AntiController {
    /**
     * Null until onConfigLoaded. check, refreshStatus and resumeFlow need it; stop and the status
     * getters allow null.
     */
    public AntiBridge bridge;
    /**
     * A popup shown from a popup key (not from a heartbeat answer) is up.
     */
    public boolean popupShowing;
    /**
     * Heartbeats and play-time counting wait for the next login check.
     */
    public boolean pending = true;
    /**
     * The last answer was code 100: the account has no verified real name.
     */
    public boolean unverified;

    public void onConfigLoaded() {
        // Made only once; later config loads keep this bridge and its state.
        if (bridge == null) {
            bridge = new AntiBridge(this);
        }
    }

    /**
     * The check at login: takes the logged-in account, starts the heartbeat timer and the
     * foreground probe, and asks the server now (the adult cache cleared first). The popups the
     * answer asks for are up before the listener runs, so isBlocking then tells whether the
     * login has to wait for them.
     */
    public void check(AlListener<AntiEntity> listener) {
        // unverified is cleared so the new answer alone decides it. The uid is set before start
        // because the probe charges play time to model.getLastUid.
        unverified = false;
        bridge.model.updateUid();
        bridge.model.registerLifecycle();
        bridge.start();
        bridge.model.requestHeartbeatChecked(listener);
    }

    public boolean isBlocking() {
        return popupShowing || bridge.model.dialogShowing;
    }

    public void setPending(boolean pending) {
        this.pending = pending;
    }

    public void setPopupShowing(boolean popupShowing) {
        this.popupShowing = popupShowing;
    }

    /**
     * Stops the heartbeats, the probe and any waiting retry, and forgets the account's anti state.
     */
    public void stop() {
        // pending is set first, so a tick or probe call during the stop neither sends nor counts.
        pending = true;
        popupShowing = false;
        if (bridge != null) {
            bridge.stop();
            bridge.model.reset();
        }
    }

    public void onUnverified() {
        AlLog.v("[ANTI] real name not verified");
        unverified = true;
    }

    /**
     * Asks the server again now, e.g. after a real-name submit or when a countdown ends.
     */
    public void refreshStatus(boolean withToken, boolean silent, AlListener<AntiEntity> listener) {
        bridge.model.requestHeartbeatWith(withToken, silent, listener);
    }

    /**
     * A blocking popup was passed: the game goes on and the heartbeats restart.
     */
    public void resumeFlow() {
        popupShowing = false;
        unverified = false;
        bridge.model.dialogShowing = false;
        bridge.restartTimer();
    }

    /**
     * Real-name state of the last answer, for the device info; -1 before any.
     */
    public boolean isRealName() {
        // An unverified answer wins over status 1; before any answer the status is -1, so this is
        // false.
        return !unverified && getIdCardStatus() == 1;
    }

    public int getIdCardStatus() {
        return bridge == null ? -1 : bridge.model.resultStatus;
    }

    public int getVerifyStatus() {
        return bridge == null ? -1 : bridge.model.resultSubStatus;
    }
}
