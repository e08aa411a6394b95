/*
 * A login dialog that offers up to four ways to sign in: app authorization, SMS code, one-key
 * carrier login and account/password. Each is built from a LoginConfigEntity. onCreate drives the
 * setup. showSmsViews labels and hides tabs, picks the default tab and shows the matching protocol
 * text. The later steps bind listeners only for tabs that are still visible. The int field state
 * is shared by the phone-field watcher, validateAndSendCode and the countdown in
 * showCodeCountdown, and it gates whether a code may be sent. Every login or send action first
 * checks the agreement checkbox; if it is unchecked, an AcceptProtocolDialog is shown, and
 * confirming it ticks the box and continues the same action.
 */
package com.mivaria.operate.account;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mivaria.operate.account.onekey.api.LoginNonPassword;
import com.mivaria.operate.action.VendingAppDownload;
import com.mivaria.operate.component.ALabelSupport;
import com.mivaria.operate.component.AlignTextView;
import com.mivaria.operate.component.OperateActivity;
import com.mivaria.operate.extension.ics.CustomerProvider;
import com.mivaria.operate.provider.TimeMachine;
import com.mivaria.operate.report.EventId;
import com.mivaria.operate.report.EventReport;
import com.mivaria.operate.support.ActivityExt;
import com.mivaria.operate.support.AlChecker;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.app.AbsActivity;
import com.mivaria.operate.support.app.AbsDialog;
import com.mivaria.operate.support.app.ConfirmDialog;
import com.mivaria.operate.support.app.OnPreventMultipleClickListener;
import com.mivaria.operate.support.component.DefaultTextWatcher;
import com.mivaria.operate.support.persist.PublicSetting;
import com.mivaria.operate.support.persist.SdkPreference;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 登录框
 */
class LoginDialog extends LoginCloseDialog implements LoginView, AlListener<String> {

    /**
     * PublicSetting key read by showPasswordTab; only when it holds true is the account/password
     * tab shown.
     */
    public static final String USERNAME_LOGIN_KEY = "sdk_username_login";

    /**
     * Idle: the send-code button is grey because the phone field is blank, and validateAndSendCode
     * refuses to send.
     */
    public static final int STATE_IDLE = 0;
    /**
     * Counting: a countdown is running, and the phone watcher leaves the send button's color and
     * state alone.
     */
    public static final int STATE_COUNTING = 1;
    /**
     * Ready: the phone field is non-blank and no countdown runs; this is the only state in which
     * validateAndSendCode goes on.
     */
    public static final int STATE_READY = 2;


    /**
     * Source of every label, tip, protocol text and tab order used by the dialog.
     */
    public final LoginConfigEntity config;//登录配置
    public final QuickLogin quickLogin;//一键登录工具类
    /**
     * Gates the one-key tab; layoutTabs hides it when this is false.
     */
    public final boolean oneKeyAvailable;//一键登录可用
    /**
     * Shown as-is in the one-key layout by fillAccount.
     */
    public final String phoneNumber;//默认手机号
    /**
     * Read as 0, 1 or 2 by showProtocol and fillAccount to pick the cmcc, cucc or ctcc protocol
     * and tip fields; any other value leaves the protocol empty and the tip text unchanged.
     */
    public final int loginType;//一键登录类型
    /**
     * Starts at 0, which is STATE_IDLE, by Java field default.
     */
    public int state;//验证码按钮状态（灰色、红色、倒计时中）

    public LoginDialog(Activity context, LoginConfigEntity config, QuickLogin quickLogin,
                       boolean oneKeyAvailable, String phoneNumber) {
        // cancelable(true) keeps the back key able to close the dialog, while the
        // setCanceledOnTouchOutside(false) call below stops taps outside from closing it.
        super(context, new AbsDialog.Builder()
                .cancelable(true)
                .layout(Res.layout("thee_ope_account_login_dialog"))
                .width(Res.dimen("thee_dialog_width_medium")));
        // Needed because getOwnerActivity() is used throughout for the presenter, the input method
        // manager, launching activities and child dialogs.
        this.setOwnerActivity(context);
        this.config = config;
        this.quickLogin = quickLogin;
        this.oneKeyAvailable = oneKeyAvailable;
        this.phoneNumber = phoneNumber;
        // The operator type is chosen once here, so the protocol and tips stay fixed for the life
        // of the dialog.
        this.loginType = config.isOperatorOnekey
                ? LoginNonPassword.getInstance().getOnekeyOperatorType()
                : LoginNonPassword.getInstance().getSimOperatorType();
        setCanceledOnTouchOutside(false);
    }

