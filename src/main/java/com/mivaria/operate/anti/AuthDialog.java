/*
 * Shows the real-name verification popup: name and ID inputs, a submit button, switch-account and
 * close controls, sync and service links, and a legal notice, all filled from an AuthDialogEntity.
 * The close and account listeners must be set before show, because onCreate binds them to the
 * views. The sync listener is read on each tap. Submitting posts the inputs through
 * Auth.submitRealname behind a progress dialog. Success refreshes the controller's status and
 * reports an event, while failure puts the server message in the warning row. Label taps inside
 * the aligned texts come back through onFinished.
 */
package com.mivaria.operate.anti;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mivaria.operate.anti.entity.AuthDialogEntity;
import com.mivaria.operate.api.TheeOperate;
import com.mivaria.operate.component.ALabelSupport;
import com.mivaria.operate.component.AlignTextView;
import com.mivaria.operate.extension.ics.CustomerProvider;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.report.EventReport;
import com.mivaria.operate.support.ActivityExt;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.app.AbsDialog;
import com.mivaria.operate.support.app.ProgressDialog;
import com.mivaria.operate.support.component.DefaultTextWatcher;

/**
 * 实名验证弹窗
 */
class AuthDialog extends CloseDialog implements View.OnClickListener, AlListener<String> {
    public final AuthDialogEntity authEntity;
    public EditText nameInput;
    public EditText identifyInput;
    /**
     * Enabled only while both inputs hold text; the watcher in bindListeners keeps it in step.
     */
    public TextView commitButton;
    /**
     * Found in bindViews rather than onCreate; onClick reads its visibility to decide whether the
     * warning row shows.
     */
    public ImageView warnIcon;
    public AlignTextView warnTip;
    /**
     * closeListener and accountListener are copied onto views in onCreate, so setting them later
     * has no effect; syncListener is read on each sync tap instead.
     */
    public View.OnClickListener closeListener;
    public View.OnClickListener accountListener;
    public View.OnClickListener syncListener;

