/*
 * Binds one coupon item into a grid cell of the new coupon dialog. It shows the minimum recharge
 * text as HTML, the expiry text, the quota amount with a font size chosen by digit count and
 * coupon count, and a badge for type 3 coupons.
 */
package com.mivaria.operate.coupon;

import android.text.Html;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.adapter.AlViewHolder;

class CouponViewHolder extends AlViewHolder<CouponModel.CouponDialogModel.CouponItemModel> {

    public RelativeLayout iconBg;

    public TextView icon;

    public TextView yuanView;

    public TextView quotaView;

    public TextView nameView;

    public TextView descView;

    /**
     * Read once when the holder is created, so CouponProvider must already hold a parsed newCoupon
     * model.
     */
    public final int couponCount = CouponProvider.getInstance().getModel().newCoupon.items.size();

    public CouponViewHolder() {
    }

    @Override
    public void initViews(View view) {
        iconBg = view.findViewById(Res.id("thee_ope_new_coupon_icon_bg"));;

        icon = view.findViewById(Res.id("thee_ope_new_coupon_icon"));

        yuanView = view.findViewById(Res.id("thee_ope_id_tv_coupon_yuan"));

        quotaView = view.findViewById(Res.id("thee_ope_id_tv_coupon_quota"));

        nameView = view.findViewById(Res.id("thee_ope_id_tv_coupon_name"));

        descView =  view.findViewById(Res.id("thee_ope_id_tv_coupon_desc"));
    }

    @Override
    public void bindData(int position, CouponModel.CouponDialogModel.CouponItemModel item) {
        // minRechargeTxt is treated as HTML markup, not plain text.
        nameView.setText(Html.fromHtml(item.minRechargeTxt));

        if (descView != null) {
            // Only set when the item layout contains a description view.
            descView.setText(item.expireTimeTxt);
        }

        String quota = String.valueOf(item.quota);
        quotaView.setText(quota);

        // Longer amounts get smaller text; sizes depend on whether more than two coupons are shown
        if (quota.length() > 5) {
            quotaView.setTextSize(couponCount > 2 ? 16 : 14);
            yuanView.setTextSize(couponCount > 2 ? 10 : 8);
        } else if (quota.length() > 4) {
            quotaView.setTextSize(couponCount > 2 ? 18 : 16);
            yuanView.setTextSize(couponCount > 2 ? 11 : 8);
        } else if (quota.length() > 3) {
            quotaView.setTextSize(couponCount > 2 ? 22 : 18);
            yuanView.setTextSize(12);
        }

        // Both branches set the visibility, so the badge state never depends on an earlier bind of
        // the same views.
        if(item.type == 3){
            iconBg.setVisibility(View.VISIBLE);
            icon.setText(Res.string("thee_ope_coupon_new_icon_universal_text"));
        }else{
            iconBg.setVisibility(View.GONE);
        }
    }
}
