package com.mivaria.operate.account.onekey.api;

import com.mivaria.operate.support.Res;

/**
 * How the authorisation screen looks. Only the back end's default screen exists, so a model
 * that does not ask for it is invalid.
 */
public class LoginUiModel {

    public boolean defaultUi;
    /** 0 when valid, else the string id of the reason; set by {@link #validate()}. */
    public int errorRes;

    public LoginUiModel useDefaultUi(boolean defaultUi) {
        this.defaultUi = defaultUi;
        return this;
    }

    public LoginUiModel validate() {
        // A model never validated keeps errorRes 0 and so looks valid; validate after the last
        // change.
        errorRes = defaultUi ? 0 : Res.string("thee_ope_onekey_error_ui_model");
        return this;
    }

    public int getErrorRes() {
        return errorRes;
    }
}
