/*
 * Shows the manual real-name check popup from a ManualCheckEntity and lets the player ask the
 * server for their status again. onCreate binds every view from the entity and wires the close and
 * account listeners that the caller set beforehand. A tap on the check button runs refreshStatus
 * behind a progress dialog. An error answer leaves the popup open with a toast. Any other answer
 * closes it and resumes the anti flow. Taps on links inside the texts reach onFinished, and a tap
 * on the link row itself opens customer service.
 */
package com.mivaria.operate.anti;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.mivaria.operate.anti.entity.ManualCheckEntity;
import com.mivaria.operate.api.TheeOperate;
import com.mivaria.operate.component.ALabelSupport;
import com.mivaria.operate.component.AlignTextView;
import com.mivaria.operate.extension.ics.CustomerProvider;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.support.ActivityExt;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.app.AbsDialog;
import com.mivaria.operate.support.app.ProgressDialog;

/**
 * 手动校验弹窗: the user finished the real-name step elsewhere and asks for the status again with
 * the check button. The dialog closes and the game goes on once the answer is no error.
 */
class ManualCheckDialog extends CloseDialog implements View.OnClickListener, AlListener<String> {
    public final ManualCheckEntity checkEntity;
    /**
     * Read only in onCreate, so setCloseClickListener and setAccountClickListener must be called
     * before the dialog is first shown; later calls do not reach the views.
     */
    public View.OnClickListener closeListener;
    public View.OnClickListener accountListener;

    public ManualCheckDialog(Activity activity, ManualCheckEntity checkEntity) {
        // TheeOperate.getOptions() is null until init, so this dialog must not be built before
        // init; a portrait orientation picks the narrower portrait width resource.
        super(activity, new AbsDialog.Builder()
                .layout(Res.layout("thee_ope_anti_manual_check_dialog"))
                .width(Res.dimen(TheeOperate.getOptions().isPortrait() ? "thee_ope_aga_guest_auth_w_port" : "thee_ope_aga_guest_auth_w_land")));
        this.checkEntity = checkEntity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setCanceledOnTouchOutside(false);

        View close = findViewById(Res.id("thee_ope_id_iv_close"));
        // The close button appears only when the server gives it an action; an empty action hides
        // it and takes its space away.
        close.setVisibility(TextUtils.isEmpty(checkEntity.closeButton.action) ? View.GONE : View.VISIBLE);
        close.setOnClickListener(closeListener);
        View account = findViewById(Res.id("thee_ope_id_ll_account"));
        // INVISIBLE rather than GONE keeps the row's space, so the layout does not shift when
        // switching account is not offered.
        account.setVisibility(checkEntity.switchAccountButton.show ? View.VISIBLE : View.INVISIBLE);
        account.setOnClickListener(accountListener);
        setViewText(Res.id("thee_ope_id_tv_account"), checkEntity.switchAccountButton.text);

        // Arguments are colour resource name, extra line spacing in dp and size in sp; for
        // example, the title is 15sp with 3dp extra spacing, and an empty text hides its view.
        bindText("thee_ope_id_atv_title", checkEntity.title, "thee_ope_color_333333", 3F, 15);
        bindText("thee_ope_id_atv_tip", checkEntity.tips, "thee_ope_color_999999", 2F, 13);
        // The link row gets this dialog both as label listener and as click listener, so a tap on
        // it runs the customer-service branch of onClick.
        bindText("thee_ope_id_atv_link", checkEntity.link.text, "thee_ope_color_primary", 2F, 13)
                .setOnClickListener(this);
        bindText("thee_ope_id_atv_destroy", checkEntity.lawContent.content, "thee_ope_color_bbbbbb", 2F, 11);

        TextView check = findViewById(Res.id("thee_ope_id_tv_commit"));
        check.setText(checkEntity.manualCheckButton.name);
        check.setOnClickListener(this);

        WindowManager.LayoutParams params = getWindow().getAttributes();
        // The entity's transparency becomes the dim behind the window, from 0 (no dim) to 1 (fully
        // dark).
        params.dimAmount = checkEntity.transparency;
        getWindow().setAttributes(params);
    }

    /**
     * Registers this dialog as label listener, so any href in the text arrives in onFinished.
     */
    public final AlignTextView bindText(String id, String text, String color, float spacing, int sizeSp) {
        AlignTextView view = findViewById(Res.id(id));
        view.setAlignText(text, Res.color(color), spacing, sizeSp);
        view.setOnALabelClick(this);
        return view;
    }

    public ManualCheckDialog setCloseClickListener(View.OnClickListener listener) {
        closeListener = listener;
        return this;
    }

    public ManualCheckDialog setAccountClickListener(View.OnClickListener listener) {
        accountListener = listener;
        return this;
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == Res.id("thee_ope_id_tv_commit")) {
            final Dialog progress = ProgressDialog.show(getOwnerActivity(), Res.string("thee_ope_progress"));
            // The callback dismisses the progress dialog first, so it never stays up after an
            // answer, error or not.
            OperateProvider.getInstance().getAntiController().refreshStatus(false, false, result -> {
                progress.dismiss();
                // On an error the popup stays open, so the player can finish verifying and press
                // check again.
                if (AgaHandle.isErrorCode(result)) {
                    ActivityExt.toast(result.message());
                } else {
                    // The cached account is cleared on a success code, or when the player is
                    // already cached as adult.
                    if (AgaHandle.isSuccessCode(result) || AdultStatusProvider.isCachedAdult()) {
                        AgaHandle.clearAccount();
                    }
                    // The dialog is dismissed before resumeFlow, so the flow does not run while
                    // this popup is still on screen.
                    dismiss();
                    OperateProvider.getInstance().getAntiController().resumeFlow();
                }
            });
        } else if (view.getId() == Res.id("thee_ope_id_atv_link")) {
            CustomerProvider.getInstance().openService(getOwnerActivity());
        }
    }

    @Override
    public void onFinished(AlResult<String> result) {
        // The href from the tapped label opens as an in-SDK page when it is http or https, and
        // otherwise through the app that handles it.
        ALabelSupport.handleLabelClick(getOwnerActivity(), result.data());
    }
}
