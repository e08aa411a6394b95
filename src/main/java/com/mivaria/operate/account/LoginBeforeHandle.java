/*
 * Runs the pre-login policy step and fetches the login configuration, both through the same label
 * endpoint with a different "key" value. When the provider's switch is off, showAgreement succeeds
 * at once. Otherwise it shows AgreementDialog, whose buttons carry server-supplied action names
 * that dispatchAction turns into results: "ok" gives AlResult.OK, "cancel" code 1 and
 * "kill_process" code 5. Agreeing turns the switch off so later calls skip the dialog, while
 * declining leaves it on. fetchLoginConfig hands the parsed LoginConfigEntity straight to its
 * listener.
 */
package com.mivaria.operate.account;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;

import com.mivaria.operate.component.ALabelSupport;
import com.mivaria.operate.component.AlignTextView;
import com.mivaria.operate.provider.ApiProvider;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.report.EventId;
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

public class LoginBeforeHandle {

    public static final String singleLabelUrl = ApiProvider.baseUrl + "label-single";

    /**
     * Raw-typed entry point used by the dialog buttons; it forwards unchanged to dispatchAction.
     */
    public static void handleAction(DialogInterface dialog, String action, AlListener listener) {
        dispatchAction(dialog, action, listener);
    }

    public static void dispatchAction(DialogInterface dialog, String action, AlListener<Void> listener) {
        // The click is reported before the action is examined, so unrecognised actions are
        // reported too.
        EventReport.reportPolicyClick();
        switch (action) {
            // An unrecognised action does nothing: the dialog stays open and the listener is not
            // called.
            default:
                break;
            case "ok":
                if (AlChecker.isNetworkValid()) {
                    dialog.dismiss();
                    //这里去接口，上传日志，接着
                    AgreementSaveLogHandle.saveLog("","2","");
                    listener.onFinished(AlResult.OK);
                } else {
                    // Without network the dialog stays open and only a toast appears.
                    ActivityExt.toast(Res.string("thee_ope_account_login_error"));
                }
                break;
            case "cancel":
                dialog.dismiss();
                listener.onFinished(new AlResult<>(1, false, Res.string("thee_ope_account_login_disagreement")));
                break;
            case "kill_process":
                dialog.dismiss();
                // Login.loginWithPolicy treats this code 5 as a request to exit the game.
                listener.onFinished(new AlResult<>(5, false, Res.string("thee_ope_quit_game")));
                break;
        }
    }

    /**
     * 显示用户协议
     */
    public static void showAgreement(Activity activity, AlListener<Void> listener) {
        //协议总开关，如果关闭，直接走后面
        if (!OperateProvider.getInstance().isEnabled()) {
            // With the switch off, no request is made and the caller proceeds as if the user had
            // agreed.
            listener.onFinished(AlResult.OK);
            return;
        }

        ChainedMap params = OperateProvider.getInstance().getDeviceParams();
        // The "key" entry selects which label the endpoint returns; fetchLoginConfig uses a
        // different value.
        params.put("key", "sdk_popup_protocol");
        Request.post().api(singleLabelUrl).body(params).execute(AgreementEntity.class, result -> {
            if (result.success()) {
                AgreementEntity reply = result.data();
                AgreementDialog dialog = new AgreementDialog(activity, reply, eventResult -> {
                    //记录总开关的状态
                    OperateProvider.getInstance().setEnabled(!eventResult.success());
                    listener.onFinished(eventResult);
                });

                dialog.show();
            } else {
                // A request failure is reported as code 3 with the server message, and no dialog
                // is shown.
                listener.onFinished(new AlResult<>(3, false, result.message()));
            }
        });

    }

    /**
     * 获取登录配置
     */

    public static void fetchLoginConfig(AlListener<LoginConfigEntity> listener) {
        ChainedMap params = OperateProvider.getInstance().getDeviceParams();
        params.put("key", "sdk_popup_login");
        // The listener receives the request result unchanged, so its code and message come from
        // the network layer.
        Request.post().api(singleLabelUrl).body(params).execute(LoginConfigEntity.class, listener);
    }

    /**
     * Reply model for the policy popup. Button texts and actions come from the optional "btn_ok"
     * and "btn_cancel" objects.
     */
    public static class AgreementEntity implements ResponseModel {

        public String title;
        public String content;
        public String readText;
        public String okText;
        public String cancelText;
        public String okAction;
        public String cancelAction;

