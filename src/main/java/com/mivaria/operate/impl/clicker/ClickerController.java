/*
 * Coordinates the clicker. It owns the scheme store, the continuous-click panel, the record
 * receiver, event simulation and config loading, and keeps flags that describe the editing
 * session. The start methods run on the game activity's UI thread, prepare a click or record
 * scheme and show the matching panel. The execute variants, given a real scheme id (anything but
 * -1), also mark the scheme as applied and executing and save it. exitClicker chooses the click or
 * record stop from the held scheme's type; a reset there clears the scheme along with the
 * pending-exit and changed flags.
 */
package com.mivaria.operate.impl.clicker;

import android.app.Activity;

import com.mivaria.operate.api.IOperate;
import com.mivaria.operate.dll.DLLImplApk;
import com.mivaria.operate.impl.GameTool;
import com.mivaria.operate.impl.clicker.click.ContinuousClick;
import com.mivaria.operate.impl.clicker.record.RecordReceiver;
import com.mivaria.operate.impl.support.DLLToast;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.app.AbsDialog;
import com.mivaria.operate.support.app.ConfirmDialog;

import org.json.JSONException;
import org.json.JSONObject;

public class ClickerController {
    public final EventClickerProvider eventProvider = new EventClickerProvider();
    public final SimulateEvent simulateEvent = new SimulateEvent();
    public final RecordReceiver recordReceiver = new RecordReceiver();
    public final ContinuousClick continuousClick = new ContinuousClick();
    public final ClickerConfProvider configProvider = new ClickerConfProvider();

    /**
     * Set by every start method and cleared by both stop methods.
     */
    public boolean operating;
    /**
     * Set when the user adds or deletes a point, or when a preview asks for modification; it is
     * also written through setModifyClicker.
     */
    public boolean modifyClicker;
    /**
     * False for a fresh edit; true once a stored scheme is executed or the settings page opens; a
     * preview takes it from its args.
     */
    public boolean modifyName;
    /**
     * Set from outside through setExitPending and cleared only on a reset exit.
     */
    public boolean exitPending;
    /**
     * Cleared when a record edit starts and on a reset exit; set when a stored record scheme is
     * executed.
     */
    public boolean schemeChanged;
    /**
     * True after a stored scheme is executed; false when an edit starts with a reset.
     */
    public boolean schemeApplied;

    /**
     * Looked up on every call, so the UI work always targets the activity the host currently
     * reports.
     */
    public final Activity getGameActivity() {
        return DLLImplApk.singleton().getProvider().gameActivity();
    }

    public void loadConfig(JSONObject args, JSONObject callbackObject, IOperate.Callback mCallback) {
        configProvider.loadConfig(args, callbackObject, mCallback);
    }

    public void refreshConfig() {
        configProvider.refreshConfig();
    }

    public String getClickerScheme() {
        // String.valueOf yields "null" when no scheme is held.
        return String.valueOf(eventProvider.getScheme());
    }

    public void startContinuousClick(boolean isOpen, String curClickDesc, boolean isStart, int clickLocationLevel, int clickPosInterval) {
        continuousClick.applySettings(isOpen, curClickDesc, isStart, clickLocationLevel, clickPosInterval);
    }

    public void selectContinuousClick(int action) {
        continuousClick.onAction(action);
    }

    public void startRecordEdit(boolean isResetScheme) {
        // The work is posted to the UI thread, so when this is called from another thread, the
        // flags change after the method returns.
        getGameActivity().runOnUiThread(() -> {
            schemeChanged = false;
            operating = true;
            // A reset replaces any held scheme with a new record scheme; without a reset, a
            // previously held scheme is kept.
            eventProvider.startScheme(EventClickerProvider.TYPE_RECORD, isResetScheme);
            modifyName = false;
            recordReceiver.show(getGameActivity(), false);
            recordReceiver.setSaved(true);
            if (isResetScheme) {
                schemeApplied = false;
            }
        });
    }

    public void startClickEdit(boolean isResetScheme) {
        getGameActivity().runOnUiThread(() -> {
            operating = true;
            // While the continuous-click panel is already active, the held scheme and the name
            // flag are left as they are.
            if (!ContinuousClick.isActive()) {
                eventProvider.startScheme(EventClickerProvider.TYPE_CLICK, isResetScheme);
                modifyName = false;
            }
            continuousClick.show(getGameActivity(), false, false);
            if (isResetScheme) {
                schemeApplied = false;
            }
        });
    }

