package com.mivaria.operate.anti.entity;

import com.mivaria.operate.support.network.ResponseModel;
import com.mivaria.operate.support.network.toolbox.JSONLint;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The "result" of a heartbeat answer: the anti token, the next heartbeat interval (seconds), the
 * real-name status (status: ID card, subStatus: verification; -1 when not sent) and the popups to
 * show now. extras holds the popups that buttons ("new_popups"), the loading pause and the delay
 * notice show later, by popup id. The delay notice (code 202) is shown with countDown seconds
 * left, after which the popup under delayExtra follows.
 * JSON: {@code {"token", "interval", "status", "sub_status", "aga_dialog", "auth_dialog",
 * "manual_check", "loading", "sync", "bubble", "delay_dialog", "count_down", "delay_extra",
 * "popups": {"<popup id>": {"popup_type": "<one of the popup keys or guest_dialog>", ..}}}}.
 */
public class AntiEntity implements ResponseModel {
    public String token = "";
    public int interval;
    /**
     * -1 marks "not sent", as distinct from any status value the server sends.
     */
    public int status = -1;
    public int subStatus = -1;
    public AgaDialogEntity agaDialog;
    public AuthDialogEntity authDialog;
    public ManualCheckEntity manualCheck;
    public LoadingEntity loading;
    public SyncEntity sync;
    public BubbleEntity bubble;
    public AntiDialogEntity delayDialog;
    public Long countDown;
    public String delayExtra = "";
    public final Map<String, Object> extras = new HashMap<>();

    @Override
    public boolean isSuccess(int code, JSONObject jsonObject) {
        return new JSONLint()
                .same(200, "code")
                .notEmpty("result")
                .on(jsonObject);
    }

    @Override
    public void parse(JSONObject result) {
        token = result.optString("token");
        interval = result.optInt("interval");
        // -1 is kept when the key is absent.
        status = result.optInt("status", -1);
        subStatus = result.optInt("sub_status", -1);
        // Each popup field stays null when its key is absent or is not an object.
        agaDialog = (AgaDialogEntity) parsePopup("aga_dialog", result.optJSONObject("aga_dialog"));
        authDialog = (AuthDialogEntity) parsePopup("auth_dialog", result.optJSONObject("auth_dialog"));
        manualCheck = (ManualCheckEntity) parsePopup("manual_check", result.optJSONObject("manual_check"));
        loading = (LoadingEntity) parsePopup("loading", result.optJSONObject("loading"));
        sync = (SyncEntity) parsePopup("sync", result.optJSONObject("sync"));
        bubble = (BubbleEntity) parsePopup("bubble", result.optJSONObject("bubble"));
        // The delay notice has the plain two-button form, so it is parsed with the guest_dialog
        // type into an AntiDialogEntity.
        delayDialog = (AntiDialogEntity) parsePopup("guest_dialog", result.optJSONObject("delay_dialog"));
        // countDown is null when absent, so "not sent" is told apart from 0. A present but
        // non-numeric value gives 0.
        countDown = result.has("count_down") ? result.optLong("count_down") : null;
        delayExtra = result.optString("delay_extra");
        JSONObject popups = result.optJSONObject("popups");
        if (popups != null) {
            // extras is never cleared here, so parsing twice adds to or overwrites earlier entries
            // by popup id. Non-object values and unknown popup types are skipped.
            for (Iterator<String> keys = popups.keys(); keys.hasNext(); ) {
                String key = keys.next();
                JSONObject popup = popups.optJSONObject(key);
                Object entity = popup == null ? null : parsePopup(popup.optString("popup_type"), popup);
                if (entity != null) {
                    extras.put(key, entity);
                }
            }
        }
    }

    /**
     * The entity of one popup type, or null for a missing object or an unknown type.
     */
    public static Object parsePopup(String type, JSONObject json) {
        if (json == null) {
            return null;
        }
        // type must not be null, since a switch on a null String throws NullPointerException.
        // Callers pass literals or optString results, which are never null.
        switch (type) {
            case "aga_dialog":
                AgaDialogEntity aga = new AgaDialogEntity();
                aga.parse(json);
                return aga;
            case "auth_dialog":
                AuthDialogEntity auth = new AuthDialogEntity();
                auth.parse(json);
                return auth;
            case "manual_check":
                ManualCheckEntity manualCheck = new ManualCheckEntity();
                manualCheck.parse(json);
                return manualCheck;
            case "loading":
                LoadingEntity loading = new LoadingEntity();
                loading.parse(json);
                return loading;
            case "sync":
                SyncEntity sync = new SyncEntity();
                sync.parse(json);
                return sync;
            case "bubble":
                BubbleEntity bubble = new BubbleEntity();
                bubble.parse(json);
                return bubble;
            case "guest_dialog":
                AntiDialogEntity guest = new AntiDialogEntity();
                guest.parse(json);
                return guest;
            default:
                return null;
        }
    }
}
