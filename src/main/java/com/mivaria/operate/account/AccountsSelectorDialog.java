/*
 * Shows the user-center account picker. The constructors store the uid, profile and account list
 * through initData. onCreate then binds the nickname, the switch, help and add buttons, and one
 * inflated row per account. Picking a row, adding an account and fetching help all go through the
 * LoginPresenter singleton, whose listener initData replaces, while the switch button dismisses
 * the dialog and calls ApiAccount.reset. switchAccount reorders the list with the chosen account
 * first and rebuilds the add button and the rows, and most clicks set static event attributes and
 * then call the argument-less EventReport.report.
 */
package com.mivaria.operate.account;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.mivaria.operate.extension.index.UserCenterNewHandler;
import com.mivaria.operate.report.EventId;
import com.mivaria.operate.report.EventReport;
import com.mivaria.operate.support.ActivityExt;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.app.AbsDialog;
import com.mivaria.operate.support.app.ActionDialog;
import com.mivaria.operate.support.app.OnPreventMultipleClickListener;
import com.mivaria.operate.support.persist.SdkPreference;

public class AccountsSelectorDialog extends AccountsSelectorCloseDialog {

    /**
     * Preference key for the one-time bubble; once it is stored as true, showDefaultSelectorTip
     * returns at once.
     */
    public static final String KEY_SHOW_POPUP_WINDOW_STATUS = "KEY_SHOW_POPUP_WINDOW_STATUS";
    //用户uid
    public String uid;
    //User用户数据
    public PlatformUserInfoEntity userInfo;
    //账号列表
    public AccountsEntity accounts;
    //当前默认选中的账号
    public AccountsEntity.AccountEntity currentAccount;
    /**
     * Copied onto each account through setLastEnterUc, and also chooses the bubble's extra
     * vertical gap in showDefaultSelectorTip (18 versus 3 before conversion).
     */
    public boolean showDefaultTip;

    /**
     * Same as the other constructor but with a caller-chosen layout, which must still hold every
     * view id that onCreate looks up, or those lookups return null.
     */
    public AccountsSelectorDialog(Activity activity, int layoutResId,
                                  String uid, PlatformUserInfoEntity userInfo, AccountsEntity accounts,
                                  boolean showDefaultTip, AlListener<Void> listener) {
        super(activity, new AbsDialog.Builder()
            .layout(layoutResId)
            .width(Res.dimen("thee_dialog_width_medium"))
            .theme(Res.style("thee.Operate.Theme.Dialog.Content.Translucent")));
        initData(activity, uid, userInfo, accounts, showDefaultTip, listener);
    }

    public AccountsSelectorDialog(Activity activity, String uid, PlatformUserInfoEntity userInfo,
                                  AccountsEntity accounts, boolean showDefaultTip, AlListener<Void> listener) {
        super(activity, new AbsDialog.Builder()
            .layout(Res.layout("thee_ope_account_selector_dialog"))
            .width(Res.dimen("thee_dialog_width_medium"))
            .theme(Res.style("thee.Operate.Theme.Dialog.Content.Translucent")));
        initData(activity, uid, userInfo, accounts, showDefaultTip, listener);
    }

    /**
     * The accounts list must not be empty, since entry 0 becomes currentAccount; that entry is
     * marked last-entered only when its lastLoginTime is non-zero. The owner activity set here is
     * what every click handler and the bubble later read through getOwnerActivity.
     */
    public final void initData(Activity activity, String uid, PlatformUserInfoEntity userInfo,
                               AccountsEntity accounts, boolean showDefaultTip, AlListener<Void> listener) {
        // The listener goes to the LoginPresenter singleton, which the app login handlers in this
        // package also call setListener on.
        LoginPresenter.getInstance().setListener(listener);
        this.uid = uid;
        this.accounts = accounts;
        this.currentAccount = accounts.get(0);
        this.currentAccount.setLastEnterUc(showDefaultTip);
        this.showDefaultTip = showDefaultTip;
        this.currentAccount.setLastEntered(currentAccount.lastLoginTime != 0L);
        this.userInfo = userInfo;
        this.setOwnerActivity(activity);
    }