    public void startClickExecute(int schemeId, boolean isPreview) {
        getGameActivity().runOnUiThread(() -> {
            operating = true;
            if (!ContinuousClick.isActive()) {
                eventProvider.startScheme(EventClickerProvider.TYPE_CLICK, false);
                modifyName = false;
            }
            // An id of -1 leaves in place the scheme held from startScheme or a preview.
            eventProvider.applySchemeById(schemeId);
            // The second argument is true only when a stored scheme was chosen.
            continuousClick.show(getGameActivity(), schemeId != -1, isPreview);
            if (schemeId != -1) {
                SaveSchemeProvider.executing = true;
                modifyName = true;
                schemeApplied = true;
                SchemeManage.save(null, null, null, false, true);
            }
        });
    }

    public void startRecordExecute(int schemeId) {
        getGameActivity().runOnUiThread(() -> {
            operating = true;
            eventProvider.startScheme(EventClickerProvider.TYPE_RECORD, false);
            modifyName = true;
            // An id of -1 keeps the current scheme, and the receiver is shown and marked saved
            // only for a stored id.
            eventProvider.selectScheme(schemeId);
            recordReceiver.show(getGameActivity(), schemeId != -1);
            recordReceiver.setSaved(schemeId != -1);
            recordReceiver.prepare();
            if (schemeId != -1) {
                schemeChanged = true;
                SaveSchemeProvider.executing = true;
                modifyName = true;
                schemeApplied = true;
                SchemeManage.save(null, null, null, false, true);
            }
        });
    }

    public void enterPreview(JSONObject object) {
        // A null args object does nothing.
        if (object == null) return;
        getGameActivity().runOnUiThread(() -> {
            try {
                // "scheme" holds a JSON string that is parsed here for its type and again by
                // updateScheme; an invalid string throws here, before the held scheme changes.
                boolean isClickScheme = new JSONObject(object.optString("scheme")).optInt("type") == EventClickerProvider.TYPE_CLICK;
                eventProvider.updateScheme(object.optString("scheme"));
                if (isClickScheme) {
                    // Id -1 keeps the parsed preview scheme and skips the save; click previews
                    // also start executing right away.
                    startClickExecute(-1, true);
                    resumeContinuousClick();
                } else {
                    startRecordExecute(-1);

                }
                if (object.optBoolean("modify")) {
                    modifyClicker = true;
                }
                // This lambda already runs on the UI thread, so the nested start call ran inline,
                // and its modifyName value is overwritten here.
                modifyName = object.optBoolean("modifyName");
            } catch (JSONException e) {
                AlLog.e(e, "this is a clicker enterPreview exception: %s", e.getMessage());
            }
        });
    }

    public void saveScheme(JSONObject args, JSONObject callbackObject, IOperate.Callback mCallback) {
        if (args == null) return;
        String scheme = args.optString("scheme");
        // "update" defaults to true when absent and is passed on as the create flag.
        boolean create = args.optBoolean("update", true);
        eventProvider.updateScheme(scheme);
        SchemeManage.save(callbackObject, mCallback, null, true, create);
    }

    public void deleteScheme(int schemeId, JSONObject callbackObject, IOperate.Callback mCallback) {
        SchemeManage.delete(schemeId, callbackObject, mCallback);
    }

    public boolean isBeforeExecuting() {
        return recordReceiver.isBeforeExecuting();
    }

    public void startRecordClick(boolean isRegisterListener, String eventKey, boolean isCreate, int interval, int total) {
        recordReceiver.applySettings(isRegisterListener, eventKey, isCreate, interval, total);
    }

    public void stopSimulateEvent() {
        simulateEvent.stop();
    }

    public void stopSimulateAndRecord() {
        simulateEvent.stop();
        recordReceiver.stop();
    }

    public void stopClickExecute(boolean reset) {
        operating = false;
        continuousClick.dismiss(getGameActivity(), reset);
        // The floating button is reset on every click exit, whereas stopRecordExecute resets it
        // only when reset is true.
        DLLImplApk.singleton().getProvider().fabReset("");
        if (reset) {
            eventProvider.clearScheme();
            exitPending = false;
        }
    }

    public void cancelContinuousClick() {
        continuousClick.cancel();
    }

    public void pauseContinuousClick() {
        continuousClick.pause();
    }

    public void setExitPending(boolean exitPending) {
        this.exitPending = exitPending;
    }

    public void resumeExecution() {
        // A single-point scheme resumes the panel; a multi-point one reselects its last point
        // instead, for example selectPoint(2, false) for three points.
        if (!eventProvider.getScheme().multiPoint) {
            continuousClick.resume();
        } else {
            selectPoint(GameTool.getInstance().getClicker().getEventProvider().getSchemeEvents().size() - 1, false);
        }
    }

    public void resumeContinuousClick() {
        continuousClick.startExecute();
    }