        @Override
        public boolean isSuccess(int statusCode, JSONObject response) {
            return new JSONLint().same(0, "code").notEmpty("result").on(response);
        }


        @Override
        public void parse(JSONObject response) {
            title = response.optString("title");
            content = response.optString("content");
            readText = response.optString("read");
            JSONObject okObject = response.optJSONObject("btn_ok");
            // A missing button object leaves both its text and its action null; a null or empty
            // text is passed to the builder as null.
            okText = okObject == null ? null : okObject.optString("name");
            okAction = okObject == null ? null : okObject.optString("func");
            JSONObject cancelObject = response.optJSONObject("btn_cancel");
            cancelText = cancelObject == null ? null : cancelObject.optString("name");
            cancelAction = cancelObject == null ? null : cancelObject.optString("func");
        }

    }

    public static class AgreementDialog extends ActionDialog implements AlListener<String> {

        public final AgreementEntity entity;

        /**
         * The owner activity is set so onFinished can pass it to the label handler. The button
         * handlers read the action names from entity when clicked.
         */
        public AgreementDialog(Activity priOperateActivity, AgreementEntity entity, AlListener<Void> listener) {
            super(priOperateActivity,
                    new AbsDialog.Builder()
                            .layout(Res.layout("thee_ope_account_agreement_dialog"))
                            .width(Res.dimen("thee_dialog_width_medium"))
                            .negativeButton(
                                    TextUtils.isEmpty(entity.cancelText) ? null : Html.fromHtml(entity.cancelText),
                                    (dialog, which) -> {
                                        // The event attribute is set before dispatchAction reports
                                        // the click.
                                        EventId.EventAttribute.policyClick = Res.getString(Res.string("thee_ope_event_id_policy_click_cancel"));
                                        LoginBeforeHandle.handleAction(dialog, entity.cancelAction, listener);
                                    })
                            .positiveButton(
                                    TextUtils.isEmpty(entity.okText) ? null : Html.fromHtml(entity.okText),
                                    (dialog, which) -> {
                                        EventId.EventAttribute.policyClick = Res.getString(Res.string("thee_ope_event_id_policy_click_agree"));
                                        LoginBeforeHandle.handleAction(dialog, entity.okAction, listener);
                                    }));
            setOwnerActivity(priOperateActivity);
            this.entity = entity;
        }


        @Override
        public void initViews() {
            // 设置最大高度
            MaxHeightScrollView scrollView = (MaxHeightScrollView) findViewById(Res.id("thee_ope_id_msv_read"));
            // 70 dp is converted to pixels for the current display (for example 210 px at density
            // 3.0) and caps the scroll area's height.
            float limit = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 70, Res.resource().getDisplayMetrics());
            scrollView.setMaxHeightIntValue((int) limit);

            AlignTextView title = (AlignTextView) findViewById(Res.id("thee_ope_id_atv_title"));
            AlignTextView content = (AlignTextView) findViewById(Res.id("thee_ope_id_atv_content"));
            AlignTextView read = (AlignTextView) findViewById(Res.id("thee_ope_id_atv_read"));

            title.setAlignText(entity.title, Res.color("thee_ope_color_333333"), 4.5f, 16);
            content.setAlignText(entity.content, Res.color("thee_ope_color_333333"), 4.0f, 14);
            // The read text uses a different colour resource from title and content, with the same
            // last two arguments as content.
            read.setAlignText(entity.readText, Res.color("thee_ope_color_666666"), 4.0f, 14);

            title.setOnALabelClick(this);
            content.setOnALabelClick(this);
            read.setOnALabelClick(this);
        }

        @Override
        public void onFinished(AlResult<String> result) {
            // Label clicks are handled against the owner activity set in the constructor.
            ALabelSupport.handleLabelClick(getOwnerActivity(), result.data());
        }

        @Override
        public void onWindowFocusChanged(boolean hasFocus) {
            super.onWindowFocusChanged(hasFocus);
            View placeholder = findViewById(Res.id("thee_ope_id_agreement_placeholder"));
            // On each focus change the placeholder is hidden and then shown again 500 ms later.
            placeholder.setVisibility(View.GONE);

            placeholder.postDelayed(() -> placeholder.setVisibility(View.VISIBLE), 500);
        }

        @Override
        public void show() {
            super.show();
            // Exposure is reported after super.show(), once for each show call.
            EventReport.reportEvent("policy_popup_exposure");
        }
    }
}
