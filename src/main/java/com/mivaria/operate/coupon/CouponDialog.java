/*
 * Shows a coupon pop-up for a CouponDialogModel and runs the action configured for whichever of
 * its links is tapped. The constructor writes the coupon count and ids into static
 * EventId.EventAttribute fields that later report calls read, and registers the dialog as an
 * observer of OperateProvider. bindViews fills the texts and wires three click targets, each of
 * which dismisses the dialog. The coupon button and the tips link then pass their configured func
 * string to handleFunc. dismiss unregisters the observer, and update dismisses the dialog whenever
 * a login status notification arrives.
 */
package com.mivaria.operate.coupon;

import android.app.Activity;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.view.View;
import android.widget.TextView;

import com.mivaria.operate.account.UserProvider;
import com.mivaria.operate.action.VendingAppAction;
import com.mivaria.operate.extension.fab.FabController;
import com.mivaria.operate.extension.index.UserCenterDialog;
import com.mivaria.operate.extension.index.UserCenterNewHandler;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.report.EventId;
import com.mivaria.operate.report.EventReport;
import com.mivaria.operate.support.ActivityExt;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.app.AbsDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class CouponDialog extends AbsDialog implements Observer {
    /**
     * Read by the click listeners and by handleFunc after binding; subclasses pass a richer model
     * through here.
     */
    public final CouponModel.CouponDialogModel model;

    public CouponDialog(Activity activity, Builder builder, CouponModel.CouponDialogModel model) {
        super(activity, builder.theme(Res.style("thee.Operate.Theme.Dialog.Content.Translucent")));
        this.model = model;
        // The count includes null entries but the id list skips them: items [id 5, null, id 7]
        // give couponCount 3 and couponIds "[5, 7]".
        EventId.EventAttribute.couponCount = model.items.size();
        List<String> couponIds = new ArrayList<String>();

        for (int i = 0; i < model.items.size(); i++) {
            if(model.items.get(i) != null) {
                couponIds.add(String.valueOf(model.items.get(i).id));
            }
        }

        EventId.EventAttribute.couponIds = couponIds.toString();
        setOwnerActivity(activity);
        // Paired with removeObserver in dismiss, so a dialog stays registered with the provider
        // until it is dismissed.
        OperateProvider.getInstance().addObserver(this);
    }

    @Override
    public void onInit() {
        super.onInit();
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // Unregistering after super.dismiss means a dismiss triggered from update also stops
        // further notifications to this dialog.
        OperateProvider.getInstance().removeObserver(this);
    }

    @Override
    public void bindViews() {
        setViewText(Res.id("thee_ope_id_btn_coupon_new_get_desc"), model.tipsName);
        setViewText(Res.id("thee_ope_id_btn_coupon_get"), model.buttonName);
        EventId.EventAttribute.couponButtonName = model.buttonName;
        // The close icon is visible only when the config held a btn_x object.
        setViewVisible(Res.id("thee_ope_id_iv_coupon_close"), model.hasBtnX);
        setViewClickListener(Res.id("thee_ope_id_btn_coupon_get"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A failure while dismissing is only logged, so the button's action and the click
                // report still run.
                try {
                    dismiss();
                } catch (Throwable throwable) {
                    AlLog.e(throwable, "this is a coupon created exception: %s", throwable.getMessage());
                }
                handleFunc(model.buttonFunc);
                // reportCouponClick reads the static attributes, so the button name is written
                // again just before the report.
                EventId.EventAttribute.couponButtonName = CouponDialog.this.model.buttonName;
                EventReport.reportCouponClick();
            }
        });
        setViewClickListener(Res.id("thee_ope_id_iv_coupon_close"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        setViewClickListener(Res.id("thee_ope_id_btn_coupon_new_get_desc"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike the coupon button, the tips link dismisses without an exception guard and
                // sends no click report.
                dismiss();
                handleFunc(model.tipsFunc);
            }
        });
    }

    @Override
    public void update(Observable o, Object arg) {
        // Any LoginStatus value closes the dialog, whatever the new status is; other notifications
        // are ignored.
        if (arg instanceof UserProvider.LoginStatus) {
            dismiss();
        }
    }

    /**
     * Runs the action named by a configured func string; an unknown or empty value (no button or
     * tips in the config) does nothing.
     */
    public void handleFunc(String func) {
        switch (func) {
            case "jump-to-post-coupon":
                // The source and coupon-way attributes are static, so they are set before the
                // launch to describe this dialog as the entry point.
                EventId.EventAttribute.vendingAppSource = Res.getString(Res.string("thee_ope_event_id_vending_app_download_pop_coupon_dialog"));
                EventId.EventAttribute.couponWay = Res.getString(Res.string("thee_ope_event_id_coupon_pop_sdk_out"));
                new VendingAppAction().openYhqCenter().launchOrDownload(getOwnerActivity());
                break;
            case "close_to_coupon":
            case "close_to_mycoupon":
                // The open user center is hidden first, then a new UserCenterDialog opens on the
                // coupon page for close_to_coupon or on the my-coupon page for close_to_mycoupon.
                UserCenterNewHandler.hideUserCenter(getOwnerActivity());
                new UserCenterDialog(getOwnerActivity(), "close_to_coupon".equals(func) ? OperateProvider.getInstance().getConfigModel().userCenter.couponPage : OperateProvider.getInstance().getConfigModel().userCenter.myCouponPage) {
                    // These overrides keep the FAB controller in step with the dialog: showing
                    // adds the USER_CENTER source, and cancelling removes it.
                    @Override
                    public void cancel() {
                        super.cancel();
                        OperateProvider.getInstance().getFabController().removeShowSource(FabController.ShowSource.USER_CENTER);
                    }

                    @Override
                    public void show() {
                        super.show();
                        OperateProvider.getInstance().getFabController().addShowSource(FabController.ShowSource.USER_CENTER);
                    }
                }.show();
                break;
            case "close_get":
                // Only a toast is shown here; every caller has already dismissed the dialog before
                // calling handleFunc.
                ActivityExt.toast(Res.string("thee_ope_account_coupon_dialog_get_success"));
                break;
        }
    }

    /**
     * Paints the text of a TextView with a vertical gradient. It does nothing if the id is not
     * found in this dialog.
     */
    public void setGradientText(int id, int startColor, int endColor) {
        TextView tv = findViewById(id);
        if (tv == null) return;
        // The gradient runs from y 0 to the text size in pixels. With a 48 px text size it spans 0
        // to 48, and CLAMP keeps the end colour below that.
        float height = tv.getPaint().getTextSize();
        LinearGradient linearGradient = new LinearGradient(0, 0, 0, height, Res.getColor(startColor), Res.getColor(endColor), Shader.TileMode.CLAMP);
        tv.getPaint().setShader(linearGradient);
        // Changing the paint's shader does not redraw the view on its own, so it is invalidated.
        tv.invalidate();
    }
}