    /**
     * 显示各tab以及登录界面
     */
    @Override
    public void showLoginViews(final View layoutApp, final View layoutMobile, final View layoutQuick, final View layoutPassword, final TextView tvTypeApp, final TextView tvTypeMobile, final TextView tvTypeQuick, final TextView tvTypePassword) {
        //快速登录
        tvTypeApp.setOnClickListener(v -> {
            // The analytics attributes are set before reportClick so that the click report carries
            // this tab's name and login way.
            EventId.EventAttribute.clickName = Res.getString(Res.string("thee_ope_event_id_login_dialog_app_login_tab"));
            EventId.EventAttribute.currentLoginWay = Res.getString(Res.string("thee_ope_event_id_login_dialog_app_login"));
            EventReport.reportClick();
            // The color and visibility arguments are positional: app, mobile, quick, password. The
            // chosen tab gets the highlight color and VISIBLE; the others get the dark color and
            // GONE.
            switchTab(layoutApp, layoutMobile, layoutQuick, layoutPassword, tvTypeApp, tvTypeMobile, tvTypeQuick, tvTypePassword,
                    "#FF4F5B", "#202020", "#202020", "#202020", View.VISIBLE, View.GONE, View.GONE, View.GONE);
        });
        //手机号登录
        tvTypeMobile.setOnClickListener(v -> {
            EventId.EventAttribute.clickName = Res.getString(Res.string("thee_ope_event_id_login_dialog_phone_login_tab"));
            EventId.EventAttribute.currentLoginWay = Res.getString(Res.string("thee_ope_event_id_login_dialog_phone_login"));
            EventReport.reportClick();
            switchTab(layoutApp, layoutMobile, layoutQuick, layoutPassword, tvTypeApp, tvTypeMobile, tvTypeQuick, tvTypePassword,
                    "#202020", "#FF4F5B", "#202020", "#202020", View.GONE, View.VISIBLE, View.GONE, View.GONE);
        });
        //一键登录
        tvTypeQuick.setOnClickListener(v -> {
            EventId.EventAttribute.clickName = Res.getString(Res.string("thee_ope_event_id_login_dialog_one_key_login_tab"));
            EventId.EventAttribute.currentLoginWay = Res.getString(Res.string("thee_ope_event_id_login_dialog_one_key_login"));
            EventReport.reportClick();
            switchTab(layoutApp, layoutMobile, layoutQuick, layoutPassword, tvTypeApp, tvTypeMobile, tvTypeQuick, tvTypePassword,
                    "#202020", "#202020", "#FF4F5B", "#202020", View.GONE, View.GONE, View.VISIBLE, View.GONE);
        });
        //账号登录
        tvTypePassword.setOnClickListener(v -> {
            // Unlike the other three tabs, the password tab switches without updating the
            // analytics attributes or reporting a click.
            switchTab(layoutApp, layoutMobile, layoutQuick, layoutPassword, tvTypeApp, tvTypeMobile, tvTypeQuick, tvTypePassword,
                    "#202020", "#202020", "#202020", "#FF4F5B", View.GONE, View.GONE, View.GONE, View.VISIBLE);
        });
    }


    /**
     * 显示各登录方式的说明文字
     */
    @Override
    public void showDescriptions() {
        // The same config.tips text goes into the description view of the app, SMS and one-key
        // layouts.
        TextView txtp_account_app = (TextView) findViewById(Res.id("thee_ope_account_app_id_tv_description"));
        TextView txtp_account = (TextView) findViewById(Res.id("thee_ope_account_mobile_id_tv_description"));
        TextView quick_account = (TextView) findViewById(Res.id("thee_ope_account_quick_id_tv_description"));
        txtp_account_app.setText(Html.fromHtml(config.tips));
        txtp_account.setText(Html.fromHtml(config.tips));
        quick_account.setText(Html.fromHtml(config.tips));
        // A null or empty tips value hides all three description views.
        txtp_account_app.setVisibility(TextUtils.isEmpty(config.tips) ? View.GONE : View.VISIBLE);
        txtp_account.setVisibility(TextUtils.isEmpty(config.tips) ? View.GONE : View.VISIBLE);
        quick_account.setVisibility(TextUtils.isEmpty(config.tips) ? View.GONE : View.VISIBLE);
    }


