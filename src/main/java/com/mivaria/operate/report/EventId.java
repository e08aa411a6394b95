package com.mivaria.operate.report;

/**
 * Names of the tracked events' attributes.
 */
public class EventId {

    /**
     * The attributes of the next event: callers set the fields just before calling
     * {@link EventReport}, which reads them into the event.
     */
    public static class EventAttribute {
        /**
         * The fields are static and shared, so a value stays set for every later event until it is
         * overwritten. A caller that skips a field reports the previous caller's value.
         */
        public static String accountAction;
        public static String accountSelect;
        public static String accountSource;
        public static String accountSwitch;
        public static String action;
        public static String clickName;
        public static String couponButtonName;
        /**
         * Sent as text, and 0 until it is first set.
         */
        public static int couponCount;
        public static String couponIds;
        public static String couponWay;
        public static String currentLoginWay;
        public static String defaultLoginWay;
        public static String downloadReferrer;
        public static String eventId;
        public static String eventName;
        public static String exitPopupAction;
        public static String exitPopupButton;
        public static String exitPopupId;
        public static String exitPopupTitle;
        public static String from;
        public static String jumpEventId;
        public static String loginAccount;
        public static String loginDialogAction;
        public static String loginSource;
        public static String loginType;
        public static String maintainCloseState;
        public static String maintainTitle;
        public static String pageName;
        public static String policyAuth;
        public static String policyClick;
        public static String policyLoginType;
        public static String redDotText;
        public static String reportEventId;
        public static String selectorSource;
        /** Time the assist ball has been shown before {@link #showStartTime}, in ms. */
        public static long showDuration;
        /** When the assist ball was last shown, in ms since the epoch. */
        public static long showStartTime;
        public static String source;
        public static String storagePermission;
        public static String storageStatus;
        public static String vendingAppSource;
        public static String vendingDownloadSource;
        public static String vendingFrom;
    }
}
