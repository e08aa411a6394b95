/*
 * UI operations the login screen implements. LoginPresenter.sendCode receives one and calls
 * showCodeCountdown on code 0 and showLoginMessage on SMS_VERIFY_CODE, passing the server message
 * to each.
 */
package com.mivaria.operate.account;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

interface LoginView {

    void showProtocol(int quickVisibility);

    void showDescriptions();

    void setSendCode(EditText et1, EditText et2, TextView tv2);

    void setLoginButtons(EditText et1, EditText et2, TextView tv1, TextView tv2);

    void showPasswordTab(TextView tvType, View v);

    /**
     * lastSendTime receives SmsEntity.interval from sendCode.
     */
    void showCodeCountdown(
            TextView tvTips, EditText et1, EditText et2,
            int lastSendTime, String message);

    /**
     * s1 and s2 receive the SmsEntity recipient and content.
     */
    void showLoginMessage(String s1, String s2, String message);

    void bindHelpAndAgreement();

    void setPasswordLogin(EditText et1, EditText et2, TextView tv1);

    void showLoginViews(
            View v1, View v2, View v3, View v4,
            TextView tv1, TextView tv2, TextView tv3, TextView tv4);

    void showSmsViews(View v1, View v2, View v3, TextView tv1, TextView tv2, TextView tv3);

    void showAppLogin();

    void setMobileLogin(EditText et1, EditText et2, TextView tv1);

    void setSmsLogin(EditText et1, EditText et2, TextView tv1);

    void setAccountLogin(EditText et1, EditText et2, TextView tv1);

    void fillAccount(EditText et, EditText et1);
}