    /**
     * 各登录方式显示条目
     */
    public final void showLoginTabs(final TextView tvTypeApp, final TextView tvTypeMobile, final TextView tvTypeQuick, final View layoutApp, final View layoutMobile, final View layoutQuick) {
        // 配置了要显示哪种登录方式, 则显示
        final String app = "#FF4F5B";
        final String unapp = "#202020";
        // With a configured order, the list is reversed and every entry whose tab is visible is
        // applied in turn. A later apply overwrites an earlier one, so the first matching entry in
        // the original order wins. For example, with ["phone","quick"] and both tabs visible, the
        // reversed loop applies quick and then phone, so phone is selected. If no entry matches a
        // visible tab, no tab is styled and the layouts keep their visibility from the layout
        // file.
        if (config.enterSort.size() > 0) {
            List<String> newList = new ArrayList<>(config.enterSort);
            Collections.reverse(newList);
            for (String itcontent : newList) {
                // Entries are compared with equals, so the strings must match "quick", "onekey" or
                // "phone" exactly; other values are skipped.
                if (itcontent.equals("quick") && tvTypeApp.getVisibility() == View.VISIBLE) {
                    EventId.EventAttribute.defaultLoginWay = Res.getString(Res.string("thee_ope_event_id_login_dialog_app_login"));
                    EventId.EventAttribute.currentLoginWay = Res.getString(Res.string("thee_ope_event_id_login_dialog_app_login"));
                    applyTabStyle(tvTypeApp, app, tvTypeMobile, unapp, tvTypeQuick, unapp, layoutApp, View.VISIBLE, layoutMobile, View.GONE, layoutQuick, View.GONE);
                } else if (itcontent.equals("onekey") && tvTypeQuick.getVisibility() == View.VISIBLE) {
                    EventId.EventAttribute.defaultLoginWay = Res.getString(Res.string("thee_ope_event_id_login_dialog_one_key_login"));
                    EventId.EventAttribute.currentLoginWay = Res.getString(Res.string("thee_ope_event_id_login_dialog_one_key_login"));
                    applyTabStyle(tvTypeApp, unapp, tvTypeMobile, unapp, tvTypeQuick, app, layoutApp, View.GONE, layoutMobile, View.GONE, layoutQuick, View.VISIBLE);
                } else if (itcontent.equals("phone") && tvTypeMobile.getVisibility() == View.VISIBLE) {
                    EventId.EventAttribute.defaultLoginWay = Res.getString(Res.string("thee_ope_event_id_login_dialog_phone_login"));
                    EventId.EventAttribute.currentLoginWay = Res.getString(Res.string("thee_ope_event_id_login_dialog_phone_login"));
                    applyTabStyle(tvTypeApp, unapp, tvTypeMobile, app, tvTypeQuick, unapp, layoutApp, View.GONE, layoutMobile, View.VISIBLE, layoutQuick, View.GONE);
                }
            }
        } else {
            // Without a configured order, the fallback priority is app tab, then one-key (only if
            // available), then phone.
            if (tvTypeApp.getVisibility() == View.VISIBLE) {
                EventId.EventAttribute.defaultLoginWay = Res.getString(Res.string("thee_ope_event_id_login_dialog_app_login"));
                EventId.EventAttribute.currentLoginWay = Res.getString(Res.string("thee_ope_event_id_login_dialog_app_login"));
                applyTabStyle(tvTypeApp, app, tvTypeMobile, unapp, tvTypeQuick, unapp, layoutApp, View.VISIBLE, layoutMobile, View.GONE, layoutQuick, View.GONE);
            } else if (oneKeyAvailable && tvTypeQuick.getVisibility() == View.VISIBLE) {
                EventId.EventAttribute.defaultLoginWay = Res.getString(Res.string("thee_ope_event_id_login_dialog_one_key_login"));
                EventId.EventAttribute.currentLoginWay = Res.getString(Res.string("thee_ope_event_id_login_dialog_one_key_login"));
                applyTabStyle(tvTypeApp, unapp, tvTypeMobile, unapp, tvTypeQuick, app, layoutApp, View.GONE, layoutMobile, View.GONE, layoutQuick, View.VISIBLE);
            } else if (tvTypeMobile.getVisibility() == View.VISIBLE) {
                EventId.EventAttribute.defaultLoginWay = Res.getString(Res.string("thee_ope_event_id_login_dialog_phone_login"));
                EventId.EventAttribute.currentLoginWay = Res.getString(Res.string("thee_ope_event_id_login_dialog_phone_login"));
                applyTabStyle(tvTypeApp, unapp, tvTypeMobile, app, tvTypeQuick, unapp, layoutApp, View.GONE, layoutMobile, View.VISIBLE, layoutQuick, View.GONE);
            }
        }
    }