    /**
     * Inflates one row per account in list order and appends it to the container. Pass true to
     * clear the existing rows first; with false, rows from an earlier call stay and the new rows
     * follow them. Only row 0 gets the default-account bubble.
     */
    public final void refreshAccountList(boolean isForceRefresh) {
        final LinearLayout accountLayout = findViewById(Res.id("thee_ope_account_selector_ll"));
        if (isForceRefresh) {
            accountLayout.removeAllViews();
        }
        for (int i = 0; i < accounts.size(); i++) {
            final View view = LayoutInflater.from(getOwnerActivity())
                .inflate(Res.layout("thee_ope_account_selector_dialog_item"), null);
            final AccountsEntity.AccountEntity account = accounts.get(i);
            new AccountSelectorAdapter(accountLayout, view, uid, account);
            accountLayout.addView(view);
            // account is a per-iteration final local, so each row's click authorizes its own
            // account with the dialog's uid.
            view.setOnClickListener(new OnPreventMultipleClickListener() {
                @Override
                public void OnPreventMultipleClick(View v) {
                    EventId.EventAttribute.eventName = Res.getString(Res.string("thee_ope_event_id_login_account_select_account"));
                    EventReport.report();
                    LoginPresenter.getInstance().authAccount(getOwnerActivity(), uid, account.account);
                }
            });
            if (i == 0) {
                showDefaultSelectorTip(view.findViewById(Res.id("thee_ope_account_selector_item_ll_default")));
            }
        }
    }

    /**
     * 账号管理-切换游戏账号按钮
     */
    public final void bindSwitchButton() {
        findViewById(Res.id("thee_ope_account_selector_iv_switch")).setOnClickListener(new OnPreventMultipleClickListener() {
            @Override
            public void OnPreventMultipleClick(View view) {
                EventId.EventAttribute.pageName = Res.getString(Res.string("thee_ope_event_id_login_account_select"));
                EventId.EventAttribute.eventName = Res.getString(Res.string("thee_ope_event_id_login_account_switch"));
                EventReport.report();
                // The user center is hidden through the owner activity before dismiss, and the
                // logout through ApiAccount.reset (Login.logout) runs last, after the dialog is
                // gone.
                UserCenterNewHandler.hideUserCenter(AccountsSelectorDialog.this.getOwnerActivity());
                dismiss();
                ApiAccount.reset();
            }
        });
    }

    /**
     * 账号管理-帮助按钮
     */
    public final void bindTipButton() {
        findViewById(Res.id("thee_ope_account_selector_iv_tip")).setOnClickListener(new OnPreventMultipleClickListener() {
            @Override
            public void OnPreventMultipleClick(View view) {
                EventId.EventAttribute.eventName = Res.getString(Res.string("thee_ope_event_id_login_account_explain"));
                EventReport.report();
                // The tips arrive in a callback. On success the tip dialog takes its button text
                // and body from result.data(); on failure only a toast with the result message is
                // shown.
                LoginPresenter.getInstance().fetchAccountTips(result -> {
                    if (result.success()) {
                        new ActionDialog(getOwnerActivity(), new AbsDialog.Builder()
                            .layout(Res.layout("thee_ope_account_dialog_tip_layout"))
                            .positiveButton(result.data().btnText, (dialog, which) -> dialog.dismiss())) {
                            @Override
                            public void initViews() {
                                TextView contentTv = findViewById(Res.id("thee_ope_account_tip_id_tv_content"));
                                contentTv.setText(result.data().content);
                            }
                        }.show();
                    } else {
                        ActivityExt.toast(result.message());
                    }
                });
            }
        });
    }

    public final void showNickname() {
        TextView nickView = findViewById(Res.id("thee_ope_account_selector_tv_nick"));
        nickView.setText(userInfo.getNick());
    }

    /**
     * 账号管理-"添加账号"按钮
     */
    public final void refreshAddButton() {
        TextView addButton = findViewById(Res.id("thee_ope_account_selector_tv_add"));
        // The limit is 10 accounts: with 9 the button is red and a tap calls addAccount, while
        // with 10 or more it is greyed and a tap shows the limit toast. The flag is captured when
        // this method runs, so switchAccount calls it again after replacing the list, and
        // setOnClickListener swaps out the previous handler.
        final boolean isCanAdd = accounts.size() < 10;
        //新增账号按钮颜色
        addButton.setTextColor(Color.parseColor(isCanAdd ? "#FF4F5B" : "#42000000"));
        //新增账号按钮背景
        addButton.setBackground(Res.getDrawable(isCanAdd ? Res.drawable("thee_ope_account_ripple_select_border_radius")
            : Res.drawable("thee_ope_account_shape_select_border_no_enabled")));
        addButton.setOnClickListener(new OnPreventMultipleClickListener() {
            @Override
            public void OnPreventMultipleClick(View view) {
                EventId.EventAttribute.eventName = Res.getString(Res.string("thee_ope_event_id_login_account_create"));
                EventReport.report();
                if (isCanAdd) {
                    LoginPresenter.getInstance().addAccount(AccountsSelectorDialog.this, uid);
                } else {
                    ActivityExt.toast(Res.string("thee_ope_account_add_limit"));
                }
            }
        });
    }

