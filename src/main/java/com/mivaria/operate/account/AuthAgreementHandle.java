/*
 * Fetches an agreement from the server and shows it in a modal dialog, then reports the user's
 * choice to the caller. showAgreement posts the device parameters to agreementUrl and parses the
 * reply into AgreementEntity. The dialog keeps that entity for its text and for the save-log call.
 * A network or server failure passes the server's code and message through, declining reports code
 * 5, and agreeing reports AlResult.OK. Without network, the agree button only shows a toast and
 * leaves the dialog open.
 */
package com.mivaria.operate.account;

import android.view.View;

import com.mivaria.operate.component.ALabelSupport;
import com.mivaria.operate.component.AlignTextView;
import com.mivaria.operate.provider.ApiProvider;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.report.EventReport;
import com.mivaria.operate.support.ActivityExt;
import com.mivaria.operate.support.AlChecker;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.ChainedMap;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.app.AbsDialog;
import com.mivaria.operate.support.app.ActionDialog;
import com.mivaria.operate.support.component.MaxHeightScrollView;
import com.mivaria.operate.support.network.Request;
import com.mivaria.operate.support.network.ResponseModel;
import com.mivaria.operate.support.network.toolbox.JSONLint;

import org.json.JSONObject;

class AuthAgreementHandle {

    /**
     * Endpoint built on ApiProvider.baseUrl; unlike the label requests in LoginBeforeHandle, no
     * "key" entry is added to the parameters.
     */
    public static final String agreementUrl = ApiProvider.baseUrl + "gameAgreement-index";

    public AuthAgreementHandle() {
    }

    /**
     * 显示用户协议
     */
    public static void showAgreement(AlListener<Void> listener) {
        ChainedMap params = OperateProvider.getInstance().getDeviceParams();
        // The private AgreementDialog constructor is reached only from here, after a successful
        // reply, so the dialog is built with a parsed entity.
        Request.post().api(agreementUrl).body(params).execute(AgreementEntity.class, result -> {
            if (result.success()) {
                AgreementEntity reply = result.data();
                AgreementDialog dialog = new AgreementDialog(reply, listener);
                dialog.show();
            } else {
                // On failure the server's code, success flag and message are kept rather than
                // mapped to a fixed code.
                listener.onFinished(new AlResult<>(result.code(), result.success(), result.message()));
            }
        });
    }

    /**
     * Reply model. Its fields stay null when the reply has no "info" object, because parse returns
     * early.
     */
    public static class AgreementEntity implements ResponseModel {
        public String title;
        public String content;
        public String agreementId;
        public String version;


        @Override
        public boolean isSuccess(int statusCode, JSONObject response) {
            // Success is decided by a JSONLint check on the "code" and "result" fields of the raw
            // reply, not by the HTTP status code.
            return new JSONLint().same(0, "code").notEmpty("result").on(response);
        }

        @Override
        public void parse(JSONObject response) {
            JSONObject info = response.optJSONObject("info");
            if (info == null) return;

            title = info.optString("title");
            content = info.optString("content");
            // The server's "id" becomes agreementId, which is sent with version to
            // AgreementSaveLogHandle when the user agrees.
            agreementId = info.optString("id");
            version = info.optString("version");
        }

    }

    /**
     * Dialog that shows the agreement and also acts as the label-click listener for its own text
     * views.
     */
    public static class AgreementDialog extends ActionDialog implements AlListener<String> {

        public final AgreementEntity entity;


        private AgreementDialog(AgreementEntity entity, AlListener<Void> listener) {
            // Built on the provider's current activity rather than a passed-in one; both buttons
            // capture the caller's listener.
            super(OperateProvider.getInstance().getActivity(),
                    new AbsDialog.Builder()
                            .layout(Res.layout("thee_ope_account_auth_agreement_dialog"))
                            .width(Res.dimen("thee_dialog_width_304"))
                            .negativeButton(Res.string("thee_ope_account_auth_agreement_negative"),
                                    (dialog, which) -> {
                                        dialog.dismiss();
                                        EventReport.reportClick(Res.getString(Res.string("thee_ope_event_id_policy_click_cancel")));
                                        // Declining reports code 5, the same code
                                        // LoginBeforeHandle uses for its kill_process action.
                                        listener.onFinished(new AlResult<>(5, false, "aborted"));
                                    })
                            .positiveButton(Res.string("thee_ope_account_auth_agreement_positive"),
                                    (dialog, which) -> {
                                        // Without network the dialog stays open and only a toast
                                        // appears, so the listener is not called until the user
                                        // retries or declines.
                                        if (AlChecker.isNetworkValid()) {
                                            dialog.dismiss();
                                            EventReport.reportClick(Res.getString(Res.string("thee_ope_event_id_policy_click_agree")));
                                            // The listener is notified before the save-log request
                                            // is sent with type "1" and the agreementId and
                                            // version parsed from the reply.
                                            listener.onFinished(AlResult.OK);
                                            // 这里去接口，上传日志，接着
                                            AgreementSaveLogHandle.saveLog(entity.agreementId, "1", entity.version);
                                        } else {
                                            ActivityExt.toast(Res.string("thee_ope_account_login_error"));
                                        }
                                    }));
            this.entity = entity;
        }

        @Override
        public void initViews() {
            MaxHeightScrollView scrollView = (MaxHeightScrollView) findViewById(Res.id("thee_ope_id_msv_read"));
            // The scroll area in this layout is hidden, leaving only title and content visible.
            scrollView.setVisibility(View.GONE);

            AlignTextView title = (AlignTextView) findViewById(Res.id("thee_ope_id_atv_title"));
            AlignTextView content = (AlignTextView) findViewById(Res.id("thee_ope_id_atv_content"));

            // Title and content use the same colour resource and differ only in the last two
            // arguments, 4.5f/16 against 4.0f/14.
            title.setAlignText(entity.title, Res.color("thee_ope_color_333333"), 4.5f, 16);
            content.setAlignText(entity.content, Res.color("thee_ope_color_333333"), 4.0f, 14);

            title.setOnALabelClick(this);
            content.setOnALabelClick(this);

            // Exposure is reported when the views are initialised, not in show().
            EventReport.reportEvent("policy_update_popup_exposure");
        }

        @Override
        public void onFinished(AlResult<String> result) {
            // The clicked label's data string goes to ALabelSupport together with the provider's
            // current activity.
            ALabelSupport.handleLabelClick(OperateProvider.getInstance().getActivity(), result.data());
        }

        @Override
        public void onWindowFocusChanged(boolean hasFocus) {
            super.onWindowFocusChanged(hasFocus);
            View placeholder = findViewById(Res.id("thee_ope_id_agreement_placeholder"));
            // On each focus change the placeholder is hidden, and a posted runnable shows it again
            // 500 ms later.
            placeholder.setVisibility(View.GONE);

            placeholder.postDelayed(() -> placeholder.setVisibility(View.VISIBLE), 500);
        }
    }
}