    /**
     * 设置按钮状态（灰色、红色、一直显示还有多少秒、）
     */
    @Override
    public void setLoginButtons(final EditText edtp_account, final EditText edtPassword, final TextView tvSendCode, final TextView tvCommit) {
        // The clear button sits next to the phone field; its visibility follows the field's raw
        // text.
        final TextView isClearTextView = (TextView) findViewById(Res.id("thee_ope_account_id_tv_clear"));
        //手机号输入监听事件
        edtp_account.addTextChangedListener(new DefaultTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                super.afterTextChanged(s);
                String strPhone = edtp_account.getText().toString().trim();
                String strCode = edtPassword.getText().toString().trim();
                // 发送验证码
                if (LoginDialog.this.state != STATE_COUNTING) {
                    boolean isEnabled = !TextUtils.isEmpty(strPhone);
                    tvSendCode.setTextColor(Color.parseColor(isEnabled ? "#FF4F5B" : "#959595"));
                    // For example, typing the first digit moves state from IDLE to READY and turns
                    // the button red; deleting the last digit moves it back to IDLE and grey.
                    LoginDialog.this.state = isEnabled ? STATE_READY : STATE_IDLE;
                }
                // 登录
                boolean isEnabled = !TextUtils.isEmpty(strPhone) && !TextUtils.isEmpty(strCode);
                tvCommit.setEnabled(isEnabled);
                tvCommit.setTextColor(Color.parseColor(isEnabled ? "#FFFFFF" : "#FF959D"));
                //手机号清空按钮
                isClearTextView.setVisibility(TextUtils.isEmpty(edtp_account.getText().toString()) ? View.GONE : View.VISIBLE);
            }
        });
        //点击下一步
        edtp_account.setOnEditorActionListener((v, actionId, event) -> {
            // On the keyboard's Next action the code send is attempted. If it did not go ahead
            // (not READY, or the length is not 11), the keyboard is hidden.
            if (actionId == EditorInfo.IME_ACTION_NEXT) {
                boolean isSent = validateAndSendCode(edtp_account, edtPassword, tvSendCode);
                if (!isSent) {
                    InputMethodManager im = (InputMethodManager) getOwnerActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    im.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
            }
            // Returning false leaves the event unconsumed, so the default editor action handling
            // still runs.
            return false;
        });
        // 填充上次登录的账号
        String preAccount = SdkPreference.get("KEY_LAST_LOGIN_ACCOUNT", "");
        if (!TextUtils.isEmpty(preAccount)) {
            edtp_account.setText(preAccount);
        }
    }


    /**
     * 校验手机号并发送验证码
     */
    public final boolean validateAndSendCode(final EditText edtp_account, final EditText edtPassword, final TextView tvSendCode) {
        //非可发送状态则直接终止
        if (state != STATE_READY) {
            return false;
        }
        // The length check is on the raw, untrimmed text and must be exactly 11 characters. For
        // example, 10 digits or 11 digits plus a trailing space both show the error toast and
        // return false.
        if (edtp_account.getText().length() == 11) {
            // 必须验证同意协议
            final CheckBox cbAgreement = (CheckBox) findViewById(Res.id("thee_ope_account_id_cb_agreement"));
            if (cbAgreement.isChecked()) {
                LoginPresenter.getInstance().sendCode(getOwnerActivity(), this, edtp_account, edtPassword, tvSendCode);
            } else {
                // 弹出UI提示同意协议
                new AcceptProtocolDialog(getOwnerActivity(), config.acceptProtocol, view -> {
                    cbAgreement.setChecked(true);
                    LoginPresenter.getInstance().sendCode(getOwnerActivity(), this, edtp_account, edtPassword, tvSendCode);
                }).show();
            }
        } else {
            ActivityExt.toast(Res.string("thee_ope_account_sms_send_phone_error"));
            return false;
        }
        return true;
    }

    /**
     * 短信验证及手机号登录方式显示内容
     */
    @Override
    public void showSmsViews(final View layoutApp, final View layoutMobile, final View layoutQuick, final TextView tvTypeApp, final TextView tvTypeMobile, final TextView tvTypeQuick) {
        // The labels come from config; an empty label hides its tab before layoutTabs applies its
        // availability rules.
        final String strApp = config.quickEntry;
        final String strMobile = config.phoneEntry;
        final String strQuick = config.onekeyEntry;
        tvTypeApp.setText(strApp);
        tvTypeMobile.setText(strMobile);
        tvTypeQuick.setText(strQuick);
        hideEmptyLabels(tvTypeApp, tvTypeMobile, tvTypeQuick, strApp, strMobile, strQuick);
        // 没有此登录方式，隐藏掉
        layoutTabs(tvTypeApp, tvTypeMobile, tvTypeQuick, layoutApp, layoutMobile, layoutQuick);
        // 显示协议
        showProtocol(layoutQuick.getVisibility());
    }

    /**
     * Only hides tabs; a tab is never made visible here, so earlier GONE settings stand.
     */
    public final void hideEmptyLabels(final TextView tvTypeApp, final TextView tvTypeMobile, final TextView tvTypeQuick, final String strApp, final String strMobile, final String strQuick) {
        if (TextUtils.isEmpty(strApp)) {
            tvTypeApp.setVisibility(View.GONE);
        }
        if (TextUtils.isEmpty(strMobile)) {
            tvTypeMobile.setVisibility(View.GONE);
        }
        if (TextUtils.isEmpty(strQuick)) {
            tvTypeQuick.setVisibility(View.GONE);
        }
    }

    public final void layoutTabs(final TextView tvTypeApp, final TextView tvTypeMobile, final TextView tvTypeQuick, final View layoutApp, final View layoutMobile, final View layoutQuick) {
        // 没有此登录方式，隐藏掉
        if (!AlChecker.isVendingAppInstalled() && !config.quickForce) {
            tvTypeApp.setVisibility(View.GONE);
        }
        if (!oneKeyAvailable) {
            tvTypeQuick.setVisibility(View.GONE);
        }
        // True only when all three tabs are visible. Otherwise the mobile tab's weight is raised
        // to 5 and all labels are centered to fill the row.
        final boolean hasPosition = tvTypeApp.getVisibility() != View.GONE && tvTypeMobile.getVisibility() != View.GONE && tvTypeQuick.getVisibility() != View.GONE;
        if (!hasPosition) {
            LinearLayout.LayoutParams lpMobile = (LinearLayout.LayoutParams) tvTypeMobile.getLayoutParams();
            lpMobile.weight = 5f;
            tvTypeMobile.setLayoutParams(lpMobile);
            tvTypeApp.setGravity(Gravity.CENTER);
            tvTypeMobile.setGravity(Gravity.CENTER);
            tvTypeQuick.setGravity(Gravity.CENTER);
        }
        // Runs last so that the default-tab choice sees the final tab visibility.
        showLoginTabs(tvTypeApp, tvTypeMobile, tvTypeQuick, layoutApp, layoutMobile, layoutQuick);
    }

    /**
     * The three color strings are positional: the first colors the app tab, the second the mobile
     * tab and the third the quick tab, whatever their parameter names say. The three ints are the
     * visibilities of the app, mobile and quick layouts.
     */
    public final void applyTabStyle(final TextView tvTypeApp, final String app, final TextView tvTypeMobile, final String unapp, final TextView tvTypeQuick, final String quick, final View layoutApp, final int layoutApp2, final View layoutMobile, final int layoutMobile2, final View layoutQuick, final int layoutQuick2) {
        tvTypeApp.setTextColor(Color.parseColor(app));
        tvTypeMobile.setTextColor(Color.parseColor(unapp));
        tvTypeQuick.setTextColor(Color.parseColor(quick));
        layoutApp.setVisibility(layoutApp2);
        layoutMobile.setVisibility(layoutMobile2);
        layoutQuick.setVisibility(layoutQuick2);
    }

    /***
     * tab切化
     */
    public final void switchTab(final View layoutApp, final View layoutMobile, final View layoutQuick, final View layoutPassword,
                           final TextView tvTypeApp, final TextView tvTypeMobile, final TextView tvTypeQuick, final TextView tvTypePassword,
                           final String app, final String unapp1, final String unapp2, final String unapp3,
                           final int layoutApp2, final int layoutMobile2, final int layoutQuick2, final int layoutPassword2) {

        // Applies the three-tab style, then adds the password tab's color and layout visibility,
        // which applyTabStyle does not handle.
        applyTabStyle(tvTypeApp, app, tvTypeMobile, unapp1, tvTypeQuick, unapp2, layoutApp, layoutApp2, layoutMobile, layoutMobile2, layoutQuick, layoutQuick2);
        tvTypePassword.setTextColor(Color.parseColor(unapp3));
        layoutPassword.setVisibility(layoutPassword2);
        // The protocol text is refreshed on every tab switch, so the one-key tab shows the
        // operator protocol and the others show the general one.
        showProtocol(layoutQuick2);
        // When the SMS layout is hidden, the soft keyboard is closed using the mobile tab's window
        // token.
        if (layoutMobile2 == View.GONE) {
            InputMethodManager im = (InputMethodManager) getOwnerActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            im.hideSoftInputFromWindow(tvTypeMobile.getWindowToken(), 0);
        }
    }

    /**
     * 绑定清除按钮
     */
    public void bindClearButton(final EditText edtPhone) {
        // Clearing the phone field fires its watcher. That sets state to IDLE unless a countdown
        // is running, disables commit and hides this button. The field then takes focus and the
        // keyboard is reopened for re-entry.
        findViewById(Res.id("thee_ope_account_id_tv_clear")).setOnClickListener(new OnPreventMultipleClickListener() {
            @Override
            public void OnPreventMultipleClick(View v) {
                edtPhone.setText("");
                edtPhone.requestFocus();
                InputMethodManager imm = (InputMethodManager) getOwnerActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(edtPhone, 0);
            }
        });
    }

    /***
     * 显示协议文本
     */
    @Override
    public void showProtocol(final int layoutQuick2) {
        // Stays empty when the one-key layout is visible but loginType is outside 0 to 2.
        String tipProtocol = "";
        if (layoutQuick2 == View.VISIBLE) {
            switch (loginType) {
                case 0:
                    tipProtocol = config.cmccProtocol;
                    break;
                case 1:
                    tipProtocol = config.cuccProtocol;
                    break;
                case 2:
                    tipProtocol = config.ctccProtocol;
                    break;
            }
        } else {
            tipProtocol = config.protocol;
        }
        //添加协议链接
        final AlignTextView atv_agreement = (AlignTextView) findViewById(Res.id("thee_ope_account_id_atv_agreement"));
        // Clicks on labels inside the agreement text come back to this dialog through onFinished.
        atv_agreement.setOnALabelClick(this);
        atv_agreement.setAlignText(tipProtocol, Res.color("thee_ope_color_959595"), 3, 11);
    }

    /**
     * 显示app登录
     */
    @Override
    public void showAppLogin() {
        // Only bound when the app tab is visible; see onCreate.
        final View btn_app_quick = findViewById(Res.id("thee_ope_account_mobile_id_app_auth"));
        btn_app_quick.setOnClickListener(new OnPreventMultipleClickListener() {
            @Override
            public void OnPreventMultipleClick(View v) {
                EventId.EventAttribute.clickName = Res.getString(Res.string("thee_ope_event_id_login_dialog_login_button"));
                EventReport.reportClick();
                final CheckBox cbAgreement = (CheckBox) findViewById(Res.id("thee_ope_account_id_cb_agreement"));
                if (cbAgreement.isChecked()) {
                    proceedAppLogin();
                } else {
                    // 弹出UI提示同意协议
                    new AcceptProtocolDialog(getOwnerActivity(), config.acceptProtocol, view -> {
                        cbAgreement.setChecked(true);
                        proceedAppLogin();
                    }).show();
                }
            }
        });
    }

    /**
     * 是否安装跳转安全购登录
     */
    public final void proceedAppLogin() {
        // The vending-app check is repeated at click time, so an app removed after the dialog
        // opened leads to the download path.
        if (AlChecker.isVendingAppInstalled()) {
            AbsActivity.Launcher(getOwnerActivity(), OperateActivity.class)
                    .fragment(AppLoginFragment.class)
                    .theme(Res.style("thee.Operate.Theme.Activity.Translucent"))
                    .start();

        } else {
            // The referrer is set before download so the download flow's analytics attribute it to
            // this dialog.
            EventId.EventAttribute.downloadReferrer = Res.getString(Res.string("thee_ope_event_id_vending_app_download_pop_referrer_login_dialog"));
            VendingAppDownload vendingAppDownload = new VendingAppDownload();
            vendingAppDownload.download(getOwnerActivity(), false);
        }
    }


    /**
     * 短信登录
     */
    @Override
    public void setMobileLogin(final EditText edtp_account, final EditText edtPassword, final TextView tvCommit) {
        // Mirrors the commit rule in setLoginButtons for edits to the code field; with both
        // watchers, the button is updated whichever field changes.
        edtPassword.addTextChangedListener(new DefaultTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                super.afterTextChanged(s);
                String mobile = edtp_account.getText().toString().trim();
                String code = edtPassword.getText().toString().trim();
                boolean isEnabled = !TextUtils.isEmpty(mobile) && !TextUtils.isEmpty(code);
                tvCommit.setEnabled(isEnabled);
                tvCommit.setTextColor(Color.parseColor(isEnabled ? "#FFFFFF" : "#FF959D"));
            }
        });
    }

    /**
     * 发送验证码触发
     */
    @Override
    public void setSendCode(final EditText edtp_account, final EditText edtPassword, final TextView tvSendCode) {
        //发送验证码按钮
        tvSendCode.setOnClickListener(new OnPreventMultipleClickListener() {
            @Override
            public void OnPreventMultipleClick(View v) {
                // The agreement prompt and the state check all happen inside validateAndSendCode;
                // its result is ignored here.
                validateAndSendCode(edtp_account, edtPassword, tvSendCode);
            }
        });
    }

    /**
     * 账号登录
     */
    @Override
    public void setPasswordLogin(final EditText edtp_account, final EditText edtPassword, final TextView tvLogin) {
        //登录按钮
        // One watcher is shared by both fields, so the login button is enabled only when neither
        // field is blank; the fields start empty, so it starts disabled.
        DefaultTextWatcher defaultW = new DefaultTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                super.afterTextChanged(s);
                String account = edtp_account.getText().toString().trim();
                String password = edtPassword.getText().toString().trim();
                boolean isEnabled = !TextUtils.isEmpty(account) && !TextUtils.isEmpty(password);
                tvLogin.setEnabled(isEnabled);
                tvLogin.setTextColor(Color.parseColor(isEnabled ? "#FFFFFF" : "#FF959D"));
            }
        };
        edtp_account.addTextChangedListener(defaultW);
        edtPassword.addTextChangedListener(defaultW);
        // Running the watcher once applies the rule right away instead of waiting for the first
        // edit.
        defaultW.afterTextChanged(edtPassword.getText());
    }

    /**
     * 账号密码登录触发
     */
    @Override
    public void setAccountLogin(final EditText edtp_account, final EditText edtPassword, final TextView tvLogin) {
        //登录按钮
        tvLogin.setOnClickListener(new OnPreventMultipleClickListener() {
            @Override
            public void OnPreventMultipleClick(View v) {
                EventId.EventAttribute.clickName = Res.getString(Res.string("thee_ope_event_id_login_dialog_login_button"));
                EventReport.reportClick();
                final CheckBox cbAgreement = (CheckBox) findViewById(Res.id("thee_ope_account_id_cb_agreement"));
                if (cbAgreement.isChecked()) {
                    // The presenter reads the account and password fields itself; nothing is
                    // validated here beyond the button being enabled.
                    LoginPresenter.getInstance().loginByPassword(getOwnerActivity(), edtp_account, edtPassword);
                } else {
                    // 弹出UI提示同意协议
                    new AcceptProtocolDialog(getOwnerActivity(), config.acceptProtocol, view -> {
                        cbAgreement.setChecked(true);
                        LoginPresenter.getInstance().loginByPassword(getOwnerActivity(), edtp_account, edtPassword);
                    }).show();
                }
            }
        });
    }

    @Override
    public void onFinished(AlResult<String> result) {
        // result.data() is the clicked label's data from the agreement text and is passed on
        // unchanged.
        ALabelSupport.handleLabelClick(getOwnerActivity(), result.data());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The phone and code fields, send button and commit button of the SMS layout.
        final EditText edtp_account = (EditText) findViewById(Res.id("thee_ope_account_id_edt_mobile"));//手机号
        final EditText edtPassword = (EditText) findViewById(Res.id("thee_ope_account_id_edt_code"));//验证码
        final TextView tvCodePhone = (TextView) findViewById(Res.id("thee_ope_account_id_tv_code"));//发送验证码按钮
        final TextView tvCodePhoneSend = (TextView) findViewById(Res.id("thee_ope_account_mobile_id_tv_commit"));//提交按钮

        // The account, password and submit button of the password layout.
        final EditText eL_account = (EditText) findViewById(Res.id("thee_ope_account_id_edt_account"));//账号
        final EditText eL_password = (EditText) findViewById(Res.id("thee_ope_account_id_edt_password"));//密码
        final TextView t_password_login = (TextView) findViewById(Res.id("thee_ope_account_mobile_id_tv_password_login"));//提交按钮


        //各登录模块布局
        final TextView tvTypeApp = (TextView) findViewById(Res.id("thee_ope_account_id_tv_type_app"));//快速登录标签
        final TextView tvTypeMobile = (TextView) findViewById(Res.id("thee_ope_account_id_tv_type_mobile"));//短信登录标签
        final TextView tvTypeQuick = (TextView) findViewById(Res.id("thee_ope_account_id_tv_type_quick"));//一键登录标签
        final TextView tvTypePassword = (TextView) findViewById(Res.id("thee_ope_account_id_tv_type_password"));//账号登录标签

        //布局文件和登录显示文件
        View layoutApp = findViewById(Res.id("thee_ope_account_id_app_ll_content"));//快速登录布局层
        final View layoutMobile = findViewById(Res.id("thee_ope_account_mobile_id_rl_content"));//短信登录布局层
        final View layoutPassword = findViewById(Res.id("thee_ope_account_id_password_rl_content"));//账号登录布局层
        final View layoutQuick = findViewById(Res.id("thee_ope_account_id_quick_ll_content"));// 一键登录布局层

        // Must run first: it fixes tab visibility and the default tab, and every later branch in
        // this method reads tab visibility.
        showSmsViews(layoutApp, layoutMobile, layoutQuick, tvTypeApp, tvTypeMobile, tvTypeQuick);
        //  账号登录标签是否显示
        showPasswordTab(tvTypePassword, layoutPassword);
        showDescriptions();
        bindHelpAndAgreement();
        showLoginViews(layoutApp, layoutMobile, layoutQuick, layoutPassword, tvTypeApp, tvTypeMobile, tvTypeQuick, tvTypePassword);
        // Each block binds listeners only for tabs still visible, so hidden login ways get no
        // handlers.
        if (tvTypeApp.getVisibility() == View.VISIBLE) {
            showAppLogin();
        }
        if (tvTypeMobile.getVisibility() == View.VISIBLE) {
            // setLoginButtons goes first among the SMS bindings; its prefill of the last account
            // runs the phone watcher and sets the initial send-button state.
            setLoginButtons(edtp_account, edtPassword, tvCodePhone, tvCodePhoneSend);
            bindClearButton(edtp_account);
            setMobileLogin(edtp_account, edtPassword, tvCodePhoneSend);
            setSendCode(edtp_account, edtPassword, tvCodePhone);
            setSmsLogin(edtp_account, edtPassword, tvCodePhoneSend);
        }
        if (tvTypePassword.getVisibility() == View.VISIBLE) {
            setPasswordLogin(eL_account, eL_password, t_password_login);
            setAccountLogin(eL_account, eL_password, t_password_login);
        }
        if (tvTypeQuick.getVisibility() == View.VISIBLE) {
            // The phone fields are passed in, but fillAccount only fills the one-key layout's own
            // views.
            fillAccount(edtp_account, edtPassword);
        }
    }

    @Override
    public void bindHelpAndAgreement() {
        //帮助
        final TextView btn_help = (TextView) findViewById(Res.id("thee_ope_account_id_tv_help"));
        // An empty help text hides the help button.
        btn_help.setText(config.help);
        btn_help.setVisibility(TextUtils.isEmpty(config.help) ? View.GONE : View.VISIBLE);
        btn_help.setOnClickListener(view -> {
            CustomerProvider.getInstance().openService(getOwnerActivity());
            EventId.EventAttribute.clickName = Res.getString(Res.string("thee_ope_event_id_login_dialog_help_button"));
            EventReport.reportClick();
        });
        //同意按钮
        final CheckBox cb_agreement = (CheckBox) findViewById(Res.id("thee_ope_account_id_cb_agreement"));
        // The agreement checkbox only reports the click; its checked value is read where each
        // login action runs.
        cb_agreement.setOnClickListener(view -> {
            EventId.EventAttribute.clickName = Res.getString(Res.string("thee_ope_event_id_login_dialog_policy_check"));
            EventReport.reportClick();
        });

    }

    @Override
    public void show() {
        super.show();
        // The exposure event is reported after super.show().
        EventReport.reportEvent("login_popup_exposure");
    }

    /**
     * 短信验证码登录
     */
    @Override
    public void setSmsLogin(final EditText edtp_account, final EditText edtPassword, final TextView tvCommit) {
        //登录按钮
        tvCommit.setOnClickListener(new OnPreventMultipleClickListener() {
            @Override
            public void OnPreventMultipleClick(View v) {
                EventId.EventAttribute.clickName = Res.getString(Res.string("thee_ope_event_id_login_dialog_login_button"));
                EventReport.reportClick();
                final CheckBox cbAgreement = (CheckBox) findViewById(Res.id("thee_ope_account_id_cb_agreement"));
                if (cbAgreement.isChecked()) {
                    LoginPresenter.getInstance().onMobileCodeLoginClick(getOwnerActivity(), edtp_account, edtPassword);
                } else {
                    // 弹出UI提示同意协议
                    new AcceptProtocolDialog(getOwnerActivity(), config.acceptProtocol, view -> {
                        cbAgreement.setChecked(true);
                        LoginPresenter.getInstance().onMobileCodeLoginClick(getOwnerActivity(), edtp_account, edtPassword);
                    }).show();
                }
            }
        });
    }

    @Override
    public void showPasswordTab(final TextView txtp_account, final View layoutPassword) {
        //用户名是否可见
        if (PublicSetting.get(USERNAME_LOGIN_KEY, false)) {
            txtp_account.setVisibility(View.VISIBLE);
        } else {
            txtp_account.setVisibility(View.GONE);
        }
        //账号登录
        layoutPassword.setVisibility(View.GONE);
    }


    @Override
    public void fillAccount(final EditText edtp_account, final EditText edtPassword) {
        // The tip text is chosen by loginType; for values other than 0 to 2 the layout's own text
        // stays.
        final TextView txtTip = (TextView) findViewById(Res.id("thee_ope_account_quick_id_tv_type"));
        switch (loginType) {
            case 0:
                txtTip.setText(config.cmccTips);
                break;
            case 1:
                txtTip.setText(config.cuccTips);
                break;
            case 2:
                txtTip.setText(config.ctccTips);
                break;
        }
        //手机号
        final TextView txtp_account = (TextView) findViewById(Res.id("thee_ope_account_quick_id_tv_phone"));
        // The number is shown as passed to the constructor.
        txtp_account.setText(phoneNumber);
        //一键登录按钮
        setViewClickListener(Res.id("thee_ope_account_mobile_id_tv_quick_login"), new OnPreventMultipleClickListener() {
            @Override
            public void OnPreventMultipleClick(View v) {
                EventId.EventAttribute.clickName = Res.getString(Res.string("thee_ope_event_id_login_dialog_login_button"));
                EventReport.reportClick();
                final CheckBox cbAgreement = (CheckBox) findViewById(Res.id("thee_ope_account_id_cb_agreement"));
                if (cbAgreement.isChecked()) {
                    // The actual one-key flow is handed to QuickLogin with the owner activity.
                    quickLogin.startLogin(getOwnerActivity());
                } else {
                    // 弹出UI提示同意协议
                    new AcceptProtocolDialog(getOwnerActivity(), config.acceptProtocol, view -> {
                        cbAgreement.setChecked(true);
                        quickLogin.startLogin(getOwnerActivity());
                    }).show();
                }
            }
        });
    }

    @Override
    public void showLoginMessage(final String phone, final String message, String error) {
        // Shows the error text with a close button and a send button. Send opens the SMS composer
        // addressed to phone with message as the body, through an smsto: URI and the sms_body
        // extra.
        new ConfirmDialog(getOwnerActivity(), new AbsDialog.Builder()
                .negativeButton(Res.string("thee_action_close"), (dialog, which) -> dialog.dismiss()).positiveButton(Res.string("thee_ope_account_sms_send"), (dialog, which) ->
                {
                    Uri smsToUri = Uri.parse("smsto:" + phone);
                    Intent intent = new Intent(Intent.ACTION_SENDTO, smsToUri);
                    intent.putExtra("sms_body", message);
                    getOwnerActivity().startActivity(intent);
                    dialog.dismiss();
                }), error).show();
    }

    @Override
    public void showCodeCountdown(final TextView btnCodePhone, final EditText edtp_account, final EditText edtPassword, int time, String message) {
        // The message is toasted before the countdown starts.
        ActivityExt.toast(message);
        final TimeMachine machine = new TimeMachine(1);
        machine.addTimeObserver(new TimeMachine.PeriodTask(time)
        {
            @Override
            public void onTick(boolean isEnd, long totalTime, long currentTime, long remainTime) {
                // The last tick restores the send button: red and READY if the phone field is
                // non-blank, else grey and IDLE. It then resets the label and stops and detaches
                // the timer. For example, with period 60, ticks 0 to 58 show 59 down to 1, and
                // tick 59 ends the countdown.
                if (currentTime + 1 >= period) {
                    boolean enable = !TextUtils.isEmpty(edtp_account.getText().toString().trim());
                    btnCodePhone.setTextColor(Color.parseColor(enable ? "#FF4F5B" : "#959595"));
                    LoginDialog.this.state = enable ? STATE_READY : STATE_IDLE;
                    btnCodePhone.setText(Res.string("thee_ope_account_code_send"));
                    machine.stop();
                    machine.removeTimeObserver(this);
                } else {
                    if (currentTime == 0) {
                        btnCodePhone.setTextColor(Color.parseColor("#959595"));
                        LoginDialog.this.state = STATE_IDLE;
                    }
                    // The remaining count shown is period - currentTime - 1.
                    btnCodePhone.setText(Res.getString(Res.string("thee_ope_account_code_interval"), period - currentTime - 1L));
                    // Every tick before the last one holds state at COUNTING, so the phone watcher
                    // and validateAndSendCode leave the button alone until the countdown ends.
                    LoginDialog.this.state = STATE_COUNTING;
                }
            }
        });
        machine.start();
    }

}
