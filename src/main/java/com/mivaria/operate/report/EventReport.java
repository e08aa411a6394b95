/*
 * Each method takes an event by name from Tracker.take, adds attributes through chained put calls
 * and ends with commit, so one call sends one event. The EventAttribute fields are static, shared
 * by every method, and nothing here clears them, so a value left by an earlier caller goes into
 * the next event that reads that field. Apart from the eventId and params arguments and
 * reportClick(String), every method reads its values from those fields alone.
 */
package com.mivaria.operate.report;

import com.mivaria.operate.report.EventId.EventAttribute;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.track.TrackEvent;
import com.mivaria.operate.support.track.Tracker;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

/**
 * Builds events from the {@link EventAttribute} fields their callers set just before, and commits
 * them through the {@link Tracker}. Attribute keys are the field names in snake case.
 */
public final class EventReport {

    private EventReport() {}

    /**
     * An event with no attributes, e.g. an exposure.
     */
    public static void reportEvent(String eventId) {
        // Committed straight away, so this event carries no attribute, not even one from the
        // EventAttribute fields.
        Tracker.take(eventId).commit();
    }

    /**
     * An event with the top-level keys of a JSON object as attributes.
     */
    public static void reportEventWithParams(String eventId, String params) {
        // The event is taken before parsing, so it is still committed when the params are bad.
        TrackEvent event = Tracker.take(eventId);
        try {
            // A string that is not a JSON object throws here, before any put, so the event then
            // goes out with no attributes.
            JSONObject json = new JSONObject(params);
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                // optString turns each value into text, e.g. {"a":1,"b":{"c":2}} gives a = "1" and
                // b = "{"c":2}"; only top-level keys are copied.
                event.put(key, json.optString(key));
            }
        } catch (JSONException e) {
            AlLog.e(e, "[EventReport] bad params of %s: %s", eventId, params);
        }
        event.commit();
    }

    /**
     * The account selector event named by {@code eventName}.
     */
    public static void report() {
        // The event name also comes from a field, eventName, so it must be set along with the
        // three attributes.
        Tracker.take(EventAttribute.eventName)
                .put("page_name", EventAttribute.pageName)
                .put("account_source", EventAttribute.accountSource)
                .put("selector_source", EventAttribute.selectorSource)
                .commit();
    }

    /**
     * The store-app download dialog event named by {@code eventId}.
     */
    public static void reportEvent() {
        // Same six download attributes as reportShow; only the event name differs, read from the
        // eventId field.
        withDownloadSource(Tracker.take(EventAttribute.eventId)).commit();
    }

    public static void reportShow() {
        withDownloadSource(Tracker.take("vending_app_download_popup_exposure")).commit();
    }

    /**
     * Returns the same event for chaining and does not commit it; each caller commits.
     */
    private static TrackEvent withDownloadSource(TrackEvent event) {
        return event.put("download_referrer", EventAttribute.downloadReferrer)
                .put("vending_app_source", EventAttribute.vendingAppSource)
                .put("vending_download_source", EventAttribute.vendingDownloadSource)
                .put("vending_from", EventAttribute.vendingFrom)
                .put("source", EventAttribute.source)
                .put("from", EventAttribute.from);
    }

    public static void reportClick() {
        // The source field is also read by the download events, so a value set for one of them
        // shows up in the other unless it is set again.
        Tracker.take("click")
                .put("click_name", EventAttribute.clickName)
                .put("current_login_way", EventAttribute.currentLoginWay)
                .put("default_login_way", EventAttribute.defaultLoginWay)
                .put("action", EventAttribute.action)
                .put("source", EventAttribute.source)
                .commit();
    }

    public static void reportClick(String clickName) {
        // Stays set after the call, so a later reportClick() without argument sends this name
        // again.
        EventAttribute.clickName = clickName;
        // Only clickName is replaced; the login ways, action and source are whatever was last set.
        reportClick();
    }

    public static void reportAccountEvent() {
        // account_source and selector_source are the same fields the selector event in report()
        // reads.
        Tracker.take("account_action")
                .put("account_action", EventAttribute.accountAction)
                .put("account_source", EventAttribute.accountSource)
                .put("selector_source", EventAttribute.selectorSource)
                .commit();
    }

    /**
     * Switching away from the default account banner.
     */
    public static void reportAttributes() {
        Tracker.take("account_streamer_switch")
                .put("account_select", EventAttribute.accountSelect)
                .put("login_account", EventAttribute.loginAccount)
                .put("account_switch", EventAttribute.accountSwitch)
                .commit();
    }

    public static void reportCouponClick() {
        Tracker.take("coupon_click")
                .put("coupon_button_name", EventAttribute.couponButtonName)
                .put("coupon_count", String.valueOf(EventAttribute.couponCount))
                .put("coupon_ids", EventAttribute.couponIds)
                .put("coupon_way", EventAttribute.couponWay)
                .commit();
    }

    public static void reportExitPopupClick() {
        // Click and exposure read the same popup id and title fields, so values set for the
        // exposure carry over to the click unless changed.
        Tracker.take("exit_popup_click")
                .put("exit_popup_id", EventAttribute.exitPopupId)
                .put("exit_popup_title", EventAttribute.exitPopupTitle)
                .put("exit_popup_button", EventAttribute.exitPopupButton)
                .put("exit_popup_action", EventAttribute.exitPopupAction)
                .put("jump_event_id", EventAttribute.jumpEventId)
                .put("report_event_id", EventAttribute.reportEventId)
                .commit();
    }

    public static void reportExitPopupShow() {
        Tracker.take("exit_popup_exposure")
                .put("exit_popup_id", EventAttribute.exitPopupId)
                .put("exit_popup_title", EventAttribute.exitPopupTitle)
                .commit();
    }

    /**
     * A completed login and how it came about.
     */
    public static void reportLogin() {
        // Most of these ten fields are also read by other events here (the click, account, policy
        // and streamer-switch events), so they share whatever value was last set.
        Tracker.take("login")
                .put("login_source", EventAttribute.loginSource)
                .put("login_type", EventAttribute.loginType)
                .put("login_account", EventAttribute.loginAccount)
                .put("account_source", EventAttribute.accountSource)
                .put("current_login_way", EventAttribute.currentLoginWay)
                .put("default_login_way", EventAttribute.defaultLoginWay)
                .put("policy_auth", EventAttribute.policyAuth)
                .put("policy_login_type", EventAttribute.policyLoginType)
                .put("storage_status", EventAttribute.storageStatus)
                .put("storage_permission", EventAttribute.storagePermission)
                .commit();
    }

    public static void reportLoginDialogEvent() {
        // current_login_way is the same field reportClick and reportLogin read.
        Tracker.take("login_dialog_action")
                .put("login_dialog_action", EventAttribute.loginDialogAction)
                .put("current_login_way", EventAttribute.currentLoginWay)
                .commit();
    }

    public static void reportPolicyClick() {
        Tracker.take("policy_click")
                .put("policy_click", EventAttribute.policyClick)
                .put("policy_auth", EventAttribute.policyAuth)
                .put("policy_login_type", EventAttribute.policyLoginType)
                .commit();
    }

    public static void reportRedDot() {
        Tracker.take("red_dot_exposure")
                .put("red_dot_text", EventAttribute.redDotText)
                .commit();
    }

    public static void trackMaintainShow() {
        // Both maintain fields are read only by this event.
        Tracker.take("maintain_popup_exposure")
                .put("maintain_title", EventAttribute.maintainTitle)
                .put("maintain_close_state", EventAttribute.maintainCloseState)
                .commit();
    }
}
