/*
 * A dialog that fills its views from a SyncEntity in onCreate: title, tip, the internal and
 * third-party channel names and logos, a confirm button, manual-input and contact links, and law
 * text. Confirm queries the channel under a progress dialog. On success, syncAndDismiss refreshes
 * the anti-addiction status, may clear the account, dismisses the dialog and resumes the
 * controller's flow. The account and manual-input actions are delegated to listeners set through
 * the setters. Label clicks embedded in the texts are handled by onFinished through ALabelSupport.
 */
package com.mivaria.operate.anti;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.mivaria.operate.anti.entity.SyncEntity;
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
import com.mivaria.operate.support.network.NetworkImageLoader;
import com.mivaria.operate.support.network.NetworkImageView;

class SyncDialog extends CloseDialog implements View.OnClickListener, AlListener<String> {
    public final SyncEntity syncEntity;
    public View.OnClickListener accountClickListener;

    public SyncDialog(Activity activity, SyncEntity syncEntity) {
        // The width resource depends on orientation: the portrait dimension when the options
        // report portrait, otherwise the landscape one.
        super(activity
                , new AbsDialog.Builder()
                        .layout(Res.layout("thee_ope_anti_sync_dialog"))
                        .width(Res.dimen(TheeOperate.getOptions().isPortrait() ? "thee_ope_aga_guest_auth_w_port" : "thee_ope_aga_guest_auth_w_land")));
        setOwnerActivity(activity);
        this.syncEntity = syncEntity;
    }

    /**
     * accountClickListener is read in this method, so setAccountClickListener has to be called
     * before the dialog is first shown; setting it later does not reach the view.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Touching outside the dialog does not cancel it.
        setCanceledOnTouchOutside(false);

        //账号
        findViewById(Res.id("thee_ope_id_ll_account")).setOnClickListener(accountClickListener);
        TextView tvAccount = findViewById(Res.id("thee_ope_id_tv_account"));
        tvAccount.setText(syncEntity.switchAccountButton.name);

        //标题
        AlignTextView syncTitle = findViewById(Res.id("thee_ope_id_atv_title"));
        syncTitle.setAlignText(syncEntity.title, Res.color("thee_ope_color_333333"), 3f, 15);
        syncTitle.setOnALabelClick(this);

        //提示
        AlignTextView syncTip = findViewById(Res.id("thee_ope_id_atv_tip"));
        syncTip.setAlignText(syncEntity.tip, Res.color("thee_ope_color_999999"), 3f, 12);
        syncTip.setOnALabelClick(this);

        // Both channel logos use the same placeholder drawable while loading and on error, and
        // both requests send the same fixed referer header.
        NetworkImageView nivInternal = findViewById(Res.id("thee_ope_id_niv_channel_internal"));
        NetworkImageLoader.newInstance(3)
                .url(syncEntity.internalLogo).extraHeaders("referer", "https://sdk.gamehub.example")
                .defaultImageResId(Res.drawable("thee_ope_net_ic_non_default"))
                .errorImageResId(Res.drawable("thee_ope_net_ic_non_default"))
                .into(nivInternal);
        TextView tvInternal = findViewById(Res.id("thee_ope_id_tv_channel_internal"));
        tvInternal.setText(syncEntity.internalName);

        //渠道信息
        TextView tvChannel = findViewById(Res.id("thee_ope_id_tv_channel_external"));
        tvChannel.setText(syncEntity.thirdPartyName);

        NetworkImageView channel = findViewById(Res.id("thee_ope_id_niv_channel_external"));
        NetworkImageLoader.newInstance(3)
                .url(syncEntity.thirdPartyLogo).extraHeaders("referer", "https://sdk.gamehub.example")
                .defaultImageResId(Res.drawable("thee_ope_net_ic_non_default"))
                .errorImageResId(Res.drawable("thee_ope_net_ic_non_default"))
                .into(channel);

        //确认按钮
        TextView tvCnofirm = findViewById(Res.id("thee_ope_id_tv_commit"));
        // buttons holds only the first entry of the response's buttons array.
        tvCnofirm.setText(syncEntity.buttons.name);
        tvCnofirm.setOnClickListener(this);

        //手动输入
        AlignTextView atvManualInput = findViewById(Res.id("thee_ope_id_atv_manual_input"));
        // The manual-input and contact links react both to a plain view click (onClick) and to
        // embedded label clicks (onFinished).
        atvManualInput.setAlignText(syncEntity.buttonLink.name, Res.color("thee_ope_color_primary"), 2f, 13);
        atvManualInput.setOnClickListener(this);
        atvManualInput.setOnALabelClick(this);

        //客服链接
        AlignTextView alContactUs = findViewById(Res.id("thee_ope_id_atv_link"));
        alContactUs.setAlignText(syncEntity.link.name, Res.color("thee_ope_color_primary"), 2f, 13);
        alContactUs.setOnClickListener(this);
        alContactUs.setOnALabelClick(this);

        //注销
        AlignTextView alDestroy = findViewById(Res.id("thee_ope_id_atv_destroy"));
        alDestroy.setAlignText(syncEntity.lawContent.content, Res.color("thee_ope_color_bbbbbb"), 2f, 11);
        alDestroy.setOnALabelClick(this);
    }

    /**
     * Invoked from onClick for the manual-input link without a null check, so it has to be set
     * before that link can be clicked.
     */
    public View.OnClickListener manualInputClickListener;
    public SyncDialog setAccountClickListener(View.OnClickListener clickListener) {
        this.accountClickListener = clickListener;
        return this;
    }

    public SyncDialog setManualInputClickListener(View.OnClickListener manualInputClickListener) {
        this.manualInputClickListener = manualInputClickListener;
        return this;
    }

    @Override
    public void onClick(View v) {
        // Views are matched by resource id. The progress dialog is dismissed as soon as the
        // channel query calls back, whatever the result.
        if (v.getId() == Res.id("thee_ope_id_tv_commit")) {
            final Dialog dialog = ProgressDialog.show(getOwnerActivity(), Res.string("thee_ope_progress"));
            dialog.show();
            // On success the report event is sent after syncAndDismiss is called. On failure the
            // result message is shown as a toast and the dialog stays open.
            Auth.queryChannel(result -> {
                dialog.dismiss();
                if (result.success()) {
                    syncAndDismiss(SyncDialog.this);
                    EventReport.reportEvent(Res.getString(Res.string("thee_ope_event_id_real_name_sync")));
                } else {
                    ActivityExt.toast(result.message());
                }
            });
        } else if (v.getId() == Res.id("thee_ope_id_atv_link")) {
            CustomerProvider.getInstance().openService(getOwnerActivity());
        } else if (v.getId() == Res.id("thee_ope_id_atv_manual_input")) {
            manualInputClickListener.onClick(v);
        }
    }

    /**
     * Refreshes the status with both flags false. An error code only shows a toast and leaves the
     * dialog open. Any other result clears the account when the result is a success code or the
     * cached status is adult, then dismisses the given dialog and resumes the controller's flow.
     */
    public final void syncAndDismiss(final SyncDialog dialog) {
        OperateProvider.getInstance().getAntiController().refreshStatus(false, false,
                result -> {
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

    @Override
    public void onFinished(AlResult<String> result) {
        // result.data() carries the href of the clicked label, which is handed to ALabelSupport
        // together with the owner activity.
        ALabelSupport.handleLabelClick(getOwnerActivity(), result.data());
    }
}
