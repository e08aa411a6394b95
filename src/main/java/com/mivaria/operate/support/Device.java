/*
 * Reports device facts: build constants, the kind of the current network and the vendor ROM.
 * networkType and networkTypeIsMobile both read the active NetworkInfo from the
 * ConnectivityManager of AlContext.appContext(). romType probes system properties and a Huawei
 * class by reflection, and each lookup failure becomes an empty or false answer, so the next check
 * still runs.
 */
package com.mivaria.operate.support;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

/**
 * Device facts: model, system version, network state and ROM.
 */
public final class Device {

    /**
     * Read from Build once, when the class is initialized.
     */
    public static final String Model = Build.MODEL;
    public static final String SystemVersion = Build.VERSION.RELEASE;
    public static final int SDK_INT = Build.VERSION.SDK_INT;

    /**
     * Network types. The codes are the numbers of the IM protocol's Header.Network enum.
     */
    public enum NetType {
        UNKNOWN(0, "UNKNOWN"),
        WIFI(1, "WIFI"),
        MOBILE_2G(2, "2G"),
        MOBILE_3G(3, "3G"),
        MOBILE_4G(4, "4G"),
        MOBILE_5G(5, "5G"),
        NONE(6, "NONE");

        public final int code;
        public final String name;

        NetType(int code, String name) {
            this.code = code;
            this.name = name;
        }
    }

    private Device() {
    }

    /**
     * NONE without a connected network; UNKNOWN for other transports (such as ethernet) and for
     * mobile networks of an unknown generation.
     */
    @SuppressWarnings("deprecation")
    public static NetType networkType() {
        NetworkInfo info = activeNetwork();
        // No active network and a network that is not yet connected both count as NONE.
        if (info == null || !info.isConnected()) {
            return NetType.NONE;
        }
        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            return NetType.WIFI;
        }
        if (info.getType() != ConnectivityManager.TYPE_MOBILE) {
            return NetType.UNKNOWN;
        }
        // The mobile subtype decides the generation; IWLAN is grouped with LTE as 4G, and any
        // subtype not listed falls to UNKNOWN.
        switch (info.getSubtype()) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
            case TelephonyManager.NETWORK_TYPE_GSM:
                return NetType.MOBILE_2G;
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                return NetType.MOBILE_3G;
            case TelephonyManager.NETWORK_TYPE_LTE:
            case TelephonyManager.NETWORK_TYPE_IWLAN:
                return NetType.MOBILE_4G;
            case TelephonyManager.NETWORK_TYPE_NR:
                return NetType.MOBILE_5G;
            default:
                return NetType.UNKNOWN;
        }
    }

    /**
     * Only NONE counts as no network; an UNKNOWN connection such as ethernet counts as available.
     */
    public static boolean noAvailableNetwork() {
        return networkType() == NetType.NONE;
    }

    /**
     * Whether the connected network is mobile data.
     */
    @SuppressWarnings("deprecation")
    public static boolean networkTypeIsMobile() {
        // Checks only the transport, so a mobile link whose subtype is not listed is mobile here
        // even though networkType gives UNKNOWN.
        NetworkInfo info = activeNetwork();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_MOBILE;
    }

    /**
     * The vendor ROM: HarmonyOS, MIUI, EMUI, ColorOS, FuntouchOS, Flyme, else Android.
     */
    public static String romType() {
        // The first hit wins, so a device that sets several of these properties gets the earliest
        // name; HarmonyOS is tested before EMUI.
        if (isHarmonyOs()) {
            return "HarmonyOS";
        }
        if (!TextUtils.isEmpty(systemProperty("ro.miui.ui.version.name"))) {
            return "MIUI";
        }
        if (!TextUtils.isEmpty(systemProperty("ro.build.version.emui"))) {
            return "EMUI";
        }
        if (!TextUtils.isEmpty(systemProperty("ro.build.version.opporom"))) {
            return "ColorOS";
        }
        if (!TextUtils.isEmpty(systemProperty("ro.vivo.os.version"))) {
            return "FuntouchOS";
        }
        // Flyme is found in the build display string, compared in lower case, rather than in a
        // property.
        if (Build.DISPLAY != null && Build.DISPLAY.toLowerCase().contains("flyme")) {
            return "Flyme";
        }
        return "Android";
    }

    /**
     * Huawei devices report their OS brand through com.huawei.system.BuildEx.
     */
    public static boolean isHarmonyOs() {
        try {
            // Without this class Class.forName throws and the catch returns false; a null brand
            // becomes the text "null", which does not match.
            Object brand = Class.forName("com.huawei.system.BuildEx").getMethod("getOsBrand").invoke(null);
            return "harmony".equalsIgnoreCase(String.valueOf(brand));
        } catch (Throwable e) {
            return false;
        }
    }

    @SuppressWarnings("deprecation")
    private static NetworkInfo activeNetwork() {
        // getActiveNetworkInfo can return null when no network is up; both callers check for it.
        ConnectivityManager cm = (ConnectivityManager) AlContext.appContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo();
    }

    private static String systemProperty(String key) {
        try {
            // android.os.SystemProperties is hidden from apps, so get is called by reflection; any
            // failure gives "", which romType reads as an absent property.
            return (String) Class.forName("android.os.SystemProperties").getMethod("get", String.class).invoke(null, key);
        } catch (Throwable e) {
            return "";
        }
    }
}