    public AuthDialog(Activity context, AuthDialogEntity entity) {
        // The width comes from the portrait or landscape dimension, chosen from the options when
        // the dialog is constructed.
        super(context, new AbsDialog.Builder()
                .layout(Res.layout("thee_ope_anti_auth_dialog"))
                .width(TheeOperate.getOptions().isPortrait()
                ? Res.dimen("thee_ope_aga_guest_auth_w_port")
                : Res.dimen("thee_ope_aga_guest_auth_w_land")));
        // getOwnerActivity in onClick and onFinished depends on this.
        setOwnerActivity(context);
        authEntity = entity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Tapping outside does not dismiss; the close button, shown only when its action is set,
        // is the way out.
        setCanceledOnTouchOutside(false);

        ImageView close = findViewById(Res.id("thee_ope_id_iv_close"));
        LinearLayout account = findViewById(Res.id("thee_ope_id_ll_account"));
        TextView accountText = findViewById(Res.id("thee_ope_id_tv_account"));
        AlignTextView title = findViewById(Res.id("thee_ope_id_atv_title"));
        warnTip = findViewById(Res.id("thee_ope_id_atv_warn_tip"));
        TextView nameTip = findViewById(Res.id("thee_ope_id_tv_name"));
        TextView identifyTip = findViewById(Res.id("thee_ope_id_tv_identify"));
        AlignTextView tips = findViewById(Res.id("thee_ope_id_atv_tip"));
        AlignTextView sync = findViewById(Res.id("thee_ope_id_atv_sync"));
        AlignTextView link = findViewById(Res.id("thee_ope_id_atv_link"));
        commitButton = findViewById(Res.id("thee_ope_id_tv_commit"));

        nameInput = findViewById(Res.id("thee_ope_id_edt_name"));
        identifyInput = findViewById(Res.id("thee_ope_id_edt_identify"));
        AlignTextView lawNotice = findViewById(Res.id("thee_ope_id_atv_destroy"));

        // Both helpers use the input and commit fields assigned above, and bindViews fills
        // warnIcon, so these lookups must come first.
        bindViews(close, account, accountText, title, warnTip,
                nameTip, identifyTip, tips, sync, link, lawNotice);
        bindListeners(close, account, title, warnTip, tips, link, sync, lawNotice);

        // 半透明模式
        setDimAmount(authEntity.transparency);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == Res.id("thee_ope_id_tv_commit")) {
            final Dialog progress = ProgressDialog.show(getOwnerActivity(), Res.string("thee_ope_progress"));
            progress.show();
            // Both inputs are sent exactly as typed, without trimming.
            Auth.submitRealname(nameInput.getText().toString(), identifyInput.getText().toString(), r -> {
                progress.dismiss();
                if (r.success()) {
                    ActivityExt.toast(r.message());
                    // The dialog closes only after refreshStatus answers without an error code.
                    refreshAuthStatus(this);
                    // With empty sync link text the plain input event is reported; otherwise the
                    // other-input event is reported.
                    EventReport.reportEvent(Res.getString(TextUtils.isEmpty(authEntity.btnLink.text) ?
                            Res.string("thee_ope_event_id_real_name_input") :
                            Res.string("thee_ope_event_id_real_name_other_input")
                    ));
                } else {
                    // An empty failure message leaves the warning row as it was.
                    if (!TextUtils.isEmpty(r.message())) {
                        warnTip.setAlignText(r.message(), Res.color("thee_ope_color_ff5b45"), 2, 12);
                        final View warnLayout = findViewById(Res.id("thee_ope_id_ll_warn_tip"));
                        // The row shows when either the icon or the tip is visible, the same rule
                        // bindViews applies.
                        warnLayout.setVisibility(warnIcon.getVisibility() == View.VISIBLE || warnTip.getVisibility() == View.VISIBLE ?
                                View.VISIBLE : View.GONE);
                    }
                }
            });
        } else if (view.getId() == Res.id("thee_ope_id_atv_sync")) {
            // Forwards to the listener from setSyncClickListener, which showAuthDialog wires to
            // the btnLink button.
            syncListener.onClick(view);
        } else if (view.getId() == Res.id("thee_ope_id_atv_link")) {
            CustomerProvider.getInstance().openService(getOwnerActivity());
        }
    }

    /**
     * Takes the dialog explicitly and dismisses it only on a non-error result. A success code and
     * a cached adult status each clear the account, and the flow resumes after dismissal. It
     * passes false as the first flag, where confirmExit passes true.
     */
    public static void refreshAuthStatus(final AuthDialog dialog) {
        OperateProvider.getInstance().getAntiController().refreshStatus(false, false, result -> {
            if (AgaHandle.isErrorCode(result)) {
                ActivityExt.toast(result.message());
            } else {
                if (AgaHandle.isSuccessCode(result)) {
                    AgaHandle.clearAccount();
                }
                if (AdultStatusProvider.isCachedAdult()) {
                    AgaHandle.clearAccount();
                }
                dialog.dismiss();
                OperateProvider.getInstance().getAntiController().resumeFlow();
            }
        });
    }

    /**
     * Receives label taps from the aligned texts registered in bindListeners and passes the label
     * data to ALabelSupport with the owner activity.
     */
    @Override
    public void onFinished(AlResult<String> r) {
        ALabelSupport.handleLabelClick(getOwnerActivity(), r.data());
    }

    /**
     * dimAmount runs from 0 for no dimming to 1 for fully black behind the dialog; the entity's
     * transparency is used as given.
     */
    public final void setDimAmount(float dimAmount) {
        Window window = getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        params.dimAmount = dimAmount;
        window.setAttributes(params);
    }

    /**
     * The setters return this so showAuthDialog can chain them before show.
     */
    public AuthDialog setCloseClickListener(View.OnClickListener listener) {
        closeListener = listener;
        return this;
    }

    public AuthDialog setAccountClickListener(View.OnClickListener listener) {
        accountListener = listener;
        return this;
    }

    public AuthDialog setSyncClickListener(View.OnClickListener listener) {
        syncListener = listener;
        return this;
    }

    public final void bindViews(
            ImageView close, LinearLayout account, TextView accountText, AlignTextView title,
            AlignTextView warnTextView, TextView nameTip, TextView identifyTip,
            AlignTextView tips, AlignTextView sync, AlignTextView link, AlignTextView lawNotice) {
        // Close shows only when closeButton has an action; switch account uses INVISIBLE rather
        // than GONE, so its space stays reserved.
        close.setVisibility(!TextUtils.isEmpty(authEntity.closeButton.action) ? View.VISIBLE : View.GONE);
        account.setVisibility(authEntity.switchAccountButton.show ? View.VISIBLE : View.INVISIBLE);
        accountText.setText(authEntity.switchAccountButton.text);
        title.setAlignText(authEntity.title, Res.color("thee_ope_color_333333"), 3, 15);
        warnIcon = findViewById(Res.id("thee_ope_id_iv_warn_tip"));
        warnTextView.setAlignText(authEntity.errTips, Res.color("thee_ope_color_ff5b45"), 2, 12);
        // errTipsIcon must be exactly 1 to show the icon.
        warnIcon.setVisibility(authEntity.errTipsIcon == 1 ? View.VISIBLE : View.GONE);
        final View warnLayout = findViewById(Res.id("thee_ope_id_ll_warn_tip"));
        warnLayout.setVisibility(warnIcon.getVisibility() == View.VISIBLE || warnTextView.getVisibility() == View.VISIBLE ?
                View.VISIBLE : View.GONE);
        setTextOrHide(nameTip, authEntity.labelName);
        setTextOrHide(identifyTip, authEntity.labelIdcard);
        // Each input follows its label's visibility, so an empty label hides its field too.
        nameInput.setVisibility(nameTip.getVisibility());
        identifyInput.setVisibility(identifyTip.getVisibility());
        nameInput.setHint(authEntity.namePlaceholder);
        identifyInput.setHint(authEntity.idcardPlaceholder);
        tips.setAlignText(authEntity.tips, Res.color("thee_ope_color_bbbbbb"), 2, 13);
        sync.setAlignText(authEntity.btnLink.text, Res.color("thee_ope_color_primary"), 2, 13);
        link.setAlignText(authEntity.link.text, Res.color("thee_ope_color_primary"), 2, 13);
        View linkLayout = findViewById(Res.id("thee_ope_id_ll_link"));
        // The link row hides only when both sync and link are hidden after their text is set.
        linkLayout.setVisibility(sync.getVisibility() == View.VISIBLE
                || link.getVisibility() == View.VISIBLE
                ? View.VISIBLE : View.GONE);
        // An empty button text hides the commit button.
        setTextOrHide(commitButton, authEntity.buttons.text);
        lawNotice.setAlignText(authEntity.lawContent.content, Res.color("thee_ope_color_bbbbbb"), 2, 11);
    }

    public final void setTextOrHide(TextView view, String content) {
        // Null and empty strings both count as empty here.
        if (TextUtils.isEmpty(content)) {
            view.setVisibility(View.GONE);
        } else {
            view.setVisibility(View.VISIBLE);
            view.setText(content);
        }
    }

    public final void bindListeners(ImageView close, LinearLayout account, AlignTextView title,
                               AlignTextView warnTextView, AlignTextView tips, AlignTextView link,
                               AlignTextView sync, AlignTextView lawNotice) {
        close.setOnClickListener(closeListener);
        account.setOnClickListener(accountListener);
        // One watcher serves both inputs, so editing either re-checks both; for example, a name
        // with an empty ID keeps the button disabled.
        DefaultTextWatcher watcher = new DefaultTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                super.afterTextChanged(s);
                commitButton.setEnabled(!TextUtils.isEmpty(nameInput.getText())
                        && !TextUtils.isEmpty(identifyInput.getText()));
            }
        };
        nameInput.addTextChangedListener(watcher);
        identifyInput.addTextChangedListener(watcher);
        // Link, commit and sync taps share onClick, which tells them apart by view id.
        link.setOnClickListener(this);
        commitButton.setOnClickListener(this);
        sync.setOnClickListener(this);
        // Label taps in all six aligned texts go to onFinished.
        title.setOnALabelClick(this);
        warnTextView.setOnALabelClick(this);
        tips.setOnALabelClick(this);
        link.setOnALabelClick(this);
        sync.setOnALabelClick(this);
        lawNotice.setOnALabelClick(this);
    }
}