    public void exitClicker(boolean reset) {
        getGameActivity().runOnUiThread(() -> {
            // With no scheme held, nothing is stopped and no flag changes.
            Scheme scheme = GameTool.getInstance().getClicker().eventProvider.getScheme();
            if (scheme == null) return;
            // Any type other than click is handled as a record scheme.
            if (scheme.type == EventClickerProvider.TYPE_CLICK) {
                stopClickExecute(reset);
            } else {
                stopRecordExecute(reset);
            }
            if (reset) {
                exitPending = false;
                schemeChanged = false;
            }
        });
    }

    public void stopContinuousClick() {
        continuousClick.stop();
    }

    public void pauseRecording() {
        recordReceiver.pause();
    }

    public void stopRecording() {
        recordReceiver.finishRecording();
    }

    public void stopRecordExecute(boolean reset) {
        operating = false;
        recordReceiver.dismiss(getGameActivity(), reset);
        if (reset) {
            eventProvider.clearScheme();
            DLLImplApk.singleton().getProvider().fabReset("");
        }
    }

    public void setModifyClicker(boolean modifyClicker) {
        this.modifyClicker = modifyClicker;
    }

    public boolean isModifyClicker() {
        return modifyClicker;
    }

    public void setModifyName(boolean modifyName) {
        this.modifyName = modifyName;
    }

    public boolean isModifyName() {
        return modifyName;
    }

    public void startClickSchemeAt(int i) {
        continuousClick.startAt(i);
    }

    public void deletePoint(int i) {
        // Deleting the only remaining point shows a tip and keeps it.
        if (i == 0 && eventProvider.getSchemeEvents().size() == 1) {
            DLLToast.show(Res.string("thee_ope_clicker_click_delete_save_one_tip"));
            return;
        }
        modifyClicker = true;
        if (i >= eventProvider.getSchemeEvents().size()) return;
        // The point is removed from the scheme and from the panel, and the new last point is
        // selected; deleting index 1 of 3 leaves two points and selects index 1.
        eventProvider.getSchemeEvents().remove(i);
        continuousClick.removePoint(getGameActivity(), i);
        selectPoint(eventProvider.getSchemeEvents().size() - 1, true);
    }

    public void selectPoint(int position, boolean isRemove) {
        continuousClick.selectPosition(position, isRemove);
    }

    public boolean isOperating() {
        return operating;
    }

    public boolean isExitPending() {
        return exitPending;
    }

    public boolean isExecuting() {
        // True if either the record runner or the click runner is executing.
        return recordReceiver.isExecuting() || continuousClick.isExecuting();
    }

    public boolean isSchemeChanged() {
        return schemeChanged;
    }

    public boolean isSchemeApplied() {
        return schemeApplied;
    }

    public EventClickerProvider getEventProvider() {
        return eventProvider;
    }

    /**
     * Adds a click point; a restored one (the first point of a new scheme) is no change.
     */
    public void addPoint(boolean restored) {
        if (!restored) {
            modifyClicker = true;
        }
        continuousClick.addPoint(getGameActivity());
    }

    public boolean hasScheme() {
        // The null check comes first because getSchemeEvents reads the scheme's events directly.
        return eventProvider.getScheme() != null && !eventProvider.getSchemeEvents().isEmpty();
    }

    /**
     * Whether the click scheme in hand is stored as it is.
     */
    public boolean isSaved() {
        return continuousClick.saved;
    }

    /**
     * The settings page opened from the panel may name the scheme in hand.
     */
    public void onOpenSettings() {
        modifyName = true;
    }

    public void setLocked(boolean locked) {
        continuousClick.setLocked(locked);
    }

    public void setPointTouchable(int index, boolean touchable) {
        continuousClick.setPointTouchable(index, touchable);
    }

    /**
     * Asks before closing a changed scheme: save and close, or close without saving. reset drops
     * the scheme on the way out.
     */
    public void confirmClose(boolean reset) {
        // Captured before the dialog opens, so both buttons act on the scheme held when the
        // question was asked.
        Scheme scheme = eventProvider.getScheme();
        new ConfirmDialog(getGameActivity(), new AbsDialog.Builder()
                .positiveButton(Res.string("thee_ope_clicker_close_save"), (dialog, which) -> {
                    dialog.dismiss();
                    new SaveSchemeProvider().save(true, scheme, reset, false);
                })
                .negativeButton(Res.string("thee_ope_clicker_close_discard"), (dialog, which) -> {
                    dialog.dismiss();
                    new SaveSchemeProvider().exit(scheme, reset);
                }), Res.string("thee_ope_clicker_close_confirm")).show();
    }
}
