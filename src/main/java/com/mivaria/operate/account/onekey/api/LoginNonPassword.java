package com.mivaria.operate.account.onekey.api;

import android.app.Activity;
import android.content.Context;
import android.telephony.TelephonyManager;

import com.mivaria.operate.account.onekey.main.LoginContext;
import com.mivaria.operate.support.AlContext;

/**
 * Entry of the one-key (phone number) login module; the work is done by {@link LoginContext}.
 */
public class LoginNonPassword {

    /**
     * One shared instance; the static methods work on the LoginContext singleton and need no
     * instance.
     */
    public static final LoginNonPassword instance = new LoginNonPassword();

    public static LoginNonPassword getInstance() {
        return instance;
    }

    public static boolean isInitialized() {
        return LoginContext.getInstance().isInitialized();
    }

    public static void init(Options options, Client client, OnResultListener listener) {
        LoginContext.getInstance().init(options, client, listener);
    }

    /** Prefetches the number; code 0 means this phone can log in with one key. */
    public static void canSupport(OnResultListener listener) {
        LoginContext.getInstance().prepareConfig(listener);
    }

    public static void login(Activity activity, OnLoginFinishedListener listener, LoginUiModel model) {
        LoginContext.getInstance().login(activity, listener, model);
    }

    /** Operator of the prefetched number: 0 cmcc, 1 cucc, 2 ctcc, 3 unknown. */
    public int getOnekeyOperatorType() {
        // Reads the stored prefetch outcome rather than the SIM, so it can differ from
        // getSimOperatorType.
        return LoginContext.getInstance().getPreLoginStatus().operatorType;
    }

    /** Operator of the SIM card by its MCC+MNC: 0 cmcc, 1 cucc, 2 ctcc, 3 unknown. */
    public int getSimOperatorType() {
        TelephonyManager tm = (TelephonyManager) AlContext.appContext().getSystemService(Context.TELEPHONY_SERVICE);
        // No telephony service, no SIM code, or a null one all fall through to 3 instead of
        // failing.
        String operator = tm == null ? "" : tm.getSimOperator();
        switch (operator == null ? "" : operator) {
            case "46000": case "46002": case "46004": case "46007": case "46008":
                return 0;
            case "46001": case "46006": case "46009":
                return 1;
            case "46003": case "46005": case "46011":
                return 2;
            default:
                return 3;
        }
    }
}
