// Stand-in for the carrier one-key sign-in back end that LoginImplProvider hands out. It is outside
// code that no registry serves. No real carrier is reached: it answers for the one phone number it
// is configured with (`phone`), giving its masked form for the prefetch and, for the login, the
// pair uid = the number, access token = "onekey." + the number, which a passport stand-in can
// check at passport/onekey-login.
package com.m.onekey;

public final class CarrierAuth {

    /** The number of this device's SIM as the carrier knows it; empty means no number. */
    public static String phone = "13800138000";
    /** Its operator: "CM", "CU" or "CT". */
    public static String operator = "CM";

    private CarrierAuth() {
    }

    /** The number with its middle four digits hidden, or "" when there is none. */
    public static String maskedNumber() {
        if (phone == null || phone.length() < 11) {
            return "";
        }
        return phone.substring(0, 3) + "****" + phone.substring(7);
    }

    public static String uid() {
        return phone;
    }

    public static String accessToken() {
        return "onekey." + phone;
    }
}
