/*
 * Keeps the latest prefetch outcome in preLoginStatus, which each prefetch replaces and
 * getPreLoginStatus hands out. Prefetch reads the masked number and operator from CarrierAuth and
 * reports through its listener; login answers at once with CarrierAuth's uid and access token.
 */
package com.mivaria.operate.account.onekey.main;

import android.app.Activity;
import android.text.TextUtils;

import com.m.onekey.CarrierAuth;
import com.mivaria.operate.account.onekey.api.LoginUiModel;
import com.mivaria.operate.account.onekey.api.OnLoginFinishedListener;
import com.mivaria.operate.account.onekey.api.OnResultListener;
import com.mivaria.operate.account.onekey.api.PreLoginStatus;
import com.mivaria.operate.account.onekey.api.User;
import com.mivaria.operate.support.AlLog;

/**
 * The carrier back end: prefetches the phone number and logs it in.
 */
public class LoginImpl {

    /** The carrier knows no number for this phone. */
    public static final long CODE_NO_NUMBER = 80104L;

    /**
     * Before any prefetch the status holds a non-zero code, operator "UN", type 3 and no number.
     */
    public PreLoginStatus preLoginStatus = new PreLoginStatus(80103L, "UN", 3, "");

    public static class LoginParams {
        public final LoginUiModel model;
        public final OnLoginFinishedListener listener;

        public LoginParams(LoginUiModel model, OnLoginFinishedListener listener) {
            this.model = model;
            this.listener = listener;
        }
    }

    public void prefetch(OnResultListener listener) {
        String masked = CarrierAuth.maskedNumber();
        if (TextUtils.isEmpty(masked)) {
            // A null or empty masked number replaces the status with the unknown one, so an
            // earlier success does not linger.
            preLoginStatus = new PreLoginStatus(CODE_NO_NUMBER, "UN", 3, "");
            listener.onResult(CODE_NO_NUMBER, "no phone number");
            return;
        }
        String operator = CarrierAuth.operator;
        // For example "CU" gives 1; any other value, null included, gives 3.
        int type = "CM".equals(operator) ? 0 : "CU".equals(operator) ? 1 : "CT".equals(operator) ? 2 : 3;
        preLoginStatus = new PreLoginStatus(0L, operator, type, masked);
        AlLog.v("[ONEKEY] prefetch: %s", preLoginStatus);
        listener.onResult(0L, "success");
    }

    public void login(Activity activity, OnLoginFinishedListener listener, LoginParams params) {
        // Code 0 with register false; the activity and params are not read.
        listener.onLoginFinished(0L, "success", new User(CarrierAuth.uid(), CarrierAuth.accessToken(), false));
    }

    public PreLoginStatus getPreLoginStatus() {
        return preLoginStatus;
    }
}
