/*
 * Shows a protocol dialog whose title, tips and button text come from an
 * AcceptProtocolDialogEntity, and reports what the user chose. Closing records a close event and
 * dismisses without calling resultListener. Accepting records an agree event, passes AlResult.OK
 * to resultListener and then dismisses. The dialog is also the label-click listener for both text
 * views, and it forwards each tapped label's data to ALabelSupport along with the owner activity.
 */
package com.mivaria.operate.account;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.mivaria.operate.component.ALabelSupport;
import com.mivaria.operate.component.AlignTextView;
import com.mivaria.operate.report.EventId;
import com.mivaria.operate.report.EventReport;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.app.AbsDialog;
import com.mivaria.operate.support.app.OnPreventMultipleClickListener;

class AcceptProtocolDialog extends AbsDialog implements AlListener<String> {

    public final LoginConfigEntity.AcceptProtocolDialogEntity entity;
    public final AlListener<Void> resultListener;

    public AcceptProtocolDialog(
            Activity activity,
            LoginConfigEntity.AcceptProtocolDialogEntity entity,
            AlListener<Void> resultListener) {
        super(activity, new Builder()
                .layout(Res.layout("thee_ope_account_accept_protocol_dialog"))
                .width(Res.dimen("thee_ope_account_accept_dialog_width")));
        // The owner activity set here is what onFinished later hands to ALabelSupport when a label
        // in the title or tips is tapped.
        setOwnerActivity(activity);
        this.entity = entity;
        this.resultListener = resultListener;
    }

    @Override
    public void onInit() {
        super.onInit();
    }

    @Override
    public void initViews() {
        ImageView close = findViewById(Res.id("thee_ope_account_accept_id_iv_close"));
        AlignTextView atvTitle = findViewById(Res.id("thee_ope_account_accept_id_atv_title"));
        AlignTextView atvTips = findViewById(Res.id("thee_ope_account_accept_id_atv_tips"));
        TextView tvAccept = findViewById(Res.id("thee_ope_account_accept_id_tv_accept"));

        close.setOnClickListener(new OnPreventMultipleClickListener() {
            @Override
            public void OnPreventMultipleClick(View view) {
                // The action goes into a shared static attribute that reportLoginDialogEvent
                // reads, so it has to be assigned before the report call.
                EventId.EventAttribute.loginDialogAction = Res.getString(Res.string("thee_ope_event_id_login_dialog_policy_close"));
                EventReport.reportLoginDialogEvent();
                dismiss();
            }
        });
        atvTitle.setAlignText(entity.title, Res.color("thee_ope_color_de000000"), 4.5f, 18);
        atvTitle.setOnALabelClick(this);
        atvTips.setAlignText(entity.tips, Res.color("thee_ope_color_de000000"), 3f, 12);
        atvTips.setOnALabelClick(this);
        tvAccept.setText(entity.buttonName);
        // When the button name is empty, the accept button is hidden and only the close icon
        // remains, so resultListener is never called.
        tvAccept.setVisibility(TextUtils.isEmpty(entity.buttonName) ? View.GONE : View.VISIBLE);
        tvAccept.setOnClickListener(new OnPreventMultipleClickListener() {
            @Override
            public void OnPreventMultipleClick(View view) {
                EventId.EventAttribute.loginDialogAction = Res.getString(Res.string("thee_ope_event_id_login_dialog_policy_agree"));
                EventReport.reportLoginDialogEvent();
                resultListener.onFinished(AlResult.OK);
                dismiss();
            }
        });
    }

    @Override
    public void onFinished(AlResult<String> result) {
        // result.data() is the payload of the label that was tapped in either AlignTextView.
        ALabelSupport.handleLabelClick(getOwnerActivity(), result.data());
    }
}