    /**
     * 引导显示最近登录游戏气泡
     */
    public final void showDefaultSelectorTip(final View itemLayout) {
        if (SdkPreference.get(KEY_SHOW_POPUP_WINDOW_STATUS, false)) {
            return;
        }
        // Posting moves the height reads below to a later message on the UI thread;
        // getMeasuredHeight returns 0 for views that have not yet been measured.
        itemLayout.post(() -> {
            LayoutInflater inflater = (LayoutInflater) getOwnerActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View contentView = inflater.inflate(Res.layout("thee_ope_account_default_selector_tip_bubble"), null);
            final PopupWindow mPopupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
            mPopupWindow.setOutsideTouchable(true);
            mPopupWindow.setTouchable(true);
            // The constructor asks for focus, but this call clears it, so the bubble does not take
            // focus from the dialog while outside touches still reach it.
            mPopupWindow.setFocusable(false);
            mPopupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            mPopupWindow.setAnimationStyle(android.R.style.Animation_Toast);
            // Vertical offset from the top: switch row height plus add row height plus dip2px(18
            // or 3). For example, with rows of 100 px and 80 px and dip2px(18) giving 54, y = 234
            // when showDefaultTip is true.
            int y = findViewById(Res.id("thee_ope_account_selector_ll_switch")).getMeasuredHeight()
                + findViewById(Res.id("thee_ope_account_selector_ll_add")).getMeasuredHeight()
                + Res.dip2px(showDefaultTip ? 18 : 3);
            //记录已显示，气泡只显示一次
            SdkPreference.set(KEY_SHOW_POPUP_WINDOW_STATUS, true);
            // The flag is saved before this call, so an exception from showAtLocation still keeps
            // the bubble from showing again. The x offset is a fixed dip2px(75) from the left.
            mPopupWindow.showAtLocation(itemLayout, Gravity.START | Gravity.TOP, Res.dip2px(75), y);
            // Closes the bubble after 3 × 1000 = 3000 ms unless it has already been dismissed.
            itemLayout.postDelayed(() -> {
                if (mPopupWindow.isShowing()) {
                    mPopupWindow.dismiss();
                }
            }, 3 * 1000);
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // super.onCreate runs first so that the layout's views exist for the lookups below; the
        // list is filled with false because this is its first fill.
        super.onCreate(savedInstanceState);
        //用户中心账号选择弹窗
        showNickname();
        bindSwitchButton();
        bindTipButton();
        refreshAddButton();
        refreshAccountList(false);
    }

    @Override
    public void show() {
        super.show();
        // The exposure event is reported after the dialog is shown, once per show() call.
        EventReport.reportEvent("account_popup_exsopure");
    }

    /**
     * 切换账号
     */
    public void switchAccount(String currentAccountAccount, AccountsEntity accounts) {
        // Builds a new list: first every entry whose account equals currentAccountAccount, then
        // the rest in their original order. For example, [A, B, C] with C chosen gives [C, A, B].
        // If nothing matches, the order stays the same, and an empty list makes get(0) below
        // throw.
        AccountsEntity accountsEntityNew = new AccountsEntity();
        for (int i = 0; i < accounts.size(); i++) {
            AccountsEntity.AccountEntity account = accounts.get(i);
            // Only the entry matching the currentAccount set in initData keeps the last-entered
            // mark, and only if that account already had it; currentAccount itself is not
            // reassigned. Both loops read the parameter, which shadows the accounts field.
            account.setLastEntered(account.account.equals(currentAccount.account) && currentAccount.lastEntered);
            account.setLastEnterUc(showDefaultTip);
            if (account.account.equals(currentAccountAccount)) {
                accountsEntityNew.add(account);
            }
        }
        for (AccountsEntity.AccountEntity account : accounts) {
            if (!account.account.equals(currentAccountAccount)) {
                accountsEntityNew.add(account);
            }
        }
        // The entry now in first place gets the new flag, and the new list replaces the field
        // before the add button and the rows are rebuilt from it.
        accountsEntityNew.get(0).setNewFlag(true);
        this.accounts = accountsEntityNew;
        refreshAddButton();
        refreshAccountList(true);
    }
}
